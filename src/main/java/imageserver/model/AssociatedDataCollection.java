/*
 * Serializable bean that pairs an Integer id with a String key; both start null, and the class
 * adds no validation, equality or XML form.
 */
package imageserver.model;

import java.io.Serializable;

/**
 * Archive entity: a keyed group of associated data.
 */
public class AssociatedDataCollection implements Serializable {

    private static final long serialVersionUID = -4482871035522360876L;

    private Integer id;
    /**
     * Nothing here enforces that keys are unique.
     */
    private String key;

    public AssociatedDataCollection() {}

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
