/*
 * Holds a collection's descriptive fields and three live lists, and renders the whole tree as
 * nested XML. The getters return the stored lists themselves, so a caller's changes to them show
 * up in later toXML output. Each add method recreates its list only if a setter had put null
 * there. toXML writes the tags, then calls ImageInstance.toXML for each image and toXML on each
 * child collection, so the recursion requires the children to form a tree; a cycle would never
 * end.
 */
package imageserver.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named collection of image instances, with tags and nested child collections. The tag, image
 * and child lists are never null unless set so.
 */
public class ImageCollection implements Serializable {

    /**
     * Fixed so that serialized collections stay readable across compatible class changes.
     */
    private static final long serialVersionUID = 1893205618850711947L;

    private Integer id;
    private String name;
    private String description;
    private String type;
    private String author;
    /**
     * The three lists start empty, so the add methods and toXML normally find a non-null list.
     */
    private List<String> tags = new ArrayList<String>();
    private List<ImageInstance> images = new ArrayList<ImageInstance>();
    private List<ImageCollection> children = new ArrayList<ImageCollection>();

    public ImageCollection() {}

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public List<String> getTags() {
        return tags;
    }

    /**
     * Stores the given list itself, not a copy, so it may be null or shared with the caller; a
     * later addTag writes into that same list.
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    /**
     * Duplicates are kept, and order is insertion order, which toXML preserves.
     */
    public void addTag(String tag) {
        if (tags == null) {
            tags = new ArrayList<String>();
        }
        tags.add(tag);
    }

    public List<ImageInstance> getImages() {
        return images;
    }

    public void setImages(List<ImageInstance> images) {
        this.images = images;
    }

    public void addImage(ImageInstance image) {
        if (images == null) {
            images = new ArrayList<ImageInstance>();
        }
        images.add(image);
    }

    public List<ImageCollection> getChildren() {
        return children;
    }

    public void setChildren(List<ImageCollection> children) {
        this.children = children;
    }

    /**
     * Makes no check for duplicates or for a child that already contains this collection.
     */
    public void addChildCollection(ImageCollection child) {
        if (children == null) {
            children = new ArrayList<ImageCollection>();
        }
        children.add(child);
    }

    /**
     * The opening tag carries every attribute, empty when null. Then come the tags, the instances
     * and the child collections, one per line, and the closing tag.
     */
    public String toXML() {
        // Attributes are written in a fixed order, with name last.
        StringBuilder sb = new StringBuilder("<imageCollection");
        sb.append(" id=\"").append(Patient.escapeXmlAttribute(id)).append("\"");
        sb.append(" type=\"").append(Patient.escapeXmlAttribute(type)).append("\"");
        sb.append(" author=\"").append(Patient.escapeXmlAttribute(author)).append("\"");
        sb.append(" description=\"").append(Patient.escapeXmlAttribute(description)).append("\"");
        sb.append(" name=\"").append(Patient.escapeXmlAttribute(name)).append("\"");
        // The space before the closing bracket is part of the output string.
        sb.append(" >");
        // The null checks are needed because setTags, setImages and setChildren accept null.
        if (tags != null) {
            for (String tag : tags) {
                sb.append("\n<tag name=\"").append(Patient.escapeXmlAttribute(tag)).append("\" />");
            }
        }
        if (images != null) {
            for (ImageInstance image : images) {
                // An instance with associated data renders as several lines, so a collection's
                // output can span many lines per image.
                sb.append("\n").append(image.toXML());
            }
        }
        if (children != null) {
            for (ImageCollection child : children) {
                // Each child's output is complete, with its own closing tag, before the next
                // sibling starts.
                sb.append("\n").append(child.toXML());
            }
        }
        sb.append("\n</imageCollection>");
        return sb.toString();
    }

    @Override
    public String toString() {
        // Leaves out the lists, so printing a large collection stays short.
        return "ImageCollection[id=" + id + ",name=" + name + ",type=" + type + ",author=" + author + "]";
    }
}
