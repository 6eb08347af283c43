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

    /** Throws no checked exception: NIOServer.createHeader calls it outside any try. */
    public static SAXParser getSAXParser() {
        try {
            synchronized (FACTORY) {
                return FACTORY.newSAXParser();
            }
        } catch (ParserConfigurationException | SAXException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void releaseSAXParser(SAXParser parser) {
        if (parser != null)
            parser.reset();
    }
}
