/*
 * Holds the criteria of a gateway find request, with scope defaulting to STUDY, and turns them
 * into a find XML document through toXML. Every criterion is optional: null values drop their
 * attribute, empty strings do too except for node, and a non-empty key adds a nested image element
 * instead of closing the tag at once.
 */
package imageserver.client;

import imageserver.model.ImageServerFindDescription;
import imageserver.model.Patient;

public class FindRequest 
{
	

	/**
	 * Prepended to every document toXML returns.
	 */
	static final String DEFAULT_PREAMBLE = new String("<?xml version=\"1.0\"?>\n");
	private String node;
    private String patientId;
    private String modality;
    private String beginDate;
    private String endDate;
    private ImageServerFindDescription.Scope scope;
    /**
     * Optional image key; when non-empty, toXML writes a find element with an image child instead
     * of an empty element.
     */
    private String key;

    public FindRequest(String beginDate, String endDate, String modality, String node, String patientID)
    {
        this.beginDate=beginDate;
        this.endDate=endDate;
        this.modality=modality;
        this.node=node;
        this.patientId=patientID;
        // scope is the only criterion given a default; the others keep what was passed, null
        // included.
        this.scope = ImageServerFindDescription.Scope.STUDY;
    }
    
    public void setResultsScope(ImageServerFindDescription.Scope sc)
    {
    	scope=sc;
    }
    
    public ImageServerFindDescription.Scope getResultsScope()
    {
    	return(scope);
    }

    public String getBeginDate()
    {
        return beginDate;
    }

    public void setBeginDate(String beginDate)
    {
        this.beginDate = beginDate;
    }

    public String getEndDate()
    {
        return endDate;
    }

    public void setEndDate(String endDate)
    {
        this.endDate = endDate;
    }

    public String getModality()
    {
        return modality;
    }

    public void setModality(String modality)
    {
        this.modality = modality;
    }

    public String getNode()
    {
        return node;
    }

    public void setNode(String node)
    {
        this.node = node;
    }

    public String getPatientId()
    {
        return patientId;
    }

    public void setPatientId(String patientId)
    {
        this.patientId = patientId;
    }
    
    public String toXML()
    {
        String node=getNode();
        String patientId=getPatientId();
        String modality=getModality();
        String beginDate=getBeginDate();
        String endDate=getEndDate();
        // setResultsScope must not be given null, because toString is called on the scope here.
        String scope=getResultsScope().toString();
        
        StringBuffer request=new StringBuffer(DEFAULT_PREAMBLE);

        
        request.append("<find");
        if(scope!=null)
        {
            request.append(" scope=\"");
            request.append(scope);
            request.append("\"");
        }
        // node is written whenever non-null, even as an empty string, while the other criteria
        // also skip "".
        if(node!=null)
        {
            request.append(" node=\"");
            request.append(Patient.escapeXmlAttribute(node));
            request.append("\"");
        }
        // patientId is written as the attribute patientID and beginDate as startDate.
        if(patientId!=null&&!patientId.equals(""))
        {
            request.append(" patientID=\"");
            request.append(Patient.escapeXmlAttribute(patientId));
            request.append("\"");
        }
        if(modality!=null&&!modality.equals(""))
        {
            request.append(" modality=\"");
            request.append(Patient.escapeXmlAttribute(modality));
            request.append("\"");
        }        
        if(beginDate!=null&&!beginDate.equals(""))
        {
            request.append(" startDate=\"");
            request.append(Patient.escapeXmlAttribute(beginDate));
            request.append("\"");
        }
        if(endDate!=null&&!endDate.equals(""))
        {
            request.append(" endDate=\"");
            request.append(Patient.escapeXmlAttribute(endDate));
            request.append("\"");
        }
        if(key!=null&&!key.equals("")){
        	request.append(">");
        	request.append(" \n <image key=\""+Patient.escapeXmlAttribute(key)+"\"  />");
        	request.append("</find>");
        }else{
        	request.append("/>");
        }
        
        return request.toString();
    }

	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
    
    
}
