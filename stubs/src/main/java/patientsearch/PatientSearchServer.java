/*
 * Stand-in for the outside patient-search SOAP service (service JavaService, port PatientSearch)
 * that imageserver.impl.mii.patientsearch.patientSearchClient calls; that service cannot be had
 * here. It answers the port's operations (RPC/encoded SOAP 1.1, POST to /patientSearch) from its
 * patient list, a text file with one patient per line: MRN|last name|first name|sex|birth date.
 * - findPatient(Audit, searchData): the lines whose MRN equals the one sent, or whose last and
 *   first names start with those sent (case ignored). No Audit user, or nothing to search for:
 *   fault eduUclaMccsWebServiceException. The list cannot be read: fault
 *   eduUclaMccsLegacyDataSourceException.
 * - reset(): reads the list afresh and returns every line; a plain server fault if it cannot.
 * Run: java -cp <classes> patientsearch.PatientSearchServer PORT PATIENT_FILE
 */
package patientsearch;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PatientSearchServer {

    private static final String NS = "http://systinet.com/wsdl/edu/ucla/mccs/webservice/";

    private final File patients;

    private PatientSearchServer(File patients) {
        this.patients = patients;
    }

    /** Starts the service on 127.0.0.1:port; stop it with stop(0). */
    public static HttpServer start(int port, File patients) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        PatientSearchServer service = new PatientSearchServer(patients);
        server.createContext("/patientSearch", service::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
            Element call = firstElement(firstElement(envelope, "Body"));
            String operation = call.getLocalName();
            if (operation.equals("findPatient")) {
                body = "<return xsi:type=\"ns:PatientSearchResponse\">" + array("patients", findPatient(call)) + "</return>";
            }
            else if (operation.equals("reset")) {
                body = "<return xsi:type=\"ns:ArrayOfArrayOfstring\">" + array("arrayOfstring", read(null)) + "</return>";
            }
            else {
                throw new Fault("No such operation: " + operation, null);
            }
            body = "<ns:" + operation + "Response>" + body + "</ns:" + operation + "Response>";
        }
        catch (Exception e) {
            status = 500;
            String detail = e instanceof Fault && ((Fault) e).detail != null ? "<detail><ns:" + ((Fault) e).detail + "/></detail>" : "";
            body = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage())) + "</faultstring>" + detail + "</soapenv:Fault>";
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ns=\"" + NS + "\">"
                + "<soapenv:Body soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private List<String[]> findPatient(Element call) throws Fault {
        String user = value(call, "user");
        String mrn = value(call, "mrn");
        String last = value(call, "lastName").toLowerCase();
        String first = value(call, "firstName").toLowerCase();
        if (user.isEmpty()) {
            throw new Fault("No user in the audit", "eduUclaMccsWebServiceException");
        }
        if (mrn.isEmpty() && last.isEmpty() && first.isEmpty()) {
            throw new Fault("Nothing to search for: give an MRN or a name", "eduUclaMccsWebServiceException");
        }
        List<String[]> found = new ArrayList<>();
        for (String[] patient : read("eduUclaMccsLegacyDataSourceException")) {
            if (mrn.isEmpty() ? patient[1].toLowerCase().startsWith(last) && patient[2].toLowerCase().startsWith(first) : patient[0].equals(mrn)) {
                found.add(patient);
            }
        }
        return found;
    }

    private List<String[]> read(String faultDetail) throws Fault {
        List<String[]> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(patients.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    rows.add((line + "|||||").split("\\|", -1));
                }
            }
        }
        catch (IOException e) {
            throw new Fault("Cannot read the patient list " + patients, faultDetail);
        }
        return rows;
    }

    /** An encoded array of string arrays, each holding the first five fields of a row. */
    private static String array(String name, List<String[]> rows) {
        StringBuilder xml = new StringBuilder("<" + name + " xsi:type=\"soapenc:Array\" soapenc:arrayType=\"xsd:string[][" + rows.size() + "]\">");
        for (String[] row : rows) {
            xml.append("<item xsi:type=\"soapenc:Array\" soapenc:arrayType=\"xsd:string[5]\">");
            for (int i = 0; i < 5; i++) {
                xml.append("<item xsi:type=\"xsd:string\">").append(escape(row[i])).append("</item>");
            }
            xml.append("</item>");
        }
        return xml.append("</").append(name).append(">").toString();
    }

    private static String value(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static Element firstElement(Element parent, String... localName) {
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName.length == 0 || localName[0].equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("No " + (localName.length == 0 ? "operation" : localName[0]) + " element");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A SOAP fault, with detail element ns:detail when detail is not null. */
    private static class Fault extends Exception {
        final String detail;

        Fault(String message, String detail) {
            super(message);
            this.detail = detail;
        }
    }
}
