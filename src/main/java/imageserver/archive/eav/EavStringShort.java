package imageserver.archive.eav;

import java.io.Serializable;

/**
 * One String value of the attribute (MetaOfAttributes row) whose id is attributeID.
 */
public class EavStringShort implements Serializable
{
    private Integer id;
    private Integer attributeID;
    private String value;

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

    public String getValue() {
        return value;
    }

    public void setValue(String _value) {
        this.value = _value;
    }
}
