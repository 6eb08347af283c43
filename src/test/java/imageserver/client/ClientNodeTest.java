/*
 * Starts the web application, imports study B into the archive, and launches two client nodes as
 * separate SimulateClient processes. Each node's config files are rewritten from config/client
 * with its own ports and temp folder. A BaseClient sends requests through the gateway. Study A is
 * loaded into node t4c1 through its console, and setUp polls until a gateway find on t4c1 returns
 * it, so every test can rely on it. Tests cover finds, moves and find-moves, raw socket commands
 * to the nodes, and sample command-line programs. tearDown quits the nodes and removes studies,
 * patient rows and files.
 */
package imageserver.client;

import static org.junit.Assert.*;

import imageserver.WebApp;
import imageserver.archive.ArchiveFiles;
import imageserver.client.messaging.GatewayMessaging;
import imageserver.model.ImageCollection;
import imageserver.model.ImageInstance;
import imageserver.model.ImageServerDataServiceDescription;
import imageserver.model.ImageServerEchoDescription;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerFindMoveDescription;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.model.Study;

import java.io.*;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two client nodes (ports 8151 and 8153, their HSQLDB servers on 8152 and 8154) beside the real web
 * application, configured from the files in config/client with ports and paths of their own.
 * Study A starts on node t4c1, study B in the archive, where a collection holds its two images.
 */
public class ClientNodeTest {

	/**
	 * Per-run temp folder holding the DICOM trees and each node's rewritten config.
	 */
	static Path tmp;
	/**
	 * Suffix that keeps UIDs and patient IDs distinct across runs.
	 */
	static String run = Long.toString(System.currentTimeMillis() % 10000000);
	static String uidA = "1.2.826.0.1.3680043.2.9999.41." + run, uidB = "1.2.826.0.1.3680043.2.9999.42." + run;
	static String pidA = "I4A" + run, pidB = "I4B" + run;
	/**
	 * Only the two long-lived consoles from setUp, quit in tearDown. Tests that start their own
	 * consoles end them themselves.
	 */
	static List<Console> nodes = new ArrayList<Console>();
	static BaseClient client;

	/** A SimulateClient in a JVM of its own (the test JVM's JDBC drivers already hold Debian's HSQLDB 2.x). */
	static class Console {
		Process p;
		/**
		 * A StringBuffer because the reader thread appends while the test thread searches it.
		 */
		StringBuffer out = new StringBuffer();
		Thread reader;

		Console(String name, int port) throws Exception {
			// The child runs on the test's classpath. stderr merges into stdout so that one reader
			// captures everything.
			p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "imageserver.client.SimulateClient",
					clientConfig(name, port), nodeConfig(name, port).toString()).redirectErrorStream(true).start();
			(reader = new Thread(() -> {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
					for (String l; (l = r.readLine()) != null;)
						out.append(l).append('\n');
				} catch (IOException e) {
				}
			})).start();
			// Waits up to 120 × 0.5 s = 60 s for the console prompt, which shows the node is up
			// and reading commands.
			for (int i = 0; i < 120 && out.indexOf("Enter request type") < 0; i++)
				Thread.sleep(500);
			assertTrue(out.toString(), out.indexOf("Enter request type") >= 0);
		}

		void send(String lines) throws IOException {
			// Flushed at once, since a command left in the stream's buffer may never reach the
			// child's line reader.
			p.getOutputStream().write((lines + "\n").getBytes());
			p.getOutputStream().flush();
		}

		void quit() throws Exception {
			send("quit");
			// The process is destroyed only if quit does not end it within 60 s. The reader is
			// joined so that out holds everything printed.
			if (!p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS))
				p.destroy();
			reader.join(5000);
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		WebApp.start();
		tmp = Files.createTempDirectory("clientnode");
		dicom("a", pidA, uidA);
		dicom("b", pidB, uidB);
		ArchiveFiles.write(tmp.resolve("b/set-collection.xml").toFile(), "<imageCollection name=\"I4C" + run + "\"><instance sopIUID=\""
				+ uidB + ".1.1\"/><instance sopIUID=\"" + uidB + ".1.2\"/></imageCollection>");
		// The archive's reply must be exactly Complete once whitespace is trimmed.
		assertEquals("Complete", WebApp.archive("<update path=\"" + tmp.resolve("b") + "\"/>").trim());
		nodes.add(new Console("t4c1", 8151));
		nodes.add(new Console("t4c2", 8153));
		client = new BaseClient(clientConfig("t4c0", 8159));
		// Removed from the gateway right away, since the tests use this client only to send
		// requests.
		client.removeClientNode(new ImageServerNodeDescription("t4c0"));
		// The console's update command takes the next line as the folder, so t4c1 imports study A.
		nodes.get(0).send("update\n" + tmp.resolve("a"));
		// Polls up to 60 × 0.5 s until t4c1 answers a find for patient A, since the import runs in
		// the child process.
		for (int i = 0; i < 60 && client.sendFindRequest(find("t4c1", pidA)).isEmpty(); i++)
			Thread.sleep(500);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		for (String uid : new String[] { uidA, uidB })
			WebApp.archive("<delete studyUID=\"" + uid + "\"/>");
		for (Console c : nodes)
			c.quit();
		ArchiveFiles.deletePatients(pidA, pidB);
		ArchiveFiles.delete(tmp.toFile());
		ArchiveFiles.delete(new File("data/archive", pidA)); // the archive's receiver stores moved studies there
	}

	/** One study of two instances. */
	static void dicom(String dir, String pid, String uid) throws Exception {
		// Two instances, numbered 1 and 2, in series uid + ".1". The name and birth date tags fill
		// the patient record that clientApiThroughTheGateway checks.
		for (int i = 1; i <= 2; i++)
			ArchiveFiles.dicom(tmp.resolve(dir + "/" + i + ".dcm").toFile(), pid, uid, uid + ".1", uid + ".1." + i, "20250115", "OT",
					"(0010,0010) PN [Test^Four]", "(0010,0030) DA [19700101]", "(0020,0013) IS [" + i + "]");
	}

	/** The shipped client-node files of client 1, with this node's ports and paths. */
	static Path nodeConfig(String name, int port) throws IOException {
		Path dir = Files.createDirectories(tmp.resolve(name));
		// Each shipped file is copied with its port strings and data path swapped. The HSQLDB
		// server moves to port + 1, e.g. 8152 for node 8151, and data/client1 becomes this node's
		// folder.
		Files.writeString(dir.resolve("hsqldb.properties"), Files.readString(Path.of("config/client/hsqldb1.properties"))
				.replace("8142", "" + (port + 1)).replace("data/client1", dir.toString()));
		Files.writeString(dir.resolve("hibernate.xml"), Files.readString(Path.of("config/client/hibernate1.xml")).replace("8142", "" + (port + 1)));
		Path props = dir.resolve("node.xml");
		// node.xml is repointed at the rewritten hibernate and hsqldb files, so no node reads the
		// shipped files directly.
		Files.writeString(props, Files.readString(Path.of("config/client/node1.xml")).replace("8141", "" + port)
				.replace("config/client/hibernate1.xml", dir + "/hibernate.xml").replace("config/client/hsqldb1", dir + "/hsqldb")
				.replace("data/client1", dir.toString()));
		return props;
	}

	static String clientConfig(String name, int port) throws IOException {
		Path cfg = Files.createDirectories(tmp.resolve(name)).resolve("client.xml");
		// The client name and port are swapped in, so several clients run from one template.
		Files.writeString(cfg, Files.readString(Path.of("config/client/client1.xml")).replace("client1", name).replace("8141", "" + port));
		return cfg.toString();
	}

	static ImageServerFindDescription find(String node, String pid) {
		ImageServerFindDescription find = new ImageServerFindDescription(pid);
		find.setNodeDescription(new ImageServerNodeDescription(node));
		return find;
	}

	static String gatewayMove(String from, String to, String uid) throws Exception {
		// Moves one image key through the gateway and returns the audit record for the reply's
		// ticket.
		return WebApp.audit(WebApp.ticket(WebApp.gateway("xmlRequest", "<move fromPACSNode=\"" + from + "\"><targetNode toPACSNode=\"" + to
				+ "\"/><image key=\"" + uid + "\"/></move>")));
	}

	/** A TEXT command straight to a client node, read until the given end (20 s at most). */
	static String node(int port, String command, String end) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(20000);
			// The TEXT header precedes the command on the same stream.
			s.getOutputStream().write(("<header datatype=\"TEXT\"></header>" + command).getBytes());
			StringBuilder sb = new StringBuilder();
			byte[] b = new byte[8192];
			// Reads until the end marker appears or the stream ends. The 20 s timeout throws if
			// neither happens.
			for (int n; sb.indexOf(end) < 0 && (n = s.getInputStream().read(b)) > 0;)
				sb.append(new String(b, 0, n));
			return sb.toString();
		}
	}

	@Test
	public void findRequestEscapesItsValues() throws Exception {
		// Values with &, quotes and angle brackets must come back unchanged from an XML parse of
		// the request.
		String xml = new FindRequest(null, null, null, "t4c1", "A&B \"<C>\"").toXML();
		assertEquals("A&B \"<C>\"", DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new org.xml.sax.InputSource(new StringReader(xml))).getDocumentElement().getAttribute("patientID"));
	}

	@Test
	public void baseClientMainRegistersWithTheGateway() throws Exception {
		// main registers a client named t4main from its config. The shared client removes it
		// again, and the gateway's list must drop it.
		BaseClient.main(new String[] { clientConfig("t4main", 8159) });
		assertTrue(WebApp.gateway("config", "all").contains("t4main"));
		client.removeClientNode(new ImageServerNodeDescription("t4main"));
		assertFalse(WebApp.gateway("config", "all").contains("t4main"));
	}

	@Test
	public void clientApiThroughTheGateway() throws Exception {
		assertTrue(client.sendEchoRequest(new ImageServerEchoDescription("t4c2")).contains("success"));
		List<Study> plain = client.sendFindRequest(find("t4c1", pidA));
		assertEquals(uidA, plain.get(0).getStudyUID());
		assertNotNull(plain.get(0).getPatient().getBirthdate());
		// The same find run on a MessageThread against the gateway URL, polled every 100 ms until
		// complete.
		MessageThread thread = new MessageThread(new GatewayMessaging(WebApp.BASE + "gateway/query"), "xmlRequest", find("t4c1", pidA).toXML());
		thread.start();
		while (!thread.isComplete())
			Thread.sleep(100);
		assertEquals(uidA, thread.getStudyLookup().get(0).getStudyUID());
		ImageServerFindDescription gz = find("t4c1", pidA);
		gz.setCompression(ImageServerFindDescription.Compression.GZIP);
		assertEquals(uidA, client.sendFindRequest(gz).get(0).getStudyUID());
		// An empty patient ID with COLLECTION scope and the collection name as the requested UID
		// returns the collection imported in setUp.
		ImageServerFindDescription coll = find("archive", "");
		coll.setResultScope(ImageServerFindDescription.Scope.COLLECTION.toString());
		coll.addRequestedUID("I4C" + run, ImageServerFindDescription.Scope.COLLECTION);
		List<String> images = new ArrayList<String>();
		for (ImageCollection c : client.sendFindCollectionRequest(coll))
			for (ImageInstance i : c.getImages())
				images.add(i.getSopIUID());
		// Both instances of study B, in collection order.
		assertEquals("[" + uidB + ".1.1, " + uidB + ".1.2]", images.toString());

		// client node to client node; the polling thread fills the overall status
		ImageServerMoveDescription move = new ImageServerMoveDescription("t4c1");
		move.addTargetNode("t4c2");
		move.addTargetImage(uidA);
		Ticket ticket = client.sendMoveRequest(move);
		// Waits up to 60 × 0.5 s for the polling thread to mark the move done.
		MoveStatus polled = client.sendStatusUpdateThread(ticket, 500);
		for (int i = 0; i < 60 && !polled.isDone(); i++)
			Thread.sleep(500);
		assertEquals("SUC", polled.getOverallStatus());
		assertEquals("SUC", client.getStatusUpdate(ticket).getImageStatuses().get(0).getStatus());
		assertEquals(uidA, client.sendFindRequest(find("t4c2", pidA)).get(0).getStudyUID());

		// find-then-move from the archive: the zipped study reaches the node's archive
		ImageServerFindMoveDescription fm = new ImageServerFindMoveDescription(pidB);
		fm.setFromNode("archive");
		fm.addTargetNode("t4c1");
		ticket = client.sendFindMoveRequest(fm);
		// The audit of the find-move ticket must report success before t4c1 is asked for study B.
		assertTrue(WebApp.audit(ticket.getTicketNumber()).contains("status=\"SUC\""));
		assertEquals(uidB, client.sendFindRequest(find("t4c1", pidB)).get(0).getStudyUID());

		List<String> names = new ArrayList<String>();
		for (ImageServerNodeDescription n : client.retrieveAvailableNodes())
			names.add(n.getName());
		assertTrue(names.toString(), names.contains("t4c1") && names.contains("t4c2") && names.contains("archive"));
		List<String> services = new ArrayList<String>();
		for (ImageServerDataServiceDescription s : client.retrieveAvailableServices())
			services.add(s.getName());
		assertTrue(services.toString(), services.contains("dataserver.essex"));
	}

	@Test
	public void socketBackEndIntoTheArchiveAndErrors() throws Exception {
		assertTrue(WebApp.gateway("xmlRequest", "<echo nodeName=\"t4c1\"/>").contains("alive"));
		// a key the source node does not hold fails, and the router's move ends
		assertTrue(gatewayMove("t4c1", "t4c2", "1.2.3.4.404").contains("status=\"ERR\""));
		// client node into the archive node, confirmed by CMoveTarget (it polls the archive 20 s apart)
		String ticket = WebApp.ticket(WebApp.gateway("xmlRequest", "<move fromPACSNode=\"t4c1\"><targetNode toPACSNode=\"archive\"/><image key=\"" + uidA + "\"/></move>"));
		String audit = WebApp.audit(ticket);
		assertTrue(audit, audit.contains("ticket=\"" + ticket + "\" status=\"SUC\""));
		// The archive now holds study A, received from t4c1.
		assertTrue(WebApp.gateway("xmlRequest", "<find node=\"archive\" patientID=\"" + pidA + "\"/>").contains(uidA));
	}

	@Test
	public void clientNodeAnswersWhatItCannotDo() throws Exception {
		// An open connection that stops mid-header must not block another request to the same
		// node.
		try (Socket paused = new Socket("127.0.0.1", 8151)) {
			paused.getOutputStream().write("<header datatype".getBytes());
			Thread.sleep(500);
			// while that client pauses in its header, a find that does not decode still gets its (empty) answer
			assertEquals("<socket_find_results></socket_find_results>", node(8151, "<find patientID=\"5%\"/>", "</socket_find_results>"));
		}
		// A malformed key makes the move report ERR.
		assertTrue(node(8151, "<move fromPACSNode=\"t4c1\"><targetNode address=\"127.0.0.1\" port=\"8153\" toPACSNode=\"t4c2\"/><image key=\"1.2.%zz\"/></move>",
				"</socket_move_result>").contains("result=\"ERR\""));
		// so is a move to a target that does not listen
		assertTrue(node(8151, "<move fromPACSNode=\"t4c1\"><targetNode address=\"127.0.0.1\" port=\"8163\" toPACSNode=\"t4none\"/><image key=\"" + uidA
				+ "\"/></move>", "</socket_move_result>").contains("result=\"ERR\""));
		// an image the node lacks, then one it holds: the move fails, and the held one still reaches the target
		assertTrue(node(8151, "<move fromPACSNode=\"t4c1\"><targetNode address=\"127.0.0.1\" port=\"8153\" toPACSNode=\"t4c2\"/><image key=\"1.2.3.4.404\"/><image key=\""
				+ uidA + "\"/></move>", "</socket_move_result>").contains("result=\"ERR\""));
		// Polls t4c2 up to 40 × 0.5 s for study A before the final check.
		for (int i = 0; i < 40 && !node(8153, "<find patientID=\"" + pidA + "\"/>", "</socket_find_results>").contains(uidA); i++)
			Thread.sleep(500);
		assertTrue(node(8153, "<find patientID=\"" + pidA + "\"/>", "</socket_find_results>").contains(uidA));
		// a zip whose files sit in one folder is stored, and success is only said once it is
		String pidC = "I4C" + run, uidC = "1.2.826.0.1.3680043.2.9999.43." + run;
		File dcm = ArchiveFiles.dicom(tmp.resolve("c.dcm").toFile(), pidC, uidC, uidC + ".1", uidC + ".1.1", "20250115", "OT");
		try (Socket s = new Socket("127.0.0.1", 8151)) {
			s.setSoTimeout(20000);
			// The IMAGE header gives the study, key and file length, and the zip follows on the
			// same socket. shutdownOutput marks the end so that the node can finish storing and
			// reply.
			s.getOutputStream().write(("<header datatype=\"IMAGE\" studyUID=\"" + uidC + "\" imageKey=\"" + uidC + "\" fileLength=\"" + dcm.length()
					+ "\"></header>").getBytes());
			ZipOutputStream zip = new ZipOutputStream(s.getOutputStream());
			zip.putNextEntry(new ZipEntry(pidC + "/1.dcm"));
			zip.write(Files.readAllBytes(dcm.toPath()));
			zip.finish();
			s.shutdownOutput();
			assertTrue(new String(s.getInputStream().readAllBytes()).contains("result=\"SUC\""));
		}
		// The stored study must then be findable on t4c1.
		assertTrue(node(8151, "<find patientID=\"" + pidC + "\"/>", "</socket_find_results>").contains(uidC));
	}

	@Test
	public void findMoveClientMovesTheFirstStudyAndExits() throws Exception {
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "imageserver.client.samples.FindMoveClient",
				clientConfig("t4c2", 8153), "", "", pidB, "archive", "t4c2").redirectErrorStream(true).start();
		// Output is read fully before waitFor, so the child never blocks on a full pipe. Both runs
		// must exit 0.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		assertTrue(out, out.contains("Done: ") && out.contains(uidB + " SUC"));
		p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "imageserver.client.samples.FindMoveClient",
				clientConfig("t4c2", 8153), "", "", "I4none" + run, "archive", "t4c2").redirectErrorStream(true).start();
		out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		// A patient with no studies prints a message instead of moving anything.
		assertTrue(out, out.contains("No studies found."));
	}

	@Test
	public void nioServerMainListens() throws Exception {
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "imageserver.client.node.NIOServer",
				"-p8157", "-h127.0.0.1", "-b" + tmp.resolve("nio")).redirectErrorStream(true).start();
		try {
			boolean up = false;
			for (int i = 0; i < 40 && !up; i++) {
				try (Socket s = new Socket("127.0.0.1", 8157)) {
					up = true;
				} catch (IOException e) {
					Thread.sleep(250);
				}
			}
			assertTrue(up);
		} finally {
			p.destroy();
			p.waitFor();
		}
	}

	@Test
	public void simulateClientEndsAtTheEndOfItsInput() throws Exception {
		Console sim = new Console("t4c5", 8161);
		// Closing stdin gives the console end of input. It must exit within 60 s and print its
		// removal message.
		sim.p.getOutputStream().close();
		boolean ended = sim.p.waitFor(60, TimeUnit.SECONDS);
		if (!ended)
			sim.p.destroyForcibly().waitFor();
		sim.reader.join(5000);
		assertTrue(sim.out.toString(), ended);
		assertTrue(sim.out.toString(), sim.out.toString().contains("You've been removed from the PACS network"));
	}

	@Test
	public void simulateClientConsole() throws Exception {
		Console sim = new Console("t4c3", 8155);
		// Each entry is a command followed by the lines its prompts read, including blank answers.
		String[] script = { "update\n" + tmp.resolve("a"), "find\nLOCAL\n\n\n\n\n\n", "fnd", "?fnd", "echo\nt4c1", "find\nt4c1\n\n\n\n\n" + pidA + "\n",
				"move\nt4c1\nt4c3\n\n0\nSTUDY\n9\nSTUDY\n\n", "findmove\narchive\n\n\n\n\n" + pidB + "\nt4c3\n", "status", "nodes",
				"current", "all", "clear", "current" };
		for (String cmd : script) {
			sim.send(cmd);
			// Moves and find-moves get 4 s before the next command and the others 1.5 s, since the
			// output is only checked after quit.
			Thread.sleep(cmd.startsWith("move") || cmd.startsWith("findmove") ? 4000 : 1500);
		}
		sim.quit();
		assertEquals(0, sim.p.exitValue());
		String text = sim.out.toString();
		// The local find lists study A as entry 0 after the console's own update imported it.
		assertTrue(text, text.contains("0: Study[key=" + uidA));
		// a word that names no command is passed over; only a line that fails the pattern is unknown
		assertTrue(text, !text.contains("Unknown command: fnd") && text.contains("Unknown command: ?fnd"));
		assertTrue(text.contains("Echo result: success    Message: alive"));
		assertTrue(text.contains("t4c1 -> t4c3 (t4c3) " + uidA + " SUC"));
		assertTrue(text.contains("archive -> t4c3 (t4c3) " + uidB));
		assertTrue(text.contains("%100.0"));
		assertTrue(text.contains("N: t4c3"));
		assertTrue(text.contains("studyInstanceUID=\"" + uidA + "\""));
		assertTrue(text.contains("Clearing studies and status\n") && text.contains("No studies found."));
		assertTrue(text.contains("You've been removed from the PACS network"));
	}
}
