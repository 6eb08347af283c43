package imageserver.archive.eav;

import java.io.Serializable;

/**
 * One Integer value of the attribute (MetaOfAttributes row) whose id is attributeID.
 */
public class EavInt implements Serializable
{
    private Integer id;
    private Integer attributeID;
    private Integer value;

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

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer _value) {
        this.value = _value;
    }
}
