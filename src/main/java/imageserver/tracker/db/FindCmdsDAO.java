package imageserver.tracker.db;

import imageserver.tracker.Command;
import imageserver.tracker.FindCmd;

import java.util.List;

public interface FindCmdsDAO
{
	public enum FindCmdsCol
	{
		ID,
		RESULT,
		ERRMSG,
		IMAGESFOUND,
		QUERY,
		IMAGEKEY,
		TRYNUM,
		CREATEDTSTAMP,
		UPDATEDTSTAMP,
		RID,
		ENDNODE,
		CURNODE;
	}
  public int insertFindCmd(FindCmd cmd);
  public FindCmd getFindCmd(int id);
  /**
   * These lookups pick a command by the request id, imageKey and endNode together; updateStatus
   * sets the newest command of the request id and imageKey, whatever its endNode.
   */
  public void incrementTryNum(int requestId, String imageKey, String endNode);
  public void updateStatus(int requestId, String imageKey, String status);
  public List<Command> getCmdList(int requestId, String imageKey, String endNode);
  public List<Command> getCmdListForReq(int requestId);
  /**
   * Stored records use the columns named in FindCmdsCol.
   */
  public void logAsynchFindCmd(FindCmd cmd);
  public Command getNewestAsyncCmd(int requestId, String imageKey, String endNode);
}
