package imageserver.archive.eav;

import java.io.Serializable;

/**
 * A map attribute; its entries are EavMapEntry rows.
 */
public class EavMap implements Serializable
{
    private Integer id;
    private Integer attributeID;

    public Integer getId() {
        return id;
    }

    public void setId(Integer _id) {
        this.id = _id;
    }

    public Integer getAttributeID() {
        return attributeID;
    }

    public void setAttributeID(Integer _attributeID) {
        this.attributeID = _attributeID;
    }
}
