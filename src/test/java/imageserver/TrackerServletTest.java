/*
 * Talks to the tracker servlet directly, with the XML the router sends it. Each test opens its own
 * ticket with a request, records move hops, status updates or finds against that ticket, then
 * reads the outcome back through audit, query and current. The last test calls the PostgreSQL DAOs
 * directly for rows tied to a ticket.
 */
package imageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import imageserver.tracker.FindCmd;
import imageserver.tracker.Task;
import imageserver.tracker.db.postgresql.FindCmdsPostgreSQLDAO;
import imageserver.tracker.db.postgresql.MasterRequestPostgreSQLDAO;
import imageserver.tracker.db.postgresql.TasksPostgreSQLDAO;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tracker servlet as the router talks to it: tickets, move hops, status updates, finds, audits and listings. */
public class TrackerServletTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	/**
	 * Goes straight to the tracker path rather than through the gateway.
	 */
	private static String tracker(String xml) throws Exception {
		return WebApp.get("tracker/TransactionMgr", "xmlRequest", xml);
	}

	/**
	 * Opens a move request from trA to trB for user u1 and requires a positive ticket; the DAO
	 * test later reads u1 back from this row.
	 */
	private static String open(String image) throws Exception {
		String ticket = WebApp.ticket(tracker("<request fromPACSNode=\"trA\" userid=\"u1\" description=\"d\">"
				+ "<targetNode toPACSNode=\"trB\"/><image key=\"" + image + "\"/></request>"));
		assertTrue(Integer.parseInt(ticket) > 0);
		return ticket;
	}

	/**
	 * Builds a status_update for one image. A null err omits errMessage, and err is inserted as
	 * is, so callers pass text already escaped for XML.
	 */
	private static String hop(String ticket, String image, String status, String err) throws Exception {
		return "<status_update command=\"move\" requestID=\"" + ticket + "\" imageKey=\"" + image
				+ "\" toPACSNode=\"trB\" endNode=\"trB\" status=\"" + status + "\"" + (err == null ? "" : " errMessage=\"" + err + "\"") + "/>";
	}

	@Test
	public void moveHopsRetriesAndSuccessEndTheRequestSuccessful() throws Exception {
		String t = open("img1");
		// Recording the hop is expected to put both the request and the image into MOV.
		tracker("<move requestID=\"" + t + "\" imageKey=\"img1\" fromPACSNode=\"trA\" toPACSNode=\"trB\" endNode=\"trB\"/>");
		String audit = tracker("<audit ticket=\"" + t + "\"/>");
		assertTrue(audit, audit.contains("status=\"MOV\" fromPACSNode=\"trA\"") && audit.contains("<image key=\"img1\" status=\"MOV\"/>"));
		tracker(hop(t, "img1", "RET", "busy"));
		audit = tracker("<audit ticket=\"" + t + "\"/>");
		// After one RET update the attempt count is expected to be 2, with the message kept.
		assertTrue(audit, audit.contains("status=\"RET\" tryNumber=\"2\" errMessage=\"busy\""));
		tracker(hop(t, "img1", "SUC", null));
		audit = tracker("<audit ticket=\"" + t + "\"/>");
		// A SUC update for the only image is expected to end the whole request in SUC.
		assertTrue(audit, audit.contains("ticket=\"" + t + "\" status=\"SUC\"") && audit.contains("<image key=\"img1\" status=\"SUC\"/>"));
	}

	@Test
	public void anErrorUpdateEndsTheRequestInError() throws Exception {
		String t = open("img2");
		tracker("<move requestID=\"" + t + "\" imageKey=\"img2\" fromPACSNode=\"trA\" toPACSNode=\"trB\" endNode=\"trB\"/>");
		// The message holds escaped quotes and a percent sign; the audit must return it with the
		// same escaping.
		tracker(hop(t, "img2", "ERR", "disk &quot;C:&quot; 100% full"));
		String audit = tracker("<audit ticket=\"" + t + "\"/>");
		assertTrue(audit, audit.contains("ticket=\"" + t + "\" status=\"ERR\"") && audit.contains("errMessage=\"disk &quot;C:&quot; 100% full\""));
	}

	@Test
	public void findsAreLoggedAndRequestsListed() throws Exception {
		// A find request has no target node or image.
		String t = WebApp.ticket(tracker("<request fromPACSNode=\"trA\" description=\"This is a find request.\"></request>"));
		// A synchronous find with its status given directly; the audit then carries imagesFound.
		tracker("<find synchronous=\"true\" requestID=\"" + t + "\" curNode=\"trA\" endNode=\"trA\" imagesFound=\"3\" status=\"SUC\"/>");
		String audit = tracker("<audit ticket=\"" + t + "\"/>");
		assertTrue(audit, audit.contains("ticket=\"" + t + "\" status=\"SUC\"") && audit.contains("imagesFound=\"3\""));
		String t2 = WebApp.ticket(tracker("<request fromPACSNode=\"trA\" description=\"This is a find request.\"></request>"));
		tracker("<find synchronous=\"true\" requestID=\"" + t2 + "\" curNode=\"trA\" endNode=\"trA\" status=\"ERR\" errMessage=\"no &quot;trA&quot; &amp; co\"/>");
		audit = tracker("<audit ticket=\"" + t2 + "\"/>");
		assertTrue(audit, audit.contains("ticket=\"" + t2 + "\" status=\"ERR\"") && audit.contains("errMessage=\"no &quot;trA&quot; &amp; co\""));
		// The date is 24 hours before now (86400000 ms), formatted as month/day/year, and a SUC
		// query from it must list ticket t.
		String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date(System.currentTimeMillis() - 86400000L));
		assertTrue(tracker("<query date=\"" + today + "\" status=\"SUC\"/>").contains("<audit_response ticket=\"" + t + "\""));
		assertTrue(tracker("<current/>").contains("<audit_response ticket=\"" + t + "\""));
		// A ticket that was never issued is answered with a message, not an error page.
		assertTrue(tracker("<audit ticket=\"999999999\"/>").contains("999999999 is not a valid ticket number."));
	}

	@Test
	public void theDaosReturnTheRowsTheyStore() throws Exception {
		int rid = Integer.parseInt(open("img3"));
		Task task = new Task();
		task.setRId(rid);
		task.setImageKey("img3b");
		task.setToNode("trB");
		TasksPostgreSQLDAO tasks = new TasksPostgreSQLDAO();
		// insertTask returns the key that getTask reads back.
		assertEquals("img3b", tasks.getTask(tasks.insertTask(task)).getImageKey());
		FindCmd find = new FindCmd();
		find.setReqID(rid);
		find.setImageKey("img3");
		find.setEndNode("trB");
		find.setStatus("RET");
		FindCmdsPostgreSQLDAO finds = new FindCmdsPostgreSQLDAO();
		assertEquals("RET", finds.getFindCmd(finds.insertFindCmd(find)).getStatus());
		// The try-number increment is only required not to throw; no value is asserted.
		finds.incrementTryNum(rid, "img3", "trC");
		// An anonymous subclass wraps getRecord in a method the test can call.
		var requests = new MasterRequestPostgreSQLDAO() {
			ResultSet record(int id) {
				return getRecord(id, "masterrequest");
			}
		};
		ResultSet rs = requests.record(rid);
		// next must succeed before the column is read; u1 comes from open.
		assertTrue(rs.next() && "u1".equals(rs.getString("userid")));
	}
}
