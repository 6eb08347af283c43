/*
 * Stand-in for the maker's utility package (utility.xml.SAXParserPool), which no registry serves.
 * It hands out a new namespace-aware JAXP parser on each call, so callers that never hand one
 * back cannot drain it.
 */
package utility.xml;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class SAXParserPool {

    private static final SAXParserFactory FACTORY = SAXParserFactory.newInstance();

    static {
        FACTORY.setNamespaceAware(true);
    }

    public static SAXParser getSAXParser() throws SAXException {
        try {
            synchronized (FACTORY) {
                return FACTORY.newSAXParser();
            }
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    public static void releaseSAXParser(SAXParser parser) {
        if (parser != null)
            parser.reset();
    }
}
