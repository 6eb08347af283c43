/*
 * Stand-in for the outside web-fetch service: an XML-over-HTTP server that queries hospital image
 * stores for a patient's studies and commands them to send a study to a DICOM node. This plain
 * stand-in commands no other machine: it answers from its own data file (patients, studies,
 * series) and a fetch sends nothing; it runs PENDING, then FETCHING one series per time step, then
 * SUC. At most "slots" fetches run at once; one more is refused with a retryable answer.
 * Requests, POSTed as text/xml: <xml><ping/>, <queryPatient>, <fetchStudy>, <checkStatus></xml>.
 * Start: java -cp target/classes webfetch.WebFetchService <port> <data file>
 */
package webfetch;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class WebFetchService implements Runnable {

	static final String UNKNOWN_FETCHABLE = "Fetching an unknown fetchable is not supported, please try to query first";
	static final String REFUSED = "Normal: Refused: OutOfResourcesSubOperations";

	/** A line of the data file: its fields and, for patients and studies, the records under it. */
	private static class Rec {
		String[] f;
		List<Rec> kids = new ArrayList<Rec>();
		Rec(String[] f) { this.f = f; }
	}

	private static class Fetch {
		long start = System.currentTimeMillis();
		int series;
		String aet;
	}

	private final ServerSocket server;
	private final List<Rec> patients = new ArrayList<Rec>();
	private final Map<String, Fetch> fetches = new HashMap<String, Fetch>();
	private int slots = 1;
	private long stepMillis = 2000;

	/**
	 * Data file lines, fields split by "|": "slots|n", "stepMillis|ms",
	 * "patient|mrn|PACS|last|first", "study|uid|accession|yyyyMMdd|HHmmss|modality|description"
	 * (under the patient above), "series|uid|bodyPart|description" (under the study above).
	 */
	public WebFetchService(int port, String dataFile) throws IOException {
		try (BufferedReader r = new BufferedReader(new FileReader(dataFile))) {
			Rec study = null;
			for (String line; (line = r.readLine()) != null;) {
				String[] f = line.trim().split("\\|", -1);
				if (f[0].equals("slots"))
					slots = Integer.parseInt(f[1]);
				else if (f[0].equals("stepMillis"))
					stepMillis = Long.parseLong(f[1]);
				else if (f[0].equals("patient"))
					patients.add(new Rec(f));
				else if (f[0].equals("study"))
					patients.get(patients.size() - 1).kids.add(study = new Rec(f));
				else if (f[0].equals("series"))
					study.kids.add(new Rec(f));
			}
		}
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public static void main(String[] args) throws IOException {
		new WebFetchService(Integer.parseInt(args[0]), args[1]).run();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				new Thread(() -> handle(s)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Reads one HTTP request and writes one answer, then closes the connection. */
	private void handle(Socket s) {
		try (Socket sock = s) {
			InputStream in = sock.getInputStream();
			int length = 0;
			for (String h = readLine(in); h.length() > 0; h = readLine(in)) {
				if (h.toLowerCase().startsWith("content-length:"))
					length = Integer.parseInt(h.substring(15).trim());
			}
			String[] answer = answer(in.readNBytes(length));
			byte[] body = answer[2].getBytes(StandardCharsets.UTF_8);
			OutputStream out = sock.getOutputStream();
			out.write(("HTTP/1.1 " + answer[0] + " " + answer[1] + "\r\nContent-Type: text/xml; charset=UTF-8\r\n"
					+ "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(body);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
			if (c != '\r')
				b.write(c);
		return b.toString(StandardCharsets.UTF_8);
	}

	/** @return HTTP status code, reason phrase and body */
	synchronized String[] answer(byte[] request) throws Exception {
		Element xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(request)).getDocumentElement();
		if (xml.getElementsByTagName("ping").getLength() > 0)
			return ok("<pingResponse status=\"OK\"/>");
		if (xml.getElementsByTagName("queryPatient").getLength() > 0)
			return ok(query(value(xml, "uid", "value"), value(xml, "PACS", "name")));
		if (xml.getElementsByTagName("fetchStudy").getLength() > 0)
			return fetch(value(xml, "uid", "value"), value(xml, "PACS", "name"), value(xml, "dicomNode", "AET"));
		if (xml.getElementsByTagName("checkStatus").getLength() > 0)
			return ok(status(value(xml, "rid", "value")));
		return new String[] {"400", "Unknown request", ""};
	}

	private static String[] ok(String body) {
		return new String[] {"200", "OK", "<xml>" + body + "</xml>\n"};
	}

	private static String value(Element xml, String element, String attribute) {
		Element e = (Element) xml.getElementsByTagName(element).item(0);
		return (e == null) ? "" : e.getAttribute(attribute);
	}

	private String query(String mrn, String pacs) {
		StringBuilder sb = new StringBuilder("<cfind><result><queryStatus status=\"SUC\"/>");
		for (Rec p : patients) {
			if (!p.f[1].equals(mrn) || !p.f[2].equalsIgnoreCase(pacs))
				continue;
			sb.append("<patient><uid value=\"").append(esc(p.f[1])).append("\"/><name last=\"").append(esc(p.f[3]))
					.append("\" first=\"").append(esc(p.f[4])).append("\"/><PACS name=\"").append(esc(p.f[2])).append("\"/>");
			for (Rec st : p.kids) {
				String d = st.f[3], t = st.f[4];
				sb.append("<study><uid value=\"").append(esc(st.f[1])).append("\"/><accession value=\"").append(esc(st.f[2]))
						.append("\"/><date year=\"").append(d, 0, 4).append("\" month=\"").append(d, 4, 6)
						.append("\" day=\"").append(d, 6, 8).append("\"/><time hour=\"").append(t, 0, 2)
						.append("\" min=\"").append(t, 2, 4).append("\" sec=\"").append(t, 4, 6)
						.append("\"/><modality value=\"").append(esc(st.f[5])).append("\"/><PACS name=\"")
						.append(esc(p.f[2])).append("\"/>").append(esc(st.f[6]));
				for (Rec se : st.kids)
					sb.append("<series><uid value=\"").append(esc(se.f[1])).append("\"/><bodyPart value=\"").append(esc(se.f[2]))
							.append("\"/><PACS value=\"").append(esc(p.f[2])).append("\"/>").append(esc(se.f[3])).append("</series>");
				sb.append("</study>");
			}
			sb.append("</patient>");
		}
		return sb.append("</result></cfind>").toString();
	}

	private String[] fetch(String uid, String pacs, String aet) {
		Rec study = null;
		for (Rec p : patients)
			for (Rec st : p.kids)
				if (st.f[1].equals(uid) && p.f[2].equalsIgnoreCase(pacs))
					study = st;
		if (study == null)
			return new String[] {"500", UNKNOWN_FETCHABLE, ""};
		int running = 0;
		for (Fetch f : fetches.values())
			if (step(f) <= f.series)
				running++;
		if (running >= slots)
			return ok("<fetchStatus status=\"ERR\"><message>" + REFUSED + "</message></fetchStatus>");
		Fetch f = new Fetch();
		f.series = study.kids.size();
		f.aet = aet;
		String rid = String.valueOf(fetches.size() + 1);
		fetches.put(rid, f);
		return ok("<fetchStatus status=\"PENDING\"/><rid value=\"" + rid + "\"/>");
	}

	/** Time steps since the fetch began: 0 is PENDING, 1..series FETCHING, beyond that done. */
	private long step(Fetch f) {
		return (System.currentTimeMillis() - f.start) / stepMillis;
	}

	private String status(String rid) {
		Fetch f = fetches.get(rid);
		if (f == null)
			return "<fetchStatus status=\"ERR\"><message>Unknown request " + esc(rid) + "</message></fetchStatus>";
		long step = step(f);
		if (step == 0)
			return "<fetchStatus status=\"PENDING\"><message>Waiting for the image store</message></fetchStatus>";
		if (step <= f.series)
			return "<fetchStatus status=\"FETCHING\"><message>Sending series " + step + " of " + f.series + " to "
					+ esc(f.aet) + "</message></fetchStatus>";
		return "<fetchStatus status=\"SUC\"><message>" + f.series + " series sent to " + esc(f.aet) + "</message></fetchStatus>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
