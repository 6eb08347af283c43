package imageserver.model;

/**
 * An object stored by the archive as associated data: the archive keeps its AssociatedData record
 * in the database and its content in a file at the data URI. Implementations need a public no-arg
 * constructor, because the archive re-creates them from the record's class name.
 */
public interface Associable {

    /**
     * The record describing this object, to be saved by the archive.
     */
    AssociatedData asAssociatedData();

    /**
     * Sets where serialize writes and deserialize reads the content.
     */
    void setDataURI(String dataURI);

    /**
     * Writes the content to the data URI.
     */
    void serialize();

    /**
     * Gives a re-created object its stored record, before deserialize.
     */
    void setAssociatedData(AssociatedData data);

    /**
     * Reads the content back from the data URI.
     */
    void deserialize();
}
