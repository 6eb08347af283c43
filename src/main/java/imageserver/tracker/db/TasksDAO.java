/*
 * Declares storage operations for tasks, looked up by id or by a request id, key and node triple.
 */
package imageserver.tracker.db;

import imageserver.tracker.Task;

import java.util.List;
import java.util.Set;

public interface TasksDAO {

  public int insertTask(Task task);
  public Task getTask(int taskId); 
  public int getId(int reqID, String key, String node);
  public String getStatus(int reqID, String key, String node);
  
  /**
   * Keyed like getId and getStatus, by request id, key and node.
   */
  public void updateStatus(
      int reqID,
      String key,
      String node,
      String status);

  public void addTaskSet(Set<Task> taskSet);

  public List<Task> getTasksForReqID(int requestId);

  public List<String> getImagesForReqID(int requestId);

  public boolean allSucceeded(int requestId);
}
