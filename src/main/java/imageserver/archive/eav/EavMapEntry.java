package imageserver.archive.eav;

import java.io.Serializable;

/**
 * One entry of an EavMap: a key and the value row (of dataType) it points at.
 */
public class EavMapEntry implements Serializable
{
    private Integer id;
    private Integer mapID;
    private String key;
    private Integer dataType;
    private Integer valueID;

    public Integer getId() {
        return id;
    }

    public void setId(Integer _id) {
        this.id = _id;
    }

    public Integer getMapID() {
        return mapID;
    }

    public void setMapID(Integer _mapID) {
        this.mapID = _mapID;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String _key) {
        this.key = _key;
    }

    public Integer getDataType() {
        return dataType;
    }

    public void setDataType(Integer _dataType) {
        this.dataType = _dataType;
    }

    public Integer getValueID() {
        return valueID;
    }

    public void setValueID(Integer _valueID) {
        this.valueID = _valueID;
    }
}
