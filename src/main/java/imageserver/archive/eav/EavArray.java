package imageserver.archive.eav;

import java.io.Serializable;
import java.util.Set;

/**
 * An array attribute; its elements, in index order, point at the values.
 */
public class EavArray implements Serializable
{
    private Integer id;
    private Integer attributeID;
    private Set<EavArrayElement> arrayElements;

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

    public Set<EavArrayElement> getArrayElements() {
        return arrayElements;
    }

    public void setArrayElements(Set<EavArrayElement> _arrayElements) {
        this.arrayElements = _arrayElements;
    }
}
