package imageserver.archive.eav;

import java.io.Serializable;
import java.util.Set;

/**
 * A set attribute whose members are child collections.
 */
public class EavSet implements Serializable
{
    private Integer id;
    private Integer attributeID;
    private Set<Collection> set;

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

    public Set<Collection> getSet() {
        return set;
    }

    public void setSet(Set<Collection> _set) {
        this.set = _set;
    }
}
