package imageserver.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.xml.parsers.SAXParser;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import utility.xml.SAXParserPool;

/**
 * Generic wrapper for SAX parsing operations.  Easily allows a new parser implementation
 * to plug in at a future date without affecting calling code.
 *
 */
public class ParserUtils
{
    /**
     * URL-decodes and parses the XML command using the given handler
     * to do the actual work for a command.  Any SAXParsing and other exceptions
     * from the parsing layer are rethrown here for handling.
     */
    public static void parseCommand(String xmlcmd, DefaultHandler csp)
                                     throws UnsupportedEncodingException, SAXException, IOException
    {
            // The command must be URL-encoded UTF-8; decoding turns '+' into a space.
            StringReader sr = new StringReader(URLDecoder.decode(xmlcmd, "UTF-8"));
            InputSource is = new InputSource(sr);
            // The parser comes from a shared pool and is returned to it after parsing, also when
            // parsing throws.
            SAXParser parser = SAXParserPool.getSAXParser();
            try {
                parser.parse(is, csp);
            } finally {
                SAXParserPool.releaseSAXParser(parser);
            }
            sr.close();
    }
}
