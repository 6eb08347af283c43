package imageserver.archive.eav;

import java.io.Serializable;

/**
 * One Float value of the attribute (MetaOfAttributes row) whose id is attributeID.
 */
public class EavFloat implements Serializable
{
    private Integer id;
    private Integer attributeID;
    private Float value;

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

    public Float getValue() {
        return value;
    }

    public void setValue(Float _value) {
        this.value = _value;
    }
}
