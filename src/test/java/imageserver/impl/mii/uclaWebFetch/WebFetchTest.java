/*
 * Tests echo, find and move through the webfetch node. A WebFetchService on port 8191 serves a
 * data file, the web app is started, and the webfetch node from config/imageGatewayConfig.xml is
 * registered again. Requests go through WebApp.gateway, and moves are checked through
 * WebApp.ticket and WebApp.audit. CEcho, CFind and CMove are also called directly, against an
 * unused port and against a throwaway HttpServer with hand-written replies. Requests leave rows in
 * a local PostgreSQL database: start records the highest masterrequest id, and stop deletes the
 * webfetch rows above it.
 */
package imageserver.impl.mii.uclaWebFetch;

import static imageserver.WebApp.gateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import imageserver.WebApp;
import imageserver.model.ImageServerEchoDescription;
import imageserver.model.ImageServerFindDescription;
import imageserver.impl.utilities.HttpXMLMultiThreadedClientWrapper;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import webfetch.WebFetchService;

/** Echo, find and move through the web-fetch node of the shipped gateway config, served by the stand-in service. */
public class WebFetchTest {

	/**
	 * Setup and teardown both need this PostgreSQL database running locally, reached as user
	 * postgres.
	 */
	private static final String DB = "jdbc:postgresql://127.0.0.1:5432/is_db";
	/**
	 * Every study UID in the data file that the tests use is this prefix plus one digit, from 1 to
	 * 3.
	 */
	private static final String STUDY = "1.2.826.0.1.3680043.9.7801.";
	private static WebFetchService service;
	/**
	 * COALESCE turns an empty table into 0, so every row made by these tests has a larger id and
	 * is cleaned up in stop.
	 */
	private static int lastRequest;

	@BeforeClass
	public static void start() throws Exception {
		try (Connection c = DriverManager.getConnection(DB, "postgres", ""); ResultSet rs = c.createStatement()
				.executeQuery("SELECT COALESCE(MAX(id), 0) FROM masterrequest")) {
			rs.next();
			lastRequest = rs.getInt(1);
		}
		startService();
		WebApp.start();
		// the gateway drops nodes that failed its periodic echo while no service ran: register it again
		String config = new String(Files.readAllBytes(Paths.get("config/imageGatewayConfig.xml")), "UTF-8");
		// This takes the text from the webfetch addPACSNode opening tag up to its closing tag,
		// adds the closing tag back, and wraps it all in a cluster named local. If the node is
		// missing from the config, indexOf gives -1 and substring throws, so setup fails.
		int node = config.indexOf("<addPACSNode name=\"webfetch\"");
		gateway("node", "<cluster name=\"local\">" + config.substring(node, config.indexOf("</addPACSNode>", node)) + "</addPACSNode></cluster>");
	}

	@AfterClass
	public static void stop() throws Exception {
		service.close();
		try (Connection c = DriverManager.getConnection(DB, "postgres", "")) {
			// The child tables are cleaned first. Their rid subquery reads masterrequest, so
			// deleting masterrequest first would leave those child rows with nothing to match.
			String mine = " IN (SELECT id FROM masterrequest WHERE fromnode = 'webfetch' AND id > ?)";
			for (String sql : new String[] { "DELETE FROM movecmds WHERE rid", "DELETE FROM findcmds WHERE rid",
					"DELETE FROM tasks WHERE rid", "DELETE FROM masterrequest WHERE id" })
				try (PreparedStatement ps = c.prepareStatement(sql + mine)) {
					ps.setInt(1, lastRequest);
					ps.executeUpdate();
				}
		}
	}

	private static void startService() throws Exception {
		// A new service is made each time on port 8191 and run on its own thread. This serves both
		// initial setup and the restart after the echo test closes the old service.
		service = new WebFetchService(8191, "stubs/webfetch-data.txt");
		new Thread(service).start();
	}

	@Test
	public void echoSucceedsWhileTheServiceAnswersAndFailsWhenItIsDown() throws Exception {
		String reply = gateway("xmlRequest", "<echo nodeName=\"webfetch\"/>");
		// The echo response carries the service's ping reply form-encoded, so pingResponse
		// status="OK" shows up as pingResponse+status%3D%22OK%22.
		assertTrue(reply, reply.contains("status=\"success\"") && reply.contains("pingResponse+status%3D%22OK%22"));
		service.close();
		try {
			reply = gateway("xmlRequest", "<echo nodeName=\"webfetch\"/>");
			assertTrue(reply, reply.contains("<echoResponse node=\"webfetch\" status=\"failed\"/>"));
		} finally {
			// The service is restarted in finally so later tests have it even if the assertion
			// above fails.
			startService();
		}
	}

	/**
	 * The attributes are inserted into the find element and the body becomes its children. The
	 * scope is always study.
	 */
	private static String find(String attributes, String body) throws Exception {
		return gateway("xmlRequest", "<find node=\"webfetch\" scope=\"study\" " + attributes + ">" + body + "</find>");
	}

	/**
	 * This collects the last digit of each matching study UID. The TreeSet sorts and drops
	 * duplicates, so a reply listing studies 2, 1, 2 gives "12". UIDs with a longer suffix do not
	 * match.
	 */
	private static String studies(String reply) {
		Set<String> found = new TreeSet<String>();
		Matcher m = Pattern.compile("studyInstanceUID=\"" + Pattern.quote(STUDY) + "(\\d)\"").matcher(reply);
		while (m.find())
			found.add(m.group(1));
		return String.join("", found);
	}

	@Test
	public void findListsThePatientsStudiesByDateRangeModalityAndUID() throws Exception {
		String all = find("patientID=\"WF1001\"", "");
		assertTrue(all, all.contains("patientID=\"WF1001\"") && all.contains("pacs=\"GEPACS\"") && all.contains("modality=\"MR\""));
		// With no filter all three studies come back. The 2024 range keeps only study 2, modality
		// CR keeps only study 3, and an image key limits the result to study 1.
		assertEquals("123", studies(all));
		assertEquals("2", studies(find("patientID=\"WF1001\" startDate=\"01/01/2024\" endDate=\"12/31/2024\"", "")));
		assertEquals("3", studies(find("patientID=\"WF1001\" modality=\"CR\"", "")));
		assertEquals("1", studies(find("patientID=\"WF1001\"", "<image key=\"" + STUDY + "1\" scope=\"study\"/>")));
		assertTrue(find("patientID=\"NOBODY\"", "").contains("<patient mrn=\"NOBODY\"><no_results/></patient>"));
	}

	private static String move(String uid) throws Exception {
		// The reply is turned into a ticket, which WebApp.audit takes later to read how the move
		// ended.
		return WebApp.ticket(gateway("xmlRequest", "<move fromPACSNode=\"webfetch\"><targetNode toPACSNode=\"wfdest\"/><image key=\""
				+ uid + "\" scope=\"STUDY\"/><param name=\"PACS\" value=\"GEPACS\"/></move>"));
	}

	@Test
	public void moveFetchesAHeldStudyRetryingWhileTheServiceIsBusyAndFailsAnUnknownOne() throws Exception {
		// the service's one fetch slot is taken, so the move's first answer is a retryable refusal
		HttpXMLMultiThreadedClientWrapper busy = new HttpXMLMultiThreadedClientWrapper("http://127.0.0.1:8191/webfetch",
				"<xml><fetchStudy><uid value='" + STUDY + "1'/><PACS name='GEPACS'/><dicomNode AET='OTHER'/></fetchStudy></xml>", 5000);
		// A PENDING answer confirms that this direct fetch, made for another AET, now holds the
		// fetch slot.
		assertTrue(busy.receiveAsString(1).contains("PENDING"));
		String held = move(STUDY + "2");
		String unknown = move("9.9.9");

		String audit = WebApp.audit(held);
		// The held study must succeed on try 2 to 9, which proves at least one retry after the
		// busy refusal. (?s) lets .* cross line breaks in the audit text.
		assertTrue(audit, audit.contains("status=\"SUC\"") && audit.matches("(?s).*tryNumber=\"[2-9]\".*"));
		audit = WebApp.audit(unknown);
		assertTrue(audit, audit.contains("status=\"ERR\"") && audit.contains("errMessage=\"Image key not found: 9.9.9\""));
	}

	@Test
	public void moveIsAnErrorWhenTheServiceCannotBeReached() {
		ImageServerMoveDescription ismd = new ImageServerMoveDescription("webfetch");
		ismd.addTargetImage(STUDY + "2", "STUDY");
		ismd.addParameter("PACS", "GEPACS");
		// Nothing in this test listens on port 8199. The move must therefore end in ERR, yet leave
		// the error message null.
		ImageServerNodeDescription from = new ImageServerNodeDescription("wf", "wf", "127.0.0.1", 8199, "", "", "http://127.0.0.1:8199/webfetch");
		ImageServerNodeDescription to = new ImageServerNodeDescription("wfdest", "wfdest", "127.0.0.1", 8192, "WFDEST", "", "");
		CMove move = new CMove();
		assertEquals("ERR", move.move(ismd, from, to));
		assertNull(move.getErrorMessage());
	}

	/**
	 * Replies the stand-in does not give: a ping reply with a non-ASCII name, a truncated patient query,
	 * a fetch without a rid (uid N) and a fetch whose status ends in ERR (uid B; uid A ends in SUC).
	 */
	@Test
	public void echoFindAndMoveTakeWholeRepliesAndKeepFailures() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through
		// getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			// v is the text between the first pair of single quotes in the request; for example
			// "<uid value='B'/>" gives B. A fetch is answered PENDING with rid v, except for N,
			// which gets no rid. Any other request is treated as a status query: B answers ERR
			// with "Destination full", and anything else answers SUC.
			String rq = new String(x.getRequestBody().readAllBytes(), "UTF-8"), v = rq.replaceAll("(?s)[^']*'([^']*)'.*", "$1");
			String reply = rq.contains("<ping/>") ? "<pingResponse status=\"OK\" name=\"M\u00fcller\"/>" : rq.contains("queryPatient") ? "<cfind><result"
					: rq.contains("fetchStudy") ? "<fetchStatus status=\"PENDING\"/>" + (v.equals("N") ? "" : "<rid value=\"" + v + "\"/>")
					: v.equals("B") ? "<fetchStatus status=\"ERR\"><message>Destination full</message></fetchStatus>" : "<fetchStatus status=\"SUC\"/>";
			byte[] body = ("<xml>" + reply + "</xml>").getBytes("UTF-8");
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		ImageServerNodeDescription from = new ImageServerNodeDescription("wf", "wf", "127.0.0.1", server.getAddress().getPort(), "", "",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/webfetch");
		try {
			File config = File.createTempFile("cecho", ".xml");
			// The template is XML-escaped inside the config, so queryTemplate holds the text
			// <xml><ping/></xml>.
			Files.write(config.toPath(), "<config><queryTemplate>&lt;xml&gt;&lt;ping/&gt;&lt;/xml&gt;</queryTemplate></config>".getBytes());
			CEcho echo = new CEcho();
			echo.initialize(config.getPath());
			config.delete();
			ImageServerEchoDescription ised = new ImageServerEchoDescription("wf");
			ised.setNodeDescription(from);
			assertTrue(echo.echo(ised));
			// The reply is URL-encoded as UTF-8 in the echo message, so ü appears as %C3%BC.
			assertTrue(echo.getEchoMessage(), echo.getEchoMessage().contains("M%C3%BCller"));

			try {
				// The reply "<cfind><result" is cut off partway, and find must throw a
				// RuntimeException on it rather than return a partial result.
				new CFind().find(new ByteArrayOutputStream(), new ImageServerFindDescription("WF1001"), from);
				fail("no exception");
			} catch (RuntimeException expected) {
			}

			ImageServerNodeDescription to = new ImageServerNodeDescription("wfdest", "wfdest", "127.0.0.1", 8192, "WFDEST", "", "");
			CMove move = new CMove();
			ImageServerMoveDescription ismd = new ImageServerMoveDescription("wf");
			ismd.addParameter("PACS", "GEPACS");
			ismd.addTargetImage("B");
			ismd.addTargetImage("A");
			// B fails and A, sent after it, succeeds. The move as a whole must still be ERR and
			// keep B's message.
			assertEquals("ERR", move.move(ismd, from, to));
			assertEquals("Destination full", move.getErrorMessage());
			ismd = new ImageServerMoveDescription("wf");
			ismd.addParameter("PACS", "GEPACS");
			ismd.addTargetImage("A");
			ismd.addTargetImage("N");
			// The same CMove is reused here. A fetch that returns no rid (N) must fail the move
			// even though A succeeds.
			assertEquals("ERR", move.move(ismd, from, to));
		} finally {
			// The throwaway server is stopped in finally so that a failed assertion does not leave
			// its port open.
			server.stop(0);
		}
	}
}
