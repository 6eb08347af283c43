/*
 * Holds a move command's scope, source node and destination node on top of the fields it inherits
 * from Command. toXML renders these fields as one self-closing move element. ISTracker's audit
 * output merges these elements with find commands, sorted by creation timestamp.
 */
package imageserver.tracker;

import imageserver.model.Patient;
import imageserver.tracker.ISTracker.TrkrConst;

import java.sql.Timestamp;

/**
 * A move command of a tracked request.
 */
public class MoveCmd extends Command {

	private String scope;
	private String fromNode;
	private String toNode;

	public String getScope() {
		return scope;
	}
	public void setScope(String scope) {
		this.scope = scope;
	}
    public String getFromNode() {
        return fromNode;
    }
    public void setFromNode(String fromNode) {
        this.fromNode = fromNode;
    }
    public String getToNode() {
        return toNode;
    }
    public void setToNode(String toNode) {
        this.toNode = toNode;
    }

    public String toXML() {
        String xml = "<move " +
        TrkrConst.FROM + "=\"" + getFromNode() + "\" " +
        TrkrConst.TO + "=\"" + getToNode() + "\" " +
        TrkrConst.END + "=\"" + getEndNode() + "\" " +
        TrkrConst.IMG + "=\"" + getImageKey() + "\" " +
        TrkrConst.STATUS+ "=\"" + getStatus() + "\" " +
        TrkrConst.TRYNUM + "=\"" + getTryNum() + "\"";
        // The error message is added only when present, and it is escaped because it can contain
        // free text.
        if (getErrMsg() != null)
            xml += " " + TrkrConst.ERRMSG + "=\"" + Patient.escapeXmlAttribute(getErrMsg()) +"\"";
        // The updated timestamp is preferred, so the element shows the latest change. A command
        // never updated falls back to its creation time.
        Timestamp ts = getUpdatedTstamp() == null ?
                        getCreatedTstamp() :
                        getUpdatedTstamp() ;
        xml += " timestamp=\"" + ts + "\"";
		xml += "/>";
        return xml;
    }
}
