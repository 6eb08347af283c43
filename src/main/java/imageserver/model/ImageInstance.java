/*
 * Models one image file: its identifiers, path, dates and size, a back-reference to its Series,
 * and a list of AssociatedData, which it implements AssociatedDataLinkable for. toXML writes the
 * instance's own attributes and nests each record's toXML output; the OutputStream overload
 * encodes that same string. equals and hashCode both depend only on sopIUID, so two separately
 * loaded objects with the same sopIUID are interchangeable in sets and maps.
 */
package imageserver.model;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Model of one image instance (one file) in a Series. Equality uses the SOP instance UID; an
 * instance without one equals only itself.
 */
public class ImageInstance implements Serializable, AssociatedDataLinkable {

    /**
     * Fixed so that serialized instances stay readable across compatible class changes.
     */
    private static final long serialVersionUID = -6157446350186349121L;

    private Integer id;
    private String sopIUID;
    private String sopCUID;
    private String filePath;
    private String echoNumber;
    private Date contentDate;
    private Date createdTime;
    private Date updateTime;
    /**
     * Boxed so that an unknown size can stay null; toXML then writes an empty size attribute.
     */
    private Long size;
    /**
     * Neither toXML nor toString writes this, so rendering an instance never goes back up to its
     * series.
     */
    private Series series;
    /**
     * Null until setAssociatedData or the first addAssociatedData call; the getter passes the null
     * on.
     */
    private List<AssociatedData> associatedData;
    // the image collections holding this instance, kept by the archive's mapping only
    private List<ImageCollection> collections;

    public ImageInstance() {}

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getSopIUID() {
        return sopIUID;
    }

    public void setSopIUID(String sopIUID) {
        this.sopIUID = sopIUID;
    }

    public String getSopCUID() {
        return sopCUID;
    }

    public void setSopCUID(String sopCUID) {
        this.sopCUID = sopCUID;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getEchoNumber() {
        return echoNumber;
    }

    public void setEchoNumber(String echoNumber) {
        this.echoNumber = echoNumber;
    }

    public Date getContentDate() {
        return contentDate;
    }

    public void setContentDate(Date contentDate) {
        this.contentDate = contentDate;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Size of the file in bytes; may be null.
     */
    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    /**
     * Overload for primitive values; setSize(5L) binds here, while a null argument can only bind
     * to the Long overload.
     */
    public void setSize(long size) {
        this.size = Long.valueOf(size);
    }

    public Series getSeries() {
        return series;
    }

    public void setSeries(Series series) {
        this.series = series;
    }

    @Override
    public List<AssociatedData> getAssociatedData() {
        return associatedData;
    }

    @Override
    public void setAssociatedData(List<AssociatedData> data) {
        this.associatedData = data;
    }

    @Override
    public synchronized void addAssociatedData(AssociatedData ad) {
        if (associatedData == null) {
            associatedData = new ArrayList<AssociatedData>();
        }
        associatedData.add(ad);
    }

    /**
     * Every attribute is always written, empty when null; dates use Date.toString(). Without
     * associated data the element is self-closed; otherwise the associatedData elements are
     * nested in it, one per line.
     */
    public String toXML() {
        StringBuilder sb = new StringBuilder("<instance");
        sb.append(" filePath=\"").append(Patient.escapeXmlAttribute(filePath)).append("\"");
        sb.append(" id=\"").append(Patient.escapeXmlAttribute(id)).append("\"");
        sb.append(" sopCUID=\"").append(Patient.escapeXmlAttribute(sopCUID)).append("\"");
        sb.append(" sopIUID=\"").append(Patient.escapeXmlAttribute(sopIUID)).append("\"");
        // The Long is passed as an object, so a null size yields an empty attribute, like every
        // other field here.
        sb.append(" size=\"").append(Patient.escapeXmlAttribute(size)).append("\"");
        sb.append(" contentDate=\"").append(Patient.escapeXmlAttribute(contentDate)).append("\"");
        sb.append(" createdTime=\"").append(Patient.escapeXmlAttribute(createdTime)).append("\"");
        // The attribute is named updatedTime, although the field is updateTime; readers of this
        // XML must use the attribute name.
        sb.append(" updatedTime=\"").append(Patient.escapeXmlAttribute(updateTime)).append("\"");
        sb.append(" echoNumber=\"").append(Patient.escapeXmlAttribute(echoNumber)).append("\"");
        // An empty list is treated like null, so the element is self-closed in both cases.
        if (associatedData == null || associatedData.isEmpty()) {
            return sb.append(" />").toString();
        }
        sb.append(" >");
        for (AssociatedData ad : associatedData) {
            sb.append("\n").append(ad.toXML());
        }
        return sb.append("\n</instance>").toString();
    }

    /**
     * Writes the same markup as toXML(), in the platform default charset like Series does.
     */
    public void toXML(OutputStream out) throws IOException {
        // Neither flushes nor closes the stream; the caller owns it.
        out.write(toXML().getBytes());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) is false. An instance without a sopIUID
        // falls to this return for every object but itself.
        if (!(o instanceof ImageInstance) || sopIUID == null) {
            return false;
        }
        // Only this side's sopIUID must be non-null. If a.sopIUID and b.sopIUID are both "1.2",
        // they are equal, whatever their ids or paths.
        return sopIUID.equals(((ImageInstance) o).getSopIUID());
    }

    @Override
    public int hashCode() {
        // Falls back to the identity hash to match identity equality. Setting sopIUID after the
        // object is in a HashSet changes its hash, and lookups then miss it.
        return sopIUID == null ? System.identityHashCode(this) : sopIUID.hashCode();
    }

    @Override
    public String toString() {
        return "ImageInstance[id=" + id + ",sopIUID=" + sopIUID + ",filePath=" + filePath + "]";
    }
}
