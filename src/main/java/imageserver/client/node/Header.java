/*
 * Holds a header's data type and attribute strings, and renders the type as an empty header XML
 * element.
 */
package imageserver.client.node;

import java.util.ArrayList;
import java.util.List;

public class Header {
	
	public enum Type { IMAGE ,TEXT } ;
	private Type datatype = Type.TEXT;
	private List<String> attr = new ArrayList<String>();
	/**
	 * Opening and closing tag text exposed through the static getters.
	 */
	private static final String tag = "<header>";
	private static final String endtag = "</header>";
	
	public static String getEndtag() {
		return endtag;
	}

	public static String getTag() {
		return tag;
	}

	public Header(){
	}

	public List<String> getAttr() {
		return attr;
	}

	public void setAttr(List<String> attr) {
		this.attr = attr;
	}
	public void addAttr(String attribute){
		attr.add(attribute);
	}

	public void setDatatype(Type type){
		datatype = type;
	}

	public Type getDatatype() {
		return datatype;
	}
	
	public String toXML() {
		// Only the type is written, e.g. <header type="TEXT"></header>; the strings in attr do not
		// appear in the output.
		return "<header type=\""+ datatype+"\">"+ endtag;
	}

}
