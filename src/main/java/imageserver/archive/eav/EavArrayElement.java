package imageserver.archive.eav;

import java.io.Serializable;

public class EavArrayElement implements Serializable
{
	private Integer id;
    private Integer dataType;
    private Integer arrayID;
    private Integer index;
    private Integer valueID;
    private EavArray array;

    public static int INT = 1;
    public static int FLOAT = 2;
    public static int DOUBLE = 3;
    public static int SHORT = 4;
    public static int STRING_SHORT = 5;

    /**
     * @return the id
     */
    public Integer getId() {
        return id;
    }

    /**
     * @param _id the id to set
     */
    public void setId(Integer _id) {
        this.id = _id;
    }
    
    /**
     * @return the data type
     */
    public Integer getDataType() {
        return dataType;
    }

    /**
     * @param _dataType the data type to set
     */
    public void setDataType(Integer _dataType) {
        this.dataType = _dataType;
    }

    /**
     * @return the array id
     */
    public Integer getArrayID() {
        return arrayID;
    }

    /**
     * @param _arrayID the array id to set
     */
    public void setArrayID(Integer _arrayID) {
        this.arrayID = _arrayID;
    }
    
    /**
     * @return the index
     */
    public Integer getIndex() {
        return index;
    }

    /**
     * @param _index the index to set
     */
    public void setIndex(Integer _index) {
        this.index = _index;
    }
    
    /**
     * @return the value id
     */
    public Integer getValueID() {
        return valueID;
    }

    /**
     * @param _valueID the value id to set
     */
    public void setValueID(Integer _valueID) {
        this.valueID = _valueID;
    }

}
