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
      int requestId,
      String imageKey,
      String toNode,
      String endNode,
      String errMsg);

  /**
   * This overload finds the record by id alone, while the one above uses four keys.
   */
  public void incrementTryNum(int id);

  /** Updates the status of the given job. */
  public void updateStatus(
      int requestId,
      String imageKey,
      String toNode,
      String endNode,
      String status,
      String errMsg);

	/**
	 * The wildcard return type lets callers read Commands but not add to the collection.
	 */
	public Collection<? extends Command> getCmdListForReq(int requestId);

	public List<Command> getCmdListForTask(int requestId, String imageKey, String endNode);

	/**
	 * Keyed on endNode, like getCmdListForTask.
	 */
	public Command getNewestMoveCmd(int requestId, String imageKey, String endNode);
}
