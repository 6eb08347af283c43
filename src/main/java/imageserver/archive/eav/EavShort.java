package imageserver.archive.eav;

import java.io.Serializable;

/**
 * One Short value of the attribute (MetaOfAttributes row) whose id is attributeID.
 */
public class EavShort implements Serializable
{
    private Integer id;
    private Integer attributeID;
    private Short value;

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

    public Short getValue() {
        return value;
    }

    public void setValue(Short _value) {
        this.value = _value;
    }
}
