package imageserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the real web application (src/main/webapp/WEB-INF/web.xml) once per test run on
 * 127.0.0.1:8080, where the config files point, and sends it requests as the clients do.
 */
public class WebApp {

	public static final String BASE = "http://127.0.0.1:8080/";
	private static Server server;

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		server = new Server(8080);
		WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
		ctx.setParentLoaderPriority(true);
		// JSP pages (archive web pages): Jasper, and the JSTL tag library from the class path
		ctx.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		ctx.addBean(new ServletContainerInitializersStarter(ctx), true);
		ctx.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/jstl-[^/]*\\.jar$");
		server.setHandler(ctx);
		server.start();
		// the router registers with the gateway and pulls its nodes in a thread of its own
		for (int i = 0; i < 60 && !gateway("xmlRequest", "<echo nodeName=\"fsnode1\"/>").contains("success"); i++)
			Thread.sleep(500);
	}

	/** A request to the gateway; a redirect to the router is followed. */
	public static String gateway(String param, String xml) throws Exception {
		return get("gateway/query", param, xml);
	}

	public static String get(String path, String param, String value) throws Exception {
		URL url = new URL(BASE + path + "?" + param + "=" + URLEncoder.encode(value, "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(out);
		return out.toString("UTF-8");
	}

	/** A command to the archive servlet. */
	public static String archive(String command) throws Exception {
		return get("archive/command", "command", command);
	}

	/** An addPACSNode request for a node on 127.0.0.1 in cluster local with capabilities of one function group. */
	public static String node(String name, int port, String aeTitle, String askingAETitle, String url, String functionGroup,
			String... capabilities) {
		String xml = "<addPACSNode name=\"" + name + "\" displayName=\"" + name + "\" ipAddress=\"127.0.0.1\" port=\"" + port
				+ "\" aeTitle=\"" + aeTitle + "\" askingAETitle=\"" + askingAETitle + "\" url=\"" + url + "\" cluster=\"local\" concurrency=\"1\""
				+ " retry=\"0x0\" supportedQueryParams=\"\" requiredQueryParams=\"\" supportedMoveScope=\"STUDY\">";
		for (String capability : capabilities)
			xml += "<capability name=\"" + capability + "\" functionGroup=\"" + functionGroup + "\"/>";
		return xml + "</addPACSNode>";
	}

	/**
	 * Polls an audit of the ticket until its request status is no longer pending or moving, for up to 90 s (a move into
	 * the archive node waits for CMoveTarget, which polls the archive 20 s apart).
	 */
	public static String audit(String ticket) throws Exception {
		String audit = "";
		for (int i = 0; i < 360; i++) {
			audit = gateway("xmlRequest", "<audit ticket=\"" + ticket + "\" command=\"move\"/>");
			if (audit.contains("ticket=\"" + ticket + "\" status=\"SUC\"") || audit.contains("ticket=\"" + ticket + "\" status=\"ERR\""))
				break;
			Thread.sleep(250);
		}
		return audit;
	}

	public static String ticket(String reply) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("ticket=\"(-?\\d+)\"").matcher(reply);
		return m.find() ? m.group(1) : null;
	}
}
