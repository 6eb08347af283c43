/*
 * Integration test of the notification path. start() brings up the archive web app, a temporary
 * directory, the notification host and a second Jetty server on the JMS override descriptor. Each
 * test writes generated DICOM study directories, drives the host with "store" and "delete"
 * commands, and checks what arrives over JMS, what a child TestJMSClient process prints, or what
 * an archive find returns. stop() takes the pieces down in reverse and deletes studies 1 to 4, the
 * PATJMS patients and the temporary files.
 */
package imageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import imageserver.archive.ArchiveFiles;
import imageserver.archive.ArchiveListener;
import imageserver.archive.ImageServerArchiveServlet;
import imageserver.util.jboss.TransferComplete;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;

import jbosshost.NotificationHost;

import org.dcm4chex.archive.notif.SeriesStored;
import org.dcm4chex.archive.notif.StudyDeleted;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The notification service in the example host, TestJMSClient, and the archive servlet's JMS listener
 * (the real web.xml with the override descriptor config/archive/web-jms.xml, in a second context whose
 * archive servlet shares the running application's session factory and receiver, so it only adds the
 * listener). In order: the queue holds what the first test does not take.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JMSNotificationTest {

	/**
	 * Prefix for all generated UIDs: study n is UID+n, its series are UID+n+".1" and UID+n+".2",
	 * and each instance appends ".i" to its series UID.
	 */
	private static final String UID = "1.2.826.0.1.3680043.9.7778.";
	private static Path tmp;
	private static NotificationHost host;
	private static Server jms;

	@BeforeClass
	public static void start() throws Exception {
		// The archive application must be running before the second context starts, since that
		// context's servlet uses the first one's session factory.
		WebApp.start();
		tmp = Files.createTempDirectory("jmstest");
		host = new NotificationHost();
		host.start();
		WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
		ctx.setOverrideDescriptor("config/archive/web-jms.xml");
		// Parent-first class loading makes both contexts use the one ImageServerArchiveServlet
		// class from the test class path, so its static fields are shared, which stop() relies on.
		ctx.setParentLoaderPriority(true);
		jms = new Server();
		jms.setHandler(ctx);
		jms.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The static listener is stopped and cleared before its broker host goes down.
		Field listener = ImageServerArchiveServlet.class.getDeclaredField("listener");
		listener.setAccessible(true);
		((ArchiveListener) listener.get(null)).stop();
		listener.set(null, null);
		// both web applications share the servlet's static receiver: the one on 8080 keeps it
		Field server = ImageServerArchiveServlet.class.getDeclaredField("server");
		server.setAccessible(true);
		// The receiver is hidden while the second server stops, so that server's shutdown finds
		// none to close, and is then put back.
		Object receiver = server.get(null);
		server.set(null, null);
		jms.stop();
		server.set(null, receiver);
		host.stop();
		for (String property : new String[] { Context.INITIAL_CONTEXT_FACTORY, Context.PROVIDER_URL, Context.URL_PKG_PREFIXES })
			System.clearProperty(property); // the host's naming settings
		// Covers every study number the tests can create.
		for (int n = 1; n <= 4; n++)
			WebApp.archive("<delete studyUID=\"" + UID + n + "\"/>");
		ArchiveFiles.deletePatients("PATJMS%");
		ArchiveFiles.delete(tmp.toFile());
	}

	/** A directory holding study n: series 1 with two images, series 2 with one. */
	private static String study(int n) throws Exception {
		Path dir = tmp.resolve("study" + n);
		// Repeat calls return the existing directory without rewriting files, so study(1) gives
		// the same path each time, which the TransferComplete assertion depends on.
		if (Files.isDirectory(dir))
			return dir.toString();
		for (int i = 1; i <= 3; i++) {
			// Integer division groups the files: i=1 gives series .1, i=2 gives .1, and i=3 gives
			// .2.
			String series = UID + n + "." + (i + 1) / 2;
			ArchiveFiles.dicom(dir.resolve("f" + i + ".dcm").toFile(), "PATJMS" + n, UID + n, series, series + "." + i, "20260102", "OT",
					"(0010,0010) PN [Jms^Test]", "(0020,0010) SH [" + n + "]", "(0020,0013) IS [" + i + "]");
		}
		return dir.toString();
	}

	/** Polls a find of study n until it answers it. */
	private static String findStudy(int n, int polls) throws Exception {
		String reply = "";
		// The first check sees an empty reply, so each round sleeps 500 ms, then queries; the last
		// reply is returned even if the study is not in it.
		for (int i = 0; i < polls && !reply.contains("studyInstanceUID=\"" + UID + n + "\""); i++) {
			Thread.sleep(500);
			reply = WebApp.archive("<find scope=\"study\"><study id=\"" + UID + n + "\"/></find>");
		}
		return reply;
	}

	@Test
	public void queueGetsSeriesStoredAndTopicGetsTransferCompleteAndStudyDeleted() throws Exception {
		InitialContext naming = new InitialContext();
		Connection conn = ((ConnectionFactory) naming.lookup("java:ConnectionFactory")).createConnection();
		try {
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer queue = session.createConsumer((Queue) naming.lookup("queue/" + NotificationHost.QUEUE));
			MessageConsumer topic = session.createConsumer((Topic) naming.lookup("topic/" + NotificationHost.TOPIC));
			// Consumers receive nothing until the connection is started, so this must come before
			// the store command.
			conn.start();
			host.command("store " + study(1));
			host.command("delete " + UID + 1);
			for (int series = 1; series <= 2; series++) {
				SeriesStored stored = (SeriesStored) ((ObjectMessage) queue.receive(5000)).getObject();
				assertEquals(UID + 1 + "." + series, stored.getSeriesInstanceUID());
				// Series 1 holds two files and series 2 holds one, hence 3 - series.
				assertEquals(3 - series, stored.getFileInfos().size());
			}
			TransferComplete complete = (TransferComplete) ((ObjectMessage) topic.receive(5000)).getObject();
			assertEquals(study(1), complete.getFilePath());
			assertTrue(((StudyDeleted) ((ObjectMessage) topic.receive(5000)).getObject()).getInstanceAvailabilityNotification().toString().contains(UID + 1));
			// Short waits prove that no extra message followed on either destination.
			assertNull(queue.receive(300));
			assertNull(topic.receive(300));
		} finally {
			conn.close();
		}
	}

	@Test
	public void testJMSClientPrintsEachNotification() throws Exception {
		Path out = tmp.resolve("client.out");
		Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"imageserver.client.TestJMSClient").redirectErrorStream(true).redirectOutput(out.toFile()).start();
		try {
			String printed = "";
			// Waits up to about 10 s for the client to connect, because notifications published
			// before it subscribes are not delivered to it.
			for (int i = 0; i < 100 && !printed.contains("Client connected"); i++, Thread.sleep(100))
				printed = Files.readString(out);
			host.command("store " + study(1));
			host.command("delete " + UID + 1);
			// Checks the series 2 line, which holds f3.dcm, and the TransferComplete and
			// StudyDeleted lines, each matched on a prefix.
			String[] expected = { "seriUID: " + UID + "1.2\n   fspath: " + study(1), "fp: f3.dcm s:" + UID + "1.2.3 fsp: " + study(1),
					"JMS TRANSFER COMPLETE: TransferComplete: [suid:" + UID + 1, "JMS STUDY DELETED: IAN study " + UID + 1 };
			for (String e : expected) {
				for (int i = 0; i < 50 && !printed.contains(e); i++, Thread.sleep(100))
					printed = Files.readString(out);
				// The whole output is the assertion message, so a failure shows what the client
				// printed.
				assertTrue(printed, printed.contains(e));
			}
		} finally {
			// The child JVM is killed even when an assertion fails, so it does not outlive the
			// test.
			client.destroy();
		}
	}

	@Test
	public void transferCompleteImportsTheStudy() throws Exception {
		host.command("store " + study(3));
		// 40 polls is about 20 s; the reply must count two series and three instances, matching
		// study().
		String found = findStudy(3, 40);
		assertTrue(found, found.contains("numOfSeries=\"2\" numOfInstances=\"3\""));
	}

	@Test
	public void whenTheBrokerIsBackTheListenerAndTestJMSClientReconnect() throws Exception {
		Path out = tmp.resolve("reconnect.out");
		Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"imageserver.client.TestJMSClient").redirectErrorStream(true).redirectOutput(out.toFile()).start();
		try {
			for (int i = 0; i < 100 && !Files.readString(out).contains("Client connected"); i++)
				Thread.sleep(100);
			host.stop();
			Thread.sleep(1000);
			host = new NotificationHost();
			host.start();
			// the listener retries every 3 s (reconnectTimeout), TestJMSClient every 10 s; a transfer published before they are back is not kept
			String found = "", printed = "", complete = "JMS TRANSFER COMPLETE: TransferComplete: [suid:" + UID + 4;
			// Stores study 4 again each round, up to 40 rounds with at most 4 find polls each,
			// until both the archive has it and the client has printed its TransferComplete.
			for (int i = 0; i < 40 && !(found.contains("studyInstanceUID=\"" + UID + 4) && printed.contains(complete)); i++) {
				host.command("store " + study(4));
				found = findStudy(4, 4);
				printed = Files.readString(out);
			}
			assertTrue(found, found.contains("studyInstanceUID=\"" + UID + 4 + "\""));
			// The output must also not contain InvalidClientIDException anywhere, including after
			// the reconnect.
			assertTrue(printed, printed.contains(complete) && !printed.contains("InvalidClientIDException"));
		} finally {
			client.destroy();
		}
	}
}
