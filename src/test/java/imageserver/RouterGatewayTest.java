/*
 * Runs the real web application (started once through WebApp.start) and drives it over HTTP the
 * way clients do. Most tests send gateway requests (config listings, node registrations, echo,
 * move and find) and check the XML replies, the audits polled by ticket, and the files the moves
 * write. A few tests build parts directly: a second Jetty server hosting the router servlet, a
 * NodeQueue, a serialized node description, and the load and node checks run against the shared
 * GATEWAY_CONFIG tables. Nodes a test registers are removed again so that the "available" listing
 * other tests read is not polluted.
 */
package imageserver;

import static imageserver.WebApp.gateway;
import static imageserver.WebApp.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import imageserver.archive.ArchiveFiles;
import imageserver.gateway.ImageServerGateway;
import imageserver.gateway.ImageServerGatewayServlet;
import imageserver.gateway.ImageServerLoadCheck;
import imageserver.gateway.ImageServerNodesCheck;
import imageserver.gateway.ImageServerRouterMessaging;
import imageserver.model.ImageServerNodeDescription;
import imageserver.model.ImageServerRouterDescription;
import imageserver.router.ImageServerRouterServlet;
import imageserver.router.NodeQueue;
import imageserver.router.command.ImageServerRouterCompositeCommand;
import imageserver.util.HTTPImageServerMessaging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Gateway, router, tracker and file-system nodes in the real web application. */
public class RouterGatewayTest {

	/**
	 * Source root for the move tests: a key "rgtest/..." sent from fsnode1 is expected to name
	 * files under this directory.
	 */
	private static final File SRC = new File("data/fsnode1/rgtest");
	/**
	 * Where a move to fsnode2 with targetPath "rgtest" is expected to write its files.
	 */
	private static final File DEST = new File("data/fsnode2/rgtest");

	/**
	 * WebApp.start returns at once if the server is already running, so every test class in the
	 * run shares one server on port 8080.
	 */
	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@AfterClass
	public static void clean() throws Exception {
		// Also removes PATRG, the patient directory that the header-layout move creates directly
		// under fsnode2's root.
		for (File d : new File[] { SRC, DEST, new File("data/fsnode2/PATRG") })
			ArchiveFiles.delete(d);
	}

	/**
	 * Node registrations reach the router later, so this polls echo up to 40 times, 100 ms apart
	 * (about 4 s). It returns the last reply even if it never matched, so the caller's assertion
	 * shows what came back.
	 */
	private static String awaitEcho(String name, String expected) throws Exception {
		String reply = "";
		for (int i = 0; i < 40 && !reply.contains(expected); i++) {
			reply = gateway("xmlRequest", "<echo nodeName=\"" + name + "\"/>");
			Thread.sleep(100);
		}
		return reply;
	}

	@Test
	public void startRegistersRouterWithItsConfiguration() throws Exception {
		String config = gateway("config", "all");
		assertTrue(config, config.contains("<router") && config.contains("functionGroup") && config.contains("fsnode1"));
		// The router is expected to report load 0 against a capacity of 15; the periodic-check
		// test restores this same capacity.
		assertTrue(WebApp.get("router/imageRouter", "currentLoad", "1").contains("<load currentLoad=\"0\" maxCapacity=\"15\"/>"));
	}

	@Test
	public void aSecondRouterServletSharesTheRouter() throws Exception {
		// Port 0 lets the OS choose a free port, which is read back from the connector to build
		// the URL.
		Server second = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.addServlet(ImageServerRouterServlet.class, "/imageRouter");
		second.setHandler(ctx);
		second.start();
		try {
			// Only the presence of a load element is asserted, not its numbers.
			URL url = new URL("http://127.0.0.1:" + ((ServerConnector) second.getConnectors()[0]).getLocalPort() + "/imageRouter?currentLoad=1");
			assertTrue(new String(url.openStream().readAllBytes(), "UTF-8").contains("<load currentLoad="));
		} finally {
			// Stopped in finally so that a failed assertion does not leave the extra server
			// listening.
			second.stop();
		}
	}

	@Test
	public void noRetryPatternTakesTheDefaultAndAFinishedCompositeKeepsItsSourceNode() {
		NodeQueue queue = new NodeQueue("rgqueue", 1);
		// A null pattern is expected to fall back to DEFAULT_PATTERN, which gives 5 tries.
		queue.setTimeoutPattern(null);
		assertEquals(NodeQueue.DEFAULT_PATTERN, queue.getTimeoutPattern());
		assertEquals(5, queue.getMaxTries());
		// The composite is built with no argument at all; a source node set afterwards must still
		// be read back.
		ImageServerRouterCompositeCommand done = new ImageServerRouterCompositeCommand(null);
		done.setSourceNode("fsnode1");
		assertEquals("fsnode1", done.getSourceNode());
	}

	@Test
	public void echoAnswersByTheNodesDirectory() throws Exception {
		assertTrue(gateway("xmlRequest", "<echo nodeName=\"fsnode1\"/>").contains("status=\"success\""));
		// Registers a node whose directory does not exist, so its echo should fail with "Path not
		// found" rather than succeed.
		gateway("node", node("rgmissing", 8080, "", "", "data/no-such-dir", "filesystem", "echo"));
		// Waits for any status attribute because the new node is unknown to the router until its
		// registration arrives.
		String reply = awaitEcho("rgmissing", "status=");
		assertTrue(reply, reply.contains("status=\"failed\"") && reply.contains("Path not found"));
		gateway("node", "<removePACSNode name=\"rgmissing\"/>");
		assertFalse(gateway("config", "available").contains("rgmissing"));
		// After removal, echo is expected to end with "No node description"; polling covers the
		// delay before the router drops the node.
		assertTrue(awaitEcho("rgmissing", "No node description").contains("No node description"));
	}

	/** A node aware of another node in a cluster is still serializable. */
	@Test
	public void nodeWithAwarenessSerializes() throws Exception {
		ImageServerNodeDescription isnd = new ImageServerNodeDescription("rgaware", "127.0.0.1", 8080, "", "", "");
		isnd.setNodeAware("remote", "fsnode3");
		// writeObject throws if anything reachable from the description is not serializable, so
		// the test passes simply by not throwing.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(isnd);
	}

	/**
	 * A reply whose connection drops midway is a failed send, not a short answer; through an archive node's find it
	 * ends as an error, not as whole results.
	 */
	@Test
	public void replyCutOffMidwayIsUnsuccessful() throws Exception {
		String study = "<study id=\"rgcut1\"/>";
		// A fake HTTP server on a free port; try-with-resources closes it, which makes accept
		// throw and ends the thread's loop.
		try (ServerSocket server = new ServerSocket(0)) {
			new Thread(() -> {
				while (!server.isClosed())
					try (Socket s = server.accept()) {
						// Reads a single block of up to 8192 bytes of the request and does not
						// parse it.
						s.getInputStream().read(new byte[8192]);
						// Sends a chunked header and one chunk whose size is the hex length of the
						// study text (20 characters, so "14"), then closes without the terminating
						// zero-length chunk, so the body is cut off midway.
						s.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
								+ Integer.toHexString(study.length()) + "\r\n" + study + "\r\n").getBytes());
					} catch (Exception e) {
					}
			}).start();
			int port = server.getLocalPort();
			// The raw messaging call must report the cut-off reply as "Unsuccessful", not return
			// the partial body.
			assertEquals("Unsuccessful", new HTTPImageServerMessaging("127.0.0.1", port, "p", "x").sendMessage("m"));
			gateway("node", node("rgcut", port, "", "", "http://127.0.0.1:" + port + "/x", "archive", "find"));
			String reply = "";
			// Polls for up to about 4 s until the study id shows up in a find reply.
			for (int i = 0; i < 40 && !reply.contains("rgcut1"); i++) {
				reply = gateway("xmlRequest", "<find patientID=\"P\" node=\"rgcut\" scope=\"STUDY\" compression=\"NONE\" additionalData=\"false\"/>");
				Thread.sleep(100);
			}
			gateway("node", "<removePACSNode name=\"rgcut\"/>");
			// The study id may appear, but a closing results element would mean the partial body
			// was taken as complete results.
			assertTrue(reply, reply.contains("rgcut1") && !reply.contains("</results>"));
		}
	}

	@Test
	public void nodeRegistrationsReachTheConfiguration() throws Exception {
		gateway("node", "<functionGroup name=\"rgfg\"><function name=\"echo\" class=\"imageserver.impl.filesystem.CEcho\"/></functionGroup>");
		gateway("node", "<dataService name=\"rgds\" class=\"some.Service\"/>");
		gateway("node", "<pacsArchive name=\"rgarch\" nodeName=\"fsnode2\"/>");
		// The same archive is registered twice; the indexOf and lastIndexOf check below requires
		// it to be listed only once.
		gateway("node", "<pacsArchive name=\"rgarch\" nodeName=\"fsnode2\"/>");
		// The cluster attribute is stripped because the node is declared inside the cluster
		// element.
		gateway("node", "<cluster name=\"rgcluster\">" + node("rgnode", 8080, "", "", "data/fsnode1", "rgfg", "echo").replace(" cluster=\"local\"", "") + "</cluster>");
		String config = gateway("config", "all");
		assertTrue(config, config.contains("rgfg") && config.contains("rgds") && config.contains("rgarch") && config.contains("rgnode"));
		assertEquals(config, config.indexOf("name=\"rgarch\""), config.lastIndexOf("name=\"rgarch\""));
		assertTrue(gateway("config", "available").contains("<cluster name=\"rgcluster\">"));
		// Echo succeeds only if the router loaded the new function group's echo class for the
		// node.
		assertTrue(awaitEcho("rgnode", "success").contains("status=\"success\""));
		gateway("node", "<removePACSNode name=\"rgnode\"/>");
	}

	@Test
	public void moveCopiesFilesAndTheAuditEndsSuccessful() throws Exception {
		new File(SRC, "s1").mkdirs();
		Files.write(new File(SRC, "s1/a.txt").toPath(), "x".getBytes());
		// The whole study directory s1 is moved, with targetPath naming the directory on fsnode2.
		String reply = gateway("xmlRequest", "<move fromPACSNode=\"fsnode1\"><targetNode toPACSNode=\"fsnode2\"/>"
				+ "<image key=\"rgtest/s1\" scope=\"study\"/><param name=\"targetPath\" value=\"rgtest\"/></move>");
		// Takes the first ticket attribute in the reply; without one it returns null and
		// assertNotNull prints the reply.
		String ticket = WebApp.ticket(reply);
		assertNotNull(reply, ticket);
		// Blocks until the request status is SUC or ERR, for up to 360 polls 250 ms apart (90 s).
		String audit = WebApp.audit(ticket);
		assertTrue(audit, audit.contains("status=\"SUC\"") && audit.contains("<image key=\"rgtest/s1\" status=\"SUC\"/>"));
		// The file is expected directly under DEST, not under DEST/s1.
		assertTrue(new File(DEST, "a.txt").exists());
	}

	@Test
	public void interClusterMoveWithNoMatchingProtocolIsRefusedWithItsReason() throws Exception {
		// The node is placed in cluster rgremote and made aware of fsnode1 in cluster local, so
		// the move below is inter-cluster.
		gateway("node", node("rgaware", 8080, "", "", "data/fsnode2", "filesystem", "echo").replace("cluster=\"local\"", "cluster=\"rgremote\"")
				.replace("</addPACSNode>", "<nodeAware cluster=\"local\" node=\"fsnode1\"/></addPACSNode>"));
		awaitEcho("rgaware", "success");
		String reply = gateway("xmlRequest", "<move fromPACSNode=\"fsnode1\"><targetNode toPACSNode=\"rgaware\"/><image key=\"rgtest/s1\"/></move>");
		// Removed before asserting so that a failure does not leave the node registered.
		gateway("node", "<removePACSNode name=\"rgaware\"/>");
		assertTrue(reply, reply.contains("err=\"error: Cannot find an aware node"));
	}

	@Test
	public void moveOfAMissingFileEndsInErrorWithItsMessage() throws Exception {
		String ticket = WebApp.ticket(gateway("xmlRequest", "<move fromPACSNode=\"fsnode1\"><targetNode toPACSNode=\"fsnode2\"/><image key=\"rgtest/none\"/></move>"));
		String audit = WebApp.audit(ticket);
		assertTrue(audit, audit.contains("ticket=\"" + ticket + "\" status=\"ERR\"") && audit.contains("errMessage=\"Source file or directory does not exist"));
	}

	@Test
	public void moveLaysOutDicomFilesByTheirHeader() throws Exception {
		ArchiveFiles.dicom(new File(SRC, "dicom/a.dcm"), "PAT-RG", "1.2.3", "1.2.3.4", "1.2.3.9", "", "");
		String ticket = WebApp.ticket(gateway("xmlRequest", "<move fromPACSNode=\"fsnode1\"><targetNode toPACSNode=\"fsnode2\"/><image key=\"rgtest/dicom\"/>"
				+ "<param name=\"headerPath\" value=\"patientid/studyinstuid\"/><param name=\"headerFileName\" value=\"sopinstuid\"/>"
				+ "<param name=\"headerFileExtension\" value=\".dcm\"/></move>"));
		assertTrue(WebApp.audit(ticket).contains("status=\"SUC\""));
		// headerPath patientid/studyinstuid gives PATRG/1.2.3, with the hyphen dropped from the
		// patient id, and headerFileName sopinstuid plus ".dcm" gives 1.2.3.9.dcm.
		assertTrue(new File("data/fsnode2/PATRG/1.2.3/1.2.3.9.dcm").exists());
	}

	@Test
	public void badRequestsAreAnsweredAndTheRouterGoesOn() throws Exception {
		// A truncated XML request must still get an imageServer reply, and the echo after it shows
		// the router still answers.
		assertTrue(gateway("xmlRequest", "<echo nodeName=").contains("<imageServer>"));
		assertTrue(gateway("xmlRequest", "<echo nodeName=\"fsnode1\"/>").contains("status=\"success\""));
	}

	@Test
	public void withNoRouterTheGatewaySaysSo() throws Exception {
		// The live routers table is emptied in place and restored in finally, because every other
		// test routes through it.
		Hashtable<String, ImageServerRouterDescription> routers = ImageServerGatewayServlet.GATEWAY_CONFIG.getRouters();
		Hashtable<String, ImageServerRouterDescription> saved = new Hashtable<String, ImageServerRouterDescription>(routers);
		routers.clear();
		try {
			assertTrue(gateway("xmlRequest", "<echo nodeName=\"fsnode1\"/>").contains("no routers available"));
		} finally {
			routers.putAll(saved);
		}
	}

	@Test
	public void periodicChecksKeepTheRouterAndHealthyNodes() throws Exception {
		Hashtable<String, ImageServerRouterDescription> routers = ImageServerGatewayServlet.GATEWAY_CONFIG.getRouters();
		// Drops the first router's capacity to 1; a synchronous load check must bring it back to
		// the 15 the router reports.
		routers.values().iterator().next().setMaxCapacity(1);
		new ImageServerLoadCheck(routers).run();
		assertEquals(15, routers.values().iterator().next().getMaxCapacity());
		// Backlog 1 and no accept: the port takes the connection but never answers. The check must
		// still finish within the 30 s join, and it runs as a daemon so a hung thread cannot keep
		// the JVM alive.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Hashtable<String, ImageServerRouterDescription> mute = new Hashtable<String, ImageServerRouterDescription>();
			mute.put("mute", new ImageServerRouterDescription("mute", "127.0.0.1", "router/imageRouter", silent.getLocalPort()));
			Thread check = new Thread(new ImageServerLoadCheck(mute));
			check.setDaemon(true);
			check.start();
			check.join(30000);
			assertFalse(check.isAlive());
		}

		// A node with a missing directory, which the nodes check is expected to drop from
		// "available" while keeping fsnode1 and fsnode2.
		gateway("node", node("rgdead", 8080, "", "", "data/no-such-dir", "filesystem", "echo"));
		awaitEcho("rgdead", "status=");
		// The gateway is built on the same GATEWAY_CONFIG the servlet uses, so the check's changes
		// show up in the config reply.
		ImageServerGateway gw = new ImageServerGateway(ImageServerGatewayServlet.GATEWAY_CONFIG, new ImageServerRouterMessaging());
		new ImageServerNodesCheck(ImageServerGatewayServlet.GATEWAY_CONFIG.getPACSNodes(), gw).run();
		String available = gateway("config", "available");
		assertTrue(available, available.contains("fsnode1") && available.contains("fsnode2") && !available.contains("rgdead"));
	}
}
