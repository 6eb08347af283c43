package imageserver.archive.eav;

import java.io.Serializable;

/**
 * One Boolean value of the attribute (MetaOfAttributes row) whose id is attributeID.
 */
public class EavBoolean implements Serializable
{
    private Integer id;
    private Integer attributeID;
    private Boolean value;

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

    public Boolean getValue() {
        return value;
    }

    public void setValue(Boolean _value) {
        this.value = _value;
    }
}
