package imageserver.tracker.db;

import imageserver.tracker.Request;

import java.util.Date;
import java.util.List;

/**
 * Ids returned by insertMasterRequest are the requestId every other method here expects.
 */
public interface MasterRequestDAO {

  /** Add the given master request to the db.
   * @return the request id assigned to this request
   */
  public int insertMasterRequest(Request req);

  /** Get the Request for the given id. */
  public Request getMasterRequest(int requestId);

  /** Get the status of the given master request. */
  public String getStatus(int requestId);

  /** Set the status of the given request. */
  public void setStatus(int requestId, String status);


  /** Get the type for the given master request. */
  public String getRequestType(int requestId);

  /** Set the request type for the given request. */
  public void setRequestType(int requestId, String requestType);

  /** Get the fromNode for the given master request. */
  public String getFromNode(int requestId);

  /** Set the fromNode for the given request. */
  public void setFromNode(int requestId, String fromNode);

  /** Update the given request's status. */
  public void updateStatus(
      Integer requestId,
      String status);

  /**
   * Returns the requests that match both the given date and the given status.
   */
  public List<Request> getRequests(Date date, String status);
}
