/*
 * Stand-in for the data server's client library (dataserver.client.DataServerRetrieval), which no
 * registry serves. It answers from files instead of a data server:
 * - the query config (args[0]) lists the data sources, <query name description file columns
 *   identifying exactSwitch> with <param name key column match description/> children;
 * - the client config (args[1]) gives the data directory (relative to the base, args[2]) and the
 *   date format of data files and lookup values;
 * - a data file holds one record a line, values separated by '|' in the order of the columns.
 * A retrieval keeps the records whose columns match every lookup value its params name: equals and
 * prefix ignore case (prefix matches whole when the lookup value under exactSwitch is Y), from and
 * to are date bounds, both included. It writes them as XML, leaving out the identifying columns
 * when the deidentify value is Y or true.
 */
package dataserver.client;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DataServerRetrieval {

    /** Lookup key of the directory where the caller wants retrieved files; answers here are streams only. */
    public static final String TARGET_PATH = "targetpath";

    private final Map<String, Element> queries = new LinkedHashMap<String, Element>();
    private final File dataDir;
    private final String dateFormat;
    private boolean debug;

    public DataServerRetrieval(String[] args) {
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            NodeList nl = db.parse(new File(args[0])).getElementsByTagName("query");
            for (int i = 0; i < nl.getLength(); i++)
                queries.put(((Element) nl.item(i)).getAttribute("name"), (Element) nl.item(i));
            Element client = db.parse(new File(args[1])).getDocumentElement();
            dataDir = new File(args[2], client.getAttribute("dataDir"));
            dateFormat = client.getAttribute("dateFormat");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the data server configuration: " + e.getMessage(), e);
        }
    }

    /** With debug on, each retrieval reports its data source and record count on standard error. */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public ArrayList<String> getSupportedQueries() {
        return new ArrayList<String>(queries.keySet());
    }

    public String getQueryDescription(String name) {
        Element q = query(name);
        StringBuilder sb = new StringBuilder("<dataSource name=\"" + esc(name) + "\" description=\""
                + esc(q.getAttribute("description")) + "\">\n");
        for (Element p : params(q))
            sb.append("<param name=\"").append(esc(p.getAttribute("name"))).append("\" description=\"")
              .append(esc(p.getAttribute("description"))).append("\"/>\n");
        return sb.append("</dataSource>\n").toString();
    }

    /** The flag is not used here (callers pass false). */
    public InputStream executeRetrieval(String name, Hashtable<String, String> lookup, boolean flag) {
        Element q = query(name);
        List<String> columns = Arrays.asList(q.getAttribute("columns").split(","));
        String deid = lookup.get(DataServerQueryParam.DEFAULT_DEIDENTIFY_KEY);
        List<String> hidden = "Y".equalsIgnoreCase(deid) || "true".equalsIgnoreCase(deid)
                ? Arrays.asList(q.getAttribute("identifying").split(",")) : new ArrayList<String>();
        boolean exact = "Y".equalsIgnoreCase(lookup.get(q.getAttribute("exactSwitch")));
        StringBuilder sb = new StringBuilder();
        int count = 0;
        try {
            for (String line : Files.readAllLines(new File(dataDir, q.getAttribute("file")).toPath())) {
                String[] values = line.split("\\|", -1);
                if (line.trim().isEmpty() || line.startsWith("#") || !matches(q, columns, values, lookup, exact))
                    continue;
                sb.append("<record");
                for (int i = 0; i < columns.size(); i++)
                    if (!hidden.contains(columns.get(i)))
                        sb.append(' ').append(columns.get(i)).append("=\"").append(esc(values[i])).append('"');
                sb.append("/>\n");
                count++;
            }
        } catch (Exception e) {
            throw new IllegalStateException("Retrieval from " + name + " failed: " + e.getMessage(), e);
        }
        if (debug)
            System.err.println("dataserver: " + name + " gave " + count + " records");
        String answer = "<dataServerResult dataSource=\"" + esc(name) + "\" records=\"" + count + "\">\n" + sb
                + "</dataServerResult>\n";
        return new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8));
    }

    private boolean matches(Element q, List<String> columns, String[] values, Hashtable<String, String> lookup,
            boolean exact) throws Exception {
        SimpleDateFormat df = new SimpleDateFormat(dateFormat);
        df.setLenient(false);
        for (Element p : params(q)) {
            String want = lookup.get(p.getAttribute("key"));
            if (want == null || want.isEmpty())
                continue;
            String have = values[columns.indexOf(p.getAttribute("column"))];
            switch (p.getAttribute("match")) {
            case "from":
                if (df.parse(have).before(df.parse(want)))
                    return false;
                break;
            case "to":
                if (df.parse(have).after(df.parse(want)))
                    return false;
                break;
            case "prefix":
                if (!exact && have.toUpperCase().startsWith(want.toUpperCase()))
                    break;
                // otherwise it must match whole, as equals
            default:
                if (!have.equalsIgnoreCase(want))
                    return false;
            }
        }
        return true;
    }

    private Element query(String name) {
        Element q = queries.get(name);
        if (q == null)
            throw new IllegalArgumentException("Unknown data source: " + name);
        return q;
    }

    private static List<Element> params(Element q) {
        List<Element> list = new ArrayList<Element>();
        NodeList nl = q.getElementsByTagName("param");
        for (int i = 0; i < nl.getLength(); i++)
            list.add((Element) nl.item(i));
        return list;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
