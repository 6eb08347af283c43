package imageserver.archive.eav;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Collection implements Serializable
{
	private Integer id;
    private Integer type;
    private Integer scope;
    private String instanceUID;
    private Set<MetaOfAttributes> attributes;

    public static int PRESENTATION_STATE_TYPE = 1;
    public static int PROCESSING_DATA_TYPE = 2;
    public static int GRAPHIC_OBJECT_TYPE = 3;
    public static int TEXT_OBJECT_TYPE = 4;
    public static int GRAPHIC_LAYER_TYPE = 5;
    
    public static int STUDY_SCOPE = 1;
    public static int SERIES_SCOPE = 2;
    public static int INSTANCE_SCOPE = 3;

    
    // Constructors

    /** default constructor */
    public Collection() 
    {
    }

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
     * @return the type
     */
    public Integer getType() {
        return type;
    }

    /**
     * @param _type the type to set
     */
    public void setType(Integer _type) {
        this.type = _type;
    }

    /**
     * @return the scope
     */
    public Integer getScope() {
        return scope;
    }

    /**
     * @param _scope the scope to set
     */
    public void setScope(Integer _scope) {
        this.scope = _scope;
    }

    
    /**
     * @return the instanceUID
     */
    public String getInstanceUID() {
        return instanceUID;
    }

    /**
     * @param _instanceUID the instanceUID to set
     */
    public void setInstanceUID(String _instanceUID) {
        this.instanceUID = _instanceUID;
    }

    
    /**
     * @return the attributes
     */
    public Set<MetaOfAttributes> getAttributes() {
        return attributes;
    }
    
    /**
     * @param atts the collection of meta of attributes
     */
    public void setAttributes(Set<MetaOfAttributes> atts) {
        this.attributes = atts;
    }
    
    /**
     * This method is used to return just the attributes of a certain data type
     * (such as just the list of floats)
     */
    public List<MetaOfAttributes> getAttributes(int dataType)
    {
    	List<MetaOfAttributes> returnList = new ArrayList<MetaOfAttributes>();
    	for (MetaOfAttributes m : attributes)
    		if (m.getDataType()== dataType)
    			returnList.add(m);
    	return returnList;
    }
    

}
