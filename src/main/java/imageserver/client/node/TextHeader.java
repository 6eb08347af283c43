package imageserver.client.node;

/**
 * This class allows for strings to be sent as the header to the imageserver node. 
 * Specific text commands can be sent to the imageserver client node. 
 * <BR>
 * The form of the requests to this class are handled in an XML-ish format 
 * </BR>
 * 
 */

public class TextHeader extends Header {

	/**
	 * XML string denoting the type of text for the header. 
	 */
	public static final String FIND = new String("find");
	/**
	 * XML string denoting the type of text for the header. 
	 *
	 */
	public static final String MOVE = new String("move");
	/**
	 * XML string denoting the type of text for the header. 
	 *
	 */
	public static final String MOVE_RESULT = new String("move_result");

	
	/** 
	 * Convenience method to do xml encoding. This will not be encoded, 
	 * or rather, will not do anything to the data range. 
	 * @return A the String version of the XML header.
	 */
	public String toXML () {
		return new StringBuilder().append("<header datatype=\"")
		.append(Header.Type.TEXT).append("\">").append("</header>").toString();
	}
	
}
