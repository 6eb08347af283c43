package imageserver.archive.eav;

import java.io.Serializable;

/**
 * One Double value of the attribute (MetaOfAttributes row) whose id is attributeID.
 */
public class EavDouble implements Serializable
{
    private Integer id;
    private Integer attributeID;
    private Double value;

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

    public Double getValue() {
        return value;
    }

    public void setValue(Double _value) {
        this.value = _value;
    }
}
