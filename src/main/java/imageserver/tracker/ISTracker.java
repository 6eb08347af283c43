package imageserver.tracker;

import imageserver.tracker.db.AbstractDAOFactory;
import imageserver.tracker.db.FindCmdsDAO;
import imageserver.tracker.db.MasterRequestDAO;
import imageserver.tracker.db.MoveCmdsDAO;
import imageserver.tracker.db.TasksDAO;

import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParser;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import utility.xml.SAXParserPool;

/**
 * This is the main class of the IS Tracker.
 * 
 * An instance of this class is created in the TransactionMgrServlet init method
 * and remains resident.
 * 
 * Steps: 
 *    - each time an audit request comes in the processEvent method is called with 
 *      an XML String that represents the event.
 *    - get a SAXParser from the SAXParserPool
 *    - create an AuditEventParser that writes its responses to the given writer
 *    - run the parser
 * 
 */
public class ISTracker {
	private static Logger LOG = Logger.getLogger(ISTracker.class);

    public enum TrkrConst {
        MOVE("move"),
        FIND("find"),
        REQID("requestID"),
        IMG("imageKey"),
        TARGET("targetNode"),
        TO("toPACSNode"),
        FROM("fromPACSNode"),
        END("endNode"),
        CUR("curNode"),
        CSTAMP("createdtstamp"),
        USTAMP("updatedtstamp"),
        STATUS("status"),
        ERRMSG("errMessage"),
        TRYNUM("tryNumber"),
        IMGFOUND("imagesFound");

        private String strVal;

        TrkrConst(String str) {
            strVal = str;
        }

        public String getName() {
            return strVal;
        }

        public String toString() {
            return strVal;
        }
    }

    public enum Status {SUC, ERR, MOV, PEN}

    private void writeErrorResponse(String status, String message, PrintWriter out) {
        out.println("<audit status=\"" + status + "\">");
        out.println(message);
        out.println("</audit>");
    }
    
	/**
	 * Process the xmlString.
	 * 
	 * The xmlString, already URL-decoded by the servlet container, is read by an 
	 * AuditEventParser, which persists the commands and requests it finds 
	 * to the Tracker DB and writes its responses to out.
	 * 
	 * Handled elements are request (with targetNode and image children), 
	 * move, find, status_update, audit, query and current.
	 * 
	 * If xmlString is null or empty an error response is written instead.
	 */
	public void processEvent(String xmlString, PrintWriter out) { 
		if (xmlString == null || xmlString.equals("")) {
			writeErrorResponse("ERROR", 
					"   The audit event was null or empty.", out);
			return;
		}

		SAXParser parser = null;
		try {
			//Init an AuditEventParser and set the writer
			//so that responses may be written from it
			AuditEventParser aep = new AuditEventParser();
			aep.setWriter(out);
			
			//Init a SAXParser and tie it to the AuditEventParser
			parser = SAXParserPool.getSAXParser();

			//Do not resolve external entities in the incoming XML
			XMLReader reader = parser.getXMLReader();
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				LOG.debug("Could not disable external entities on the parser", e);
			}

			StringReader sr = new StringReader(xmlString);
			InputSource is = new InputSource(sr);
			
			//Process the input through the AuditEventParser
			parser.parse(is, aep);
			
			sr.close();
		} catch(Exception exc) {
            LOG.error("Error processing XML request to tracker: " + xmlString, exc);
		} finally {
			if (parser != null)
				SAXParserPool.releaseSAXParser(parser);
		}
	}
	
	
	/**
	 * This is the actual parser used by the ISTracker's processEvent method.
	 * 
	 */
	private class AuditEventParser extends DefaultHandler {
		
		private PrintWriter writer; 
		private int ticket;
		private Request req;
		private Set<String> imagekeys;
		private String auditResult;
        
        private AbstractDAOFactory daofactory = AbstractDAOFactory.getFactory();

		
		/**
		 * Set the PrintWriter for output.
		 */
		public void setWriter(PrintWriter out) {
			writer = out;
		}
		
		public void startElement(String uri, String localName, 
				String qName, Attributes atts) 
                	throws SAXException {
			
			LOG.debug("startElement: " + localName);


            if (localName.equals("current")) {
                String status = atts.getValue("status");
                query(null, status);
            }

            if (localName.equals("query")) {
                String date = atts.getValue("date");
                String status = atts.getValue("status");
                query(date, status);
            }

			if (localName.equals("audit")) {
				ticket = getSafeInt(atts.getValue("ticket"));
				auditResult = auditRequest(ticket);
				return;
			}

			if (localName.equals(TrkrConst.MOVE.toString())) {
				//init a MoveCmd obj and populate it
				MoveCmd mcmd = new MoveCmd();
				mcmd.setImageKey(atts.getValue(TrkrConst.IMG.toString()));
				mcmd.setReqID(getSafeInt(atts.getValue(TrkrConst.REQID.toString())));
				mcmd.setFromNode(atts.getValue(TrkrConst.FROM.toString()));
				mcmd.setToNode(atts.getValue(TrkrConst.TO.toString()));
				mcmd.setEndNode(atts.getValue(TrkrConst.END.toString()));
				mcmd.setScope(atts.getValue("scope"));
				
				//process the command
				processMoveCmd(mcmd);
			}
			
			if (localName.equals("find")) {
				//init a FindCmd obj and populate it
				FindCmd fcmd = new FindCmd();
				fcmd.setQuery(atts.getValue("query"));
				fcmd.setStatus(atts.getValue(TrkrConst.STATUS.toString()));
				fcmd.setImagesFound(getSafeInt(atts.getValue(TrkrConst.IMGFOUND.toString())));
				fcmd.setErrMsg(atts.getValue(TrkrConst.ERRMSG.toString()));
				fcmd.setReqID(getSafeInt(atts.getValue(TrkrConst.REQID.toString())));
				fcmd.setImageKey(atts.getValue(TrkrConst.IMG.toString()));
				fcmd.setCurNode(atts.getValue(TrkrConst.CUR.toString()));
				fcmd.setEndNode(atts.getValue(TrkrConst.END.toString()));
                
                boolean isSynch = Boolean.valueOf(atts.getValue("synchronous")).booleanValue();
				processFindCmd(fcmd, isSynch);
				
				//clean up
				fcmd = null;
			}

			//When request is attained, init a new request
			//object and populate it as children are found
			if (localName.equals("request")) {
				req = new Request();
				req.setUserID(atts.getValue("userid"));
				req.setFromNode(atts.getValue(TrkrConst.FROM.toString()));
				req.setDescription(atts.getValue("description"));
				imagekeys = new HashSet<String>();
			}
			
			//When target is found, add it to 
			//the request's targets
			if (localName.equals(TrkrConst.TARGET.toString())) {
				LOG.debug("atts.getValue(TO)= " + atts.getValue(TrkrConst.TO.toString()));
				req.getTargets().add(atts.getValue(TrkrConst.TO.toString()));
			}
			
			//When an image is found, add the image to 
			//the request's images
			if (localName.equals("image")) {
				LOG.debug("Getting image for the reqeust.");
				imagekeys.add(atts.getValue("key"));
			}
			
			//Process a status_update
			if (localName.equals("status_update")) {
				int rid = getSafeInt(atts.getValue(TrkrConst.REQID.toString()));

				//process the command
				if (atts.getValue("command").equals(TrkrConst.MOVE.toString())) {
					String img = atts.getValue(TrkrConst.IMG.toString());
					String tnode = atts.getValue(TrkrConst.TO.toString());
					String enode = atts.getValue(TrkrConst.END.toString());
					String status = atts.getValue("status");
					String errmsg = atts.getValue(TrkrConst.ERRMSG.toString());

					LOG.debug("Status in the update string is " + status);

					if (status.equals("RET")) {
						logMoveRetry(rid, img, tnode, enode, errmsg);
					} else if (status.equals("ERR")) {
						logMoveError(rid, img, tnode, enode, errmsg);
					} else {
						logMoveSuccess(rid, img, tnode, enode);
					}
				}
			}
		}
		
		/**
		 * Since we want to wait until all transactions in the request are read
		 * before processing them, the request processing is done here.
		 * The request is stored and its response written, and the result of an
		 * audit, query or current element is printed.
		 */
		public void endElement(String uri, String localName, String qName) 
		throws SAXException {
			if (localName.equals("request")) {
				int rid = processRequest(req, writer);
				if (!imagekeys.isEmpty() && !req.getTargets().isEmpty()) 
					logMoveImages(rid, imagekeys, req.getFromNode(), req.getTargets());
				req = null;
			} else if (localName.equals("audit") || 
					localName.equals("query") || 
					localName.equals("current")) {
				//Here we are done with this audit and can 
				//print the result.
				writer.println(auditResult);
			}
		}
		
		private void logMoveImages(int rid, Set<String> keys, String from, List<String> targets) {	
			
			Set<Task> tasks = new HashSet<Task>();
			for (String t : targets) 
				for (String i : keys)
					tasks.add(new Task(rid, i, from, t));
				
			TasksDAO tasksDAO = daofactory.getTasksDAO();
			tasksDAO.addTaskSet(tasks);
		}

		private String auditRequest(int rid) {
			MasterRequestDAO masterRequestsDAO = daofactory.getMasterRequestDAO();
			Request req = masterRequestsDAO.getMasterRequest(rid);
			return buildAuditXML(req);
		}

        private String buildAuditXML(Request req) {
            //An unknown ticket has no request, so report the audited ticket number
            int rid = req == null ? ticket : req.getId();
            TasksDAO tasksDAO = daofactory.getTasksDAO();
            LOG.debug("Request object for id " + rid);
            if (req != null)
                LOG.debug("        status = " + req.getStatus());

			String s = "<audit_response ticket=\"" + rid + "\"";
			if (req == null) {
				s += " status=\"ERR\" " +
					TrkrConst.ERRMSG + "=\"" + rid + " is not a valid ticket number.\">";
			} else {
				s += " status=\"" + req.getStatus() + "\" " +
					TrkrConst.FROM + "=\"" + req.getFromNode() + "\" " +
					TrkrConst.CSTAMP + "=\"" + req.getCreatedTstamp() + "\">";
					
				List<Task> tasks = tasksDAO.getTasksForReqID(rid);

				//If there are no tasks, we need to check
				//the FindRequests, because we might be
				//waiting for a Query.
				if (tasks.isEmpty()) {
					Command c = getFindCmdForReq(rid);
					if (c != null)
						s += "\n  " + c.toXML();
				} 
				//We have files in transit, so we need
				//to process several steps
				else {
					List<String> targets = extractTargetsFromTasks(tasks);
					s = appendTargetsImages(s, targets, tasks);
					List<Command> clist = getSortedCmdListForReq(rid);
					s = appendCommands(s, clist);
				}
			}
			s += "\n</audit_response>";
            return s;
        }

		private String appendCommands(String oldstr, List<Command> clist) {
			String s = oldstr;
			s += "\n  <commands>";
			for (Command c : clist) 
				s += "\n    " + c.toXML();
			s += "\n  </commands>";
			return s;
		}

		private String appendTargetsImages(String oldstr, List<String> targets, 
				List<Task> tasks) {
			String s = oldstr;
			for (String target : targets) {
				s+= "\n  <" + TrkrConst.TARGET + " " + 
					TrkrConst.TO + "=\"" + target + "\">";
				for (Task t : tasks) {
					if (t.getToNode().equals(target)) {
						s+= "\n    <image key=\"" + t.getImageKey() + 
						"\" status=\"" + t.getStatus() + "\"/>";
					}
				}
				s+= "\n  </" + TrkrConst.TARGET + ">";
			}
			return s;
		}

		private List<String> extractTargetsFromTasks(List<Task> tasks) {
			List<String> targets = new ArrayList<String>();
			for (Task t : tasks) {
				if (!targets.contains(t.getToNode()))
					targets.add(t.getToNode());
			}
			return targets;
		}

		private List<Command> getSortedCmdListForReq(int rid) {
			//Populate the list of commands
			FindCmdsDAO fdao = daofactory.getFindCmdsDAO(); 
			List<Command> clist = fdao.getCmdListForReq(rid);
			MoveCmdsDAO mdao = daofactory.getMoveCmdsDAO();
			clist.addAll(mdao.getCmdListForReq(rid));
			Collections.sort(clist, new CmdTstampComparator());
			return clist;
		}

		private Command getFindCmdForReq(int rid) {
			FindCmdsDAO fdao = daofactory.getFindCmdsDAO();
			List<Command> l = fdao.getCmdListForReq(rid);
			if (l.isEmpty())
				return null;
			return l.get(0);
		}

		private int processRequest(Request req, PrintWriter writer) {
			LOG.debug("Processing request: " + req);
			MasterRequestDAO mdao = daofactory.getMasterRequestDAO();
			int ticket = mdao.insertMasterRequest(req);
			writeReqResponse(ticket, writer);
			return ticket;
		}

		private void processMoveCmd(MoveCmd cmd) {
			MoveCmdsDAO mdao = daofactory.getMoveCmdsDAO();
			cmd.setTryNum(1);
			cmd.setStatus("MOV");
			mdao.insertMoveCmd(cmd);
		}
		
		private void processFindCmd(FindCmd cmd, boolean isSynch) {
			FindCmdsDAO fdao = daofactory.getFindCmdsDAO(); 
            MasterRequestDAO rdao = daofactory.getMasterRequestDAO();
            TasksDAO tdao = daofactory.getTasksDAO();

			if (isSynch) {
                fdao.insertFindCmd(cmd);
                LOG.debug("Calling DAO to update status for SYNCHRONOUS find req # " + cmd.getReqID() + " with status = " + cmd.getStatus());
                rdao.updateStatus(cmd.getReqID(), cmd.getStatus());
            } else {
                LOG.debug("The Find Command is ASYNCHRONOUS");
                fdao.logAsynchFindCmd(cmd);
                if (cmd.getStatus().equals(Status.ERR.toString())) {
                    tdao.updateStatus(cmd.getReqID(), cmd.getImageKey(), cmd.getEndNode(), cmd.getStatus());
                    rdao.updateStatus(cmd.getReqID(), cmd.getStatus());
                }
            }
		}
		
		private void logMoveRetry(Integer rid, String key, String to, String end, String errmsg) {
			//update the movecmd table so it increments the tryNum
			MoveCmdsDAO dao = daofactory.getMoveCmdsDAO();
			dao.incrementTryNum(rid, key, to, end, errmsg);
		}

		private void logMoveError(Integer rid, String key, String to, String end, String msg) {
        	LOG.debug("About to log an ERR update");

			String status = Status.ERR.toString();

			MoveCmdsDAO dao = daofactory.getMoveCmdsDAO();
			dao.updateStatus(rid, key, to, end, status, msg);
			
			TasksDAO tdao = daofactory.getTasksDAO();
			tdao.updateStatus(rid, key, end, status);

			MasterRequestDAO rdao = daofactory.getMasterRequestDAO();
			rdao.updateStatus(rid, status);
		}
		
		private void logMoveSuccess(int rid, String img, String to, String end) {
			String status = Status.SUC.toString();
		
        	LOG.debug("About to log a SUC update for image " + img + " of ticket " + 
					rid + " going to " + end);
	
			//Update movecmd status to SUCCESS
			MoveCmdsDAO mdao = daofactory.getMoveCmdsDAO();
			mdao.updateStatus(rid, img, to, end, status, null);

			//Update task status to SUCCESS
			if ((to != null) && (end.equals(to))) {
				TasksDAO tdao = daofactory.getTasksDAO();
				tdao.updateStatus(rid, img, end, status);
				
				//Check if all tasks have been done for ticket
				if (tdao.allSucceeded(rid)) {
					LOG.debug("We think all the images are done.");
					MasterRequestDAO rdao = daofactory.getMasterRequestDAO();
					rdao.updateStatus(rid, status);
				}
			}
		}
		
		private void writeReqResponse(int ticket, PrintWriter out) {
			out.println("<request_response ticket=\"" + ticket + "\"/>");
		}
		
		private Integer getSafeInt(String idstring) {
			int i = -1;
			
			try {
				i = (Integer.valueOf(idstring)).intValue();
			} catch(Exception ex) {}
			
			return i;
		}
		
		class CmdTstampComparator implements Comparator<Command> {
            
            public int compare(Command c1, Command c2) {
                
                Timestamp t1 = c1.getCreatedTstamp();
                Timestamp t2 = c2.getCreatedTstamp(); 
                
                if ((t1==null) && (t2==null))
                    return 0;
                
                if (t1 == null) return -1;
                
                if (t2==null)
                    return 1;
                
                return t1.compareTo(t2);
            }     
		}


        /**
         * @param datestr MM/dd/yyyy string; today is used if it cannot be parsed
         * @param status status of the requests to list
         */
        public void query(String datestr, String status) {
            DateFormat f = new SimpleDateFormat("MM/dd/yyyy"); 
            Date date = null;
            try {
                date = f.parse(datestr);
            } catch (Exception e) {}

            if (date == null) {
                date = new Date(); 
                datestr = f.format(date);
                try {
                    date = f.parse(datestr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            System.out.println("Using date: " + date + " and status: " + status);

            MasterRequestDAO rdao = daofactory.getMasterRequestDAO();
            List<Request> reqs = rdao.getRequests(date, status);

            StringBuffer result = new StringBuffer();

            if (status == null || status.equals("") || status.equals("null"))
                status = "ALL";

            result.append("<auditQuery results=\"" + reqs.size() + "\" date=\"" + datestr + "\" status=\"" + status + "\" >\n");
            for (Request request : reqs) {
                result.append(buildAuditXML(request)).append("\n");
            }
            result.append("</auditQuery>");
            auditResult = result.toString();
        }
	}
}
