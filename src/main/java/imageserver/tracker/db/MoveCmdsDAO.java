package imageserver.tracker.db;

import imageserver.tracker.Command;
import imageserver.tracker.MoveCmd;

import java.util.Collection;
import java.util.List;

public interface MoveCmdsDAO
{
  public enum MoveCmdsCol
  {
    ID,
    IMAGEKEY,
    SCOPE,
    RID,
    STATUS,
    TRYNUM,
    ERRMSG,
    TONODE,
    FROMNODE,
    ENDNODE,
    UPDATEDTSTAMP,
    CREATEDTSTAMP;
  }

  public int insertMoveCmd(MoveCmd moveCmd);
  public MoveCmd getMoveCmd(int id);

  /** Update record, incrementing the try num. */
  public void incrementTryNum(
      int id,
      String imageKey,
      String scope,
      String toNode,
      String fromNode);

  /**
   * This overload finds the record by id alone, while the one above uses five keys.
   */
  public void incrementTryNum(int id);

  /** Updates the status of the given job. */
  public void updateStatus(
      int id,
      String imageKey,
      String scope,
      String status,
      String errMsg,
      String endNode);

	/**
	 * The wildcard return type lets callers read Commands but not add to the collection.
	 */
	public Collection<? extends Command> getCmdListForReq(int requestId);

	public List<Command> getCmdListForTask(int id, String imageKey, String fromNode);

	/**
	 * Keyed on toNode, while getCmdListForTask is keyed on fromNode.
	 */
	public Command getNewestMoveCmd(int id, String imageKey, String toNode);
}
