package imageserver.archive.eav;

import java.io.Serializable;

/**
 * One attribute of a collection: its name (description) and the data type that says which
 * value table holds its value(s). Its id is the attributeID of those values.
 */
public class MetaOfAttributes implements Serializable
{
    private Integer id;
    private Integer collectionID;
    private String description;
    private Integer dataType;

    public static int STRING_SHORT = 5;
    public static int SHORT = 4;
    public static int INT = 1;
    public static int FLOAT = 2;
    public static int DOUBLE = 3;
    public static int BOOLEAN = 6;
    public static int ARRAY = 7;
    public static int SET = 8;
    public static int MAP = 9;

    public Integer getId() {
        return id;
    }

    public void setId(Integer _id) {
        this.id = _id;
    }

    public Integer getCollectionID() {
        return collectionID;
    }

    public void setCollectionID(Integer _collectionID) {
        this.collectionID = _collectionID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String _description) {
        this.description = _description;
    }

    public Integer getDataType() {
        return dataType;
    }

    public void setDataType(Integer _dataType) {
        this.dataType = _dataType;
    }
}
