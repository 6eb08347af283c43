/*
 * SAX handler that adds one description per dataService element, built from its name and class
 * attributes, to a list that getServices returns after parsing.
 */
package imageserver.client.messaging;

import imageserver.model.ImageServerDataServiceDescription;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * this class parses the response from the dataService message 
 *
 */
public class DataServiceHandler extends DefaultHandler
{
	List<ImageServerDataServiceDescription> services = new ArrayList<ImageServerDataServiceDescription>();
	
	public List<ImageServerDataServiceDescription> getServices() 
	{
		return services;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
	{
		// Matches localName rather than qName, so it depends on a namespace-aware parser. A parser
		// that reports an empty localName matches no element here.
		if 	(localName.compareTo("dataService")==0)
		{
			ImageServerDataServiceDescription dsdesc = new ImageServerDataServiceDescription(attributes.getValue("name"),attributes.getValue("class"));
			services.add(dsdesc);
		}
	}

}
