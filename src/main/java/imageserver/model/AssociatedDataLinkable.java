package imageserver.model;

import java.util.List;

/**
 * A model object that associated data can be attached to.
 */
public interface AssociatedDataLinkable {

    /**
     * May return null when nothing has been attached.
     */
    List<AssociatedData> getAssociatedData();

    void setAssociatedData(List<AssociatedData> data);

    /**
     * Creates the list on first use.
     */
    void addAssociatedData(AssociatedData data);
}
