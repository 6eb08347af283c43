/*
 * SAX handler that builds a list of node descriptions from a node-list response. A pacsNode start
 * tag creates a description from that element's attributes. Capability elements that follow are
 * added to that description, and the pacsNode end tag appends it to the list. getPacsNodes is
 * meant to be read once parsing has finished.
 */
package imageserver.client.messaging;

import imageserver.model.ImageServerNodeCapability;
import imageserver.model.ImageServerNodeDescription;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * this class parses the response from the availableNodes message 
 *
 */
public class AvailableNodesHandler extends DefaultHandler
{
	private ImageServerNodeDescription currentNode;
	private List<ImageServerNodeDescription> pacsNodes = new ArrayList<ImageServerNodeDescription>();
	
	public List<ImageServerNodeDescription> getPacsNodes()
	{
		return pacsNodes;
	}
	
	@Override
    public void startElement (String uri, String localName, String qName, Attributes attr) 
    throws SAXException
    {    	
    	// The port attribute must parse as an integer or the parse stops with a RuntimeException.
    	// All other attributes are passed as read, which is null when absent.
    	if (qName.equals("pacsNode"))
    	{
    		currentNode = new ImageServerNodeDescription(
    				attr.getValue("name"), attr.getValue("displayName"), attr.getValue("ipAddress"), 
    				getAttributeAsInteger(attr, "port"), attr.getValue("aeTitle"),
    				attr.getValue("askingAETitle"), attr.getValue("url"));
    		
    		currentNode.setCluster(attr.getValue("cluster"));
    		currentNode.setSupportedQueryParams(attr.getValue("supportedQueryParams"));
    		currentNode.setRequiredQueryParams(attr.getValue("requiredQueryParams"));
    		currentNode.setSupportedMoveScope(attr.getValue("supportedMoveScope"));
    		currentNode.setWriteProtected(attr.getValue("writeProtected"));
    	}

    	// Relies on capability appearing inside a pacsNode. Outside one, currentNode is null and a
    	// NullPointerException results.
    	if (qName.equals("capability"))
    	{
    		currentNode.addCapability(new ImageServerNodeCapability(
    				attr.getValue("name"), attr.getValue("functionGroup") ));
    	}
    }
	
	private int getAttributeAsInteger(Attributes attr, String attname)
	{
		try
		{
			String attval = attr.getValue(attname);
			// A missing attribute (null) and non-numeric text both fail here; for example "104"
			// gives 104, while "abc" or an absent port throws.
			return Integer.parseInt(attval);
		}
		catch (Exception exc)
		{
			throw new RuntimeException("No valid integer for attribute name: '" + attname, exc);
		}
	}
	
    @Override
    public void endElement (String uri, String localName, String qName) throws SAXException
    {
    	if (qName.equals("pacsNode"))
    	{
    		pacsNodes.add(currentNode);
    		// Cleared after adding, so each node is appended to the list exactly once.
    		currentNode = null;
    	}
    	else
    	{
    		super.endElement(uri, localName, qName);
    	}

    }
}
