/*
 * Holds one associated-data record as a Serializable bean and renders it as a single
 * attribute-only XML element. The AssocDataType enum gives each kind a fixed number for the
 * Integer type property. DataLink, created only through makeDataLink, ties a record to a scope and
 * a UID and writes the opening and closing tags that a caller wraps around its own content. toXML
 * passes every field value through Patient.escapeXmlAttribute, except orderIndex, and keeps a
 * fixed attribute order.
 */
package imageserver.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Record of one item of associated data: what it is, who made it, the class that reads it and
 * where its content is stored.
 */
public class AssociatedData implements Serializable {

    /**
     * Fixed so that serialized records stay readable across compatible class changes; changing it
     * makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 4170964623874215313L;

    /**
     * Kinds of associated data, stored in the type property by number.
     */
    public enum AssocDataType {
        /**
         * The explicit numbers, not ordinal(), are the values meant for the type property, so
         * reordering the constants is harmless but renumbering one changes what existing records
         * mean.
         */
        PRESENTATION_STATE(1),
        ANNOTATION(2),
        REPORT(3),
        OTHER(4);

        private final int typeNumber;

        AssocDataType(int typeNumber) {
            this.typeNumber = typeNumber;
        }

        /**
         * The value to pass to setType; for example, ANNOTATION gives 2. Nothing in this class
         * maps a number back to a constant.
         */
        public int getTypeNumber() {
            return typeNumber;
        }
    }

    /**
     * Where a piece of associated data belongs: a scope (STUDY, SERIES or INSTANCE) and the UID of
     * the object at that scope.
     */
    public static class DataLink implements Serializable {

        /**
         * Kept separate from the outer class's UID because DataLink is serialized as its own
         * class.
         */
        private static final long serialVersionUID = -2739081146279514398L;

        private String scope;
        private String key;
        /**
         * Starts null and is set only through the setter; writeBeginXML does not write it, so the
         * caller renders the record between the two tags.
         */
        private AssociatedData associatedData;

        /**
         * Private, so links are made only through makeDataLink.
         */
        private DataLink(String scope, String key) {
            this.scope = scope;
            this.key = key;
        }

        public String getScope() {
            return scope;
        }

        public String getKey() {
            return key;
        }

        public AssociatedData getAssociatedData() {
            return associatedData;
        }

        public void setAssociatedData(AssociatedData associatedData) {
            this.associatedData = associatedData;
        }

        /**
         * Writes only the opening tag, and the key goes into the attribute named id. The caller
         * must append the content and then writeEndXML to keep the element balanced.
         */
        public String writeBeginXML() {
            return "<dataLink scope=\"" + Patient.escapeXmlAttribute(scope) + "\" id=\"" + Patient.escapeXmlAttribute(key) + "\">";
        }

        public String writeEndXML() {
            return "</dataLink>";
        }
    }

    /**
     * The only way to build a DataLink outside this class; it does no validation, so a null scope
     * or key is accepted.
     */
    public static DataLink makeDataLink(String scope, String key) {
        return new DataLink(scope, key);
    }

    /**
     * Every field starts null; the no-arg constructor sets nothing, so a fresh record has no id,
     * type or timestamps.
     */
    private Integer id;
    /**
     * Holds an AssocDataType number, such as 3 for REPORT; any Integer is accepted.
     */
    private Integer type;
    private String author;
    private String description;
    private String format;
    private String group;
    /**
     * Name of the Associable implementation that the archive instantiates through its public
     * no-arg constructor to read the content back.
     */
    private String className;
    /**
     * Location of the content file, which serialize writes and deserialize reads; the record
     * itself does not hold the content.
     */
    private String dataURI;
    private Date createdTimestamp;
    private Date modifiedTimestamp;
    private Integer orderIndex;
    private String permissions;

    public AssociatedData() {}

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getDataURI() {
        return dataURI;
    }

    public void setDataURI(String dataURI) {
        this.dataURI = dataURI;
    }

    public Date getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(Date createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public Date getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    public void setModifiedTimestamp(Date modifiedTimestamp) {
        this.modifiedTimestamp = modifiedTimestamp;
    }

    public Integer getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(Integer orderIndex) {
        this.orderIndex = orderIndex;
    }

    public String getPermissions() {
        return permissions;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    /**
     * A self-closed element. Every listed attribute is always written, empty when null; dates use
     * Date.toString(). orderIndex and permissions are written only when set.
     */
    public String toXML() {
        // Integer and Date values are handed to the escaper as objects, so their string forms come
        // from that method, not from this one.
        StringBuilder sb = new StringBuilder("<associatedData");
        sb.append(" id=\"").append(Patient.escapeXmlAttribute(id)).append("\"");
        sb.append(" type=\"").append(Patient.escapeXmlAttribute(type)).append("\"");
        sb.append(" author=\"").append(Patient.escapeXmlAttribute(author)).append("\"");
        sb.append(" description=\"").append(Patient.escapeXmlAttribute(description)).append("\"");
        sb.append(" format=\"").append(Patient.escapeXmlAttribute(format)).append("\"");
        sb.append(" group=\"").append(Patient.escapeXmlAttribute(group)).append("\"");
        sb.append(" className=\"").append(Patient.escapeXmlAttribute(className)).append("\"");
        sb.append(" dataURI=\"").append(Patient.escapeXmlAttribute(dataURI)).append("\"");
        sb.append(" createdTimestamp=\"").append(Patient.escapeXmlAttribute(createdTimestamp)).append("\"");
        sb.append(" modifiedTimestamp=\"").append(Patient.escapeXmlAttribute(modifiedTimestamp)).append("\"");
        // Appended without escaping, since an Integer's string form holds only digits and an
        // optional minus sign.
        if (orderIndex != null) {
            sb.append(" orderIndex=\"").append(orderIndex).append("\"");
        }
        if (permissions != null) {
            sb.append(" permissions=\"").append(Patient.escapeXmlAttribute(permissions)).append("\"");
        }
        // The element is always self-closed; a record never has child elements.
        sb.append(" />");
        return sb.toString();
    }
}
