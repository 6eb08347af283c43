package imageserver.archive.eav;

import java.io.Serializable;

/**
 * This is a base class that can be used to define the basic fields that are required
 * for each of the data types that are defined for our generic eav style db: the
 * attribute id, the subject the value belongs to and the actual value.
 * 
 * The attribute id refers to the attribute entry that tells us the name of the
 * attribute and the collection that it is tied to.
 *
 */

public abstract class EavGeneric implements Serializable
{
	private Integer attributeID;
	
	//this connects the value to a particular entity (image, series, study, etc)
	private Integer subjectID;
	
	private Integer value;


	public Integer getAttributeID() {
		return attributeID;
	}

	public void setAttributeID(Integer attributeID) {
		this.attributeID = attributeID;
	}
	
	public Integer getSubjectID() {
		return subjectID;
	}

	public void setSubjectID(Integer subjectID) {
		this.subjectID = subjectID;
	}
	

	public Integer getValue() {
		return value;
	}

	public void setValue(Integer value) {
		this.value = value;
	}

	
	
}
