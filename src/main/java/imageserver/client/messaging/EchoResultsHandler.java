/*
 * SAX handler for an echo reply. It records the status attribute of echoResponse and the message
 * attribute of echoMessage, and getResponse joins the two into one line.
 */
package imageserver.client.messaging;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EchoResultsHandler extends DefaultHandler {
Logger LOG = Logger.getLogger(EchoResultsHandler.class);
private String result;
private String msg;

public EchoResultsHandler() {
}

@Override
public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
if (qName.equals("echoResponse")) {
result = attributes.getValue("status");
}
else if (qName.equals("echoMessage")) {
msg = attributes.getValue("message");
}
}

public String getMsg() {
return msg;
}

public void setMsg(String msg) {
this.msg = msg;
}

public String getResult() {
return result;
}

public void setResult(String result) {
this.result = result;
}

/**
* Builds a readable echo result, with the message appended if there is one.
*/
public String getResponse() {
String res = "Echo result: " + getResult();
// For example, status "OK" with message "hi" gives "Echo result: OK    Message: hi". A null or
// empty message leaves only the first part.
if (getMsg() != null && !getMsg().equals(""))
res += "    Message: " + getMsg();
return res;
}
}
