/*
 * Checks that a remote image server node answers an XML ping over HTTP. A query template can be
 * loaded from an XML config through the nested SAX handler. If none has been loaded, echo falls
 * back to a built-in ping. The query lives in a static field, so all instances share it and a
 * loaded template persists across calls. echo keeps the raw reply, which getEchoMessage returns
 * URL-encoded.
 */
package imageserver.impl.mii.uclaWebFetch;

import imageserver.model.ImageServerEchoDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.router.ImageServerEcho;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CEcho extends HTTPConnector implements ImageServerEcho {

    private static String DEFAULT_CONFIG = new String("config/ucla/webFetch.cEcho.xml");
    /**
     * Null until a config is parsed or echo first runs; echo treats null as the signal to install
     * the built-in ping.
     */
    private static String DEFAULT_QUERY = null;
    private String echomsg;


    public CEcho() {
        super();
    }

    /**
     * Only reached from echo, when no template has been loaded yet.
     */
    private void initialize() throws Exception {
        // Just a basic test, without contacting remote end
        DEFAULT_QUERY = "<xml><ping/></xml>";
    }

    public void initialize(String configFile) throws Exception {

        // Fails early with the absolute path when the file is missing, before a parser is taken
        // from the pool.
        File f = new File(configFile);
        if (!f.exists())
            throw new Exception("Unable to parse config file: "
                    + f.getAbsolutePath());

        try {
            FileInputStream fis = new FileInputStream(f);
            InputSource is = new InputSource(fis);
            SAXParser parser = utility.xml.SAXParserPool.getSAXParser();
            // Parsing sets the shared DEFAULT_QUERY as a side effect; any error is logged and
            // rethrown to the caller.
            parser.parse(is, new CEchoObjectParser());
            utility.xml.SAXParserPool.releaseSAXParser(parser);
        } catch (Exception exc) {
            LOG.error("Could not initialize CECHO: " , exc);
            throw exc;
        }
    }

    /**
     * Performs an HTTP ping specified by the ImageServerEchoDescription obj
     *
     */
    public boolean echo(ImageServerEchoDescription ised) throws Exception {
        // Cleared first so that a failed or short-circuited echo leaves no reply from an earlier
        // call for getEchoMessage to return.
        echomsg = null;

        if (DEFAULT_QUERY == null) {
            try {
                initialize();
            } catch (Exception exc) {
                LOG.error(exc);
                return false;
            }
        }

        ImageServerNodeDescription isnd = ised.getNodeDescription();

        echomsg = sendHTTPMessage(isnd.getURL(), DEFAULT_QUERY, 10000);
        // Success needs only a substring match: any reply containing <pingResponse status="OK"
        // passes, while a null reply or any other status returns false.
        if ((echomsg != null)
                && (echomsg.indexOf("<pingResponse status=\"OK\"") != -1)) {
            return true;
        }

        return false;
    }

    public String getEchoMessage() {
        String enc = null;
        try {
            // Encodes as form data in UTF-8, so spaces become + and angle brackets become %3C and
            // %3E. The result is null when no reply was stored.
            enc = (echomsg == null) ? null : URLEncoder.encode(echomsg, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
           LOG.error(e);
        }
        return enc;
    }

    /**
     * Init Echo parser
     *
     */
    private static class CEchoObjectParser extends DefaultHandler {
        boolean xmlTemplate = false;
        StringBuffer template = null;

        public void startElement(String uri, String localname, String qname,
                                 Attributes attr) {
            // Matches on local name only. The characters() callbacks up to the element's end are
            // gathered, and their trimmed text is kept as the query.
            if (localname.compareTo("queryTemplate") == 0) {
                xmlTemplate = true;
                template = new StringBuffer();
            }
        }

        public void characters(char[] ch, int start, int len) {
            if (xmlTemplate) {
                template.append(ch, start, len);
            }
        }

        public void endElement(String uri, String localname, String qname) {
            if (xmlTemplate && localname.compareTo("queryTemplate") == 0) {
                DEFAULT_QUERY = template.toString().trim();
                xmlTemplate = false;
            }
        }

        /**
         * Only the shared static field is checked, so a template set by an earlier parse satisfies
         * this even when the current file has no queryTemplate element.
         */
        public void endDocument() throws SAXException {
            if (DEFAULT_QUERY == null)
                throw new SAXException("CECHO query is not set, check: "
                        + DEFAULT_CONFIG);
        }
    }


}
