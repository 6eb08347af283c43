/*
 * Pairs a data service name with its implementing class name, with no setters, and renders both as
 * one self-closed dataService element whose class attribute carries the class name.
 */
package imageserver.model;

/**
 * A data service: its name and the class that implements it.
 */
public class ImageServerDataServiceDescription {

    private String name;
    private String className;

    public ImageServerDataServiceDescription(String name, String className) {
        this.name = name;
        this.className = className;
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public String toXML() {
        return "<dataService name=\"" + Patient.escapeXmlAttribute(name) + "\" class=\"" + Patient.escapeXmlAttribute(className) + "\"/>";
    }
}
