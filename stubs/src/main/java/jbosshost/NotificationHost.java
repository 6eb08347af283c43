package jbosshost;

import imageserver.util.jboss.ImageServerNotificationService;
import imageserver.util.jboss.TransferComplete;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.jndi.JNDIReferenceFactory;
import org.dcm4chex.archive.notif.FileInfo;
import org.dcm4chex.archive.notif.SeriesStored;
import org.dcm4chex.archive.notif.StudyDeleted;
import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.TagFromName;

/**
 * Stand-in for the JBoss AS 4 server that hosts the notification service, and for the dcm4chee 2.x
 * store service MBean whose notifications it forwards. It runs the JMS broker (ActiveMQ on
 * 127.0.0.1:61616, where JBoss ran its JMS) and JBoss's JNP naming server (127.0.0.1:1099, RMI 1098)
 * with the broker's connection factory, queue and topic bound as JBoss bound them, makes that naming
 * the default JNDI context, registers both MBeans in an MBean server, sets the service's attributes
 * and starts it, as JBoss does for a jboss-service.xml. Commands on standard input, until its end:
 * <pre>
 * store DIR        SeriesStored for each series of the DICOM files under DIR, then TransferComplete for each study
 * delete STUDYUID  StudyDeleted
 * </pre>
 */
public class NotificationHost {

	public static final String QUEUE = "ImageServerImages";
	public static final String TOPIC = "ImageServerStudies";
	private static final String[] LIFECYCLE_SIG = { String.class.getName() };

	public interface StoreScpMBean {
		void store(String dir) throws Exception;

		void delete(String studyUID);
	}

	/** The store service: reads what was stored and emits a notification whose type is the payload's class name. */
	public static class StoreScp extends NotificationBroadcasterSupport implements StoreScpMBean {
		private long sequence;

		public void store(String dir) throws Exception {
			Path fs = new File(dir).getAbsoluteFile().toPath();
			Map<String, List<FileInfo>> series = new LinkedHashMap<String, List<FileInfo>>();
			Map<String, TransferComplete> studies = new LinkedHashMap<String, TransferComplete>();
			for (Path file : Files.walk(fs).filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
				AttributeList al = new AttributeList();
				try {
					al.read(file.toFile());
				} catch (Exception notDicom) {
					continue;
				}
				String study = get(al, TagFromName.StudyInstanceUID);
				series.computeIfAbsent(study + " " + get(al, TagFromName.SeriesInstanceUID), k -> new ArrayList<FileInfo>())
						.add(new FileInfo(fs.relativize(file).toString(), get(al, TagFromName.SOPInstanceUID), fs.toString()));
				if (!studies.containsKey(study)) {
					TransferComplete tc = new TransferComplete(get(al, TagFromName.AccessionNumber), "STORESCU", "STORESCP",
							get(al, TagFromName.PatientID), get(al, TagFromName.PatientName), study);
					tc.setFilePath(fs.toString());
					tc.setStudyDate(get(al, TagFromName.StudyDate));
					tc.setStudyDescription(get(al, TagFromName.StudyDescription));
					studies.put(study, tc);
				}
			}
			for (Map.Entry<String, List<FileInfo>> e : series.entrySet()) {
				String[] uids = e.getKey().split(" ");
				emit(new SeriesStored(uids[0], uids[1], fs.toString(), e.getValue()));
			}
			for (TransferComplete tc : studies.values())
				emit(tc);
		}

		public void delete(String studyUID) {
			emit(new StudyDeleted("IAN study " + studyUID + ": UNAVAILABLE"));
		}

		private static String get(AttributeList al, com.pixelmed.dicom.AttributeTag tag) {
			return com.pixelmed.dicom.Attribute.getSingleStringValueOrNull(al, tag);
		}

		private synchronized void emit(Serializable payload) {
			Notification n = new Notification(payload.getClass().getName(), this, ++sequence);
			n.setUserData(payload);
			sendNotification(n);
		}
	}

	private BrokerService broker;
	private NamingBeanImpl naming;
	private Main jnp;
	private MBeanServer server;
	private final ObjectName storeScp = new ObjectName("dcm4chee.archive:service=StoreScp");
	private final ObjectName service = new ObjectName("imageserver:service=NotificationService");

	public NotificationHost() throws Exception {
	}

	public void start() throws Exception {
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:61616");
		broker.start();
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
		System.setProperty(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
		naming = new NamingBeanImpl();
		naming.setUseGlobalService(false); // a new host starts with new names
		naming.start();
		jnp = new Main();
		jnp.setNamingInfo(naming);
		jnp.setBindAddress("127.0.0.1");
		jnp.setPort(1099);
		jnp.setRmiBindAddress("127.0.0.1");
		jnp.setRmiPort(1098);
		jnp.start();
		InitialContext names = new InitialContext();
		// each client rebuilds the factory from its broker URL, so the trust for the object messages goes in the URL
		Reference factory = new Reference(ActiveMQConnectionFactory.class.getName(), JNDIReferenceFactory.class.getName(), null);
		factory.add(new StringRefAddr("brokerURL", "tcp://127.0.0.1:61616?jms.trustAllPackages=true"));
		names.bind("ConnectionFactory", factory);
		names.createSubcontext("queue").bind(QUEUE, new ActiveMQQueue(QUEUE));
		names.createSubcontext("topic").bind(TOPIC, new ActiveMQTopic(TOPIC));
		names.close();
		server = MBeanServerFactory.newMBeanServer();
		server.registerMBean(new StoreScp(), storeScp);
		server.registerMBean(new ImageServerNotificationService(), service);
		server.setAttribute(service, new Attribute("ImageQueueName", QUEUE));
		server.setAttribute(service, new Attribute("StudyTopicName", TOPIC));
		server.setAttribute(service, new Attribute("StoreScpServiceName", storeScp));
		// what JBoss's service controller does
		server.invoke(service, "jbossInternalLifecycle", new Object[] { "create" }, LIFECYCLE_SIG);
		server.invoke(service, "jbossInternalLifecycle", new Object[] { "start" }, LIFECYCLE_SIG);
	}

	public void command(String line) throws Exception {
		String[] cmd = line.trim().split("\\s+", 2);
		if (cmd.length == 2 && (cmd[0].equals("store") || cmd[0].equals("delete")))
			server.invoke(storeScp, cmd[0], new Object[] { cmd[1] }, LIFECYCLE_SIG);
		else
			System.out.println("store DIR | delete STUDYUID");
	}

	public void stop() throws Exception {
		server.invoke(service, "jbossInternalLifecycle", new Object[] { "stop" }, LIFECYCLE_SIG);
		jnp.stop();
		UnicastRemoteObject.unexportObject(naming.getNamingInstance(), true);
		broker.stop();
		broker.waitUntilStopped();
	}

	public static void main(String[] args) throws Exception {
		NotificationHost host = new NotificationHost();
		host.start();
		System.out.println("Notification service started; store DIR | delete STUDYUID");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
			host.command(line);
		host.stop();
	}
}
