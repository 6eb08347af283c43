package imageserver.model;

/**
 * A PACS archive: its name and the node that serves it.
 */
public class ImageServerArchiveDescription {

    private String name;
    private String nodeName;

    public ImageServerArchiveDescription(String name, String nodeName) {
        this.name = name;
        this.nodeName = nodeName;
    }

    public String getName() {
        return name;
    }

    public String toXML() {
        return "<pacsArchive name=\"" + Patient.escapeXmlAttribute(name) + "\" nodeName=\"" + Patient.escapeXmlAttribute(nodeName) + "\"/>";
    }
}
