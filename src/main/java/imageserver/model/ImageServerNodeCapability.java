/*
 * Pairs a capability name with a function group, plus an optional implementation, and can be
 * serialized. toXML renders it as one indented capability element, and toString returns that same
 * XML. The name and functionGroup attributes are always written, even when null.
 */
package imageserver.model;

import java.io.Serializable;

public class ImageServerNodeCapability implements Serializable {

	private static final long serialVersionUID = 6312167114670545762L;
	private String name = null;
	private String functionGroup = null;
	private String implementation;

	public ImageServerNodeCapability(String name, String functionGroup) {
		this.name = name;
		this.functionGroup = functionGroup;
	}

	public String getFunctionGroup() {
		return functionGroup;
	}

	public void setFunctionGroup(String functionGroup) {
		this.functionGroup = functionGroup;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String toXML() {
		String xml = "  <capability name=\"" + getName() + "\"" + " functionGroup=\""+ getFunctionGroup() + "\"";
		// The implementation attribute is left out entirely when null rather than written empty.
		if(getImplementation()!=null)
			xml += " implementation=\""+getImplementation()+"\"";
		xml += "/>";
		return xml;
	}

	public String toString() {
		return this.toXML();
	}
	
	public void setImplementation(String value) {
		this.implementation = value;
	}
	
	public String getImplementation() {
		return this.implementation;
	}

}
