package imageserver.client;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The imageserver gateway returns copy status as an image status list.
 * This is stored internally in this structure. This can also be used
 * for any other purpose as a container capable of modifiying an image status
 * list in a concurrent safe manner.
 * <p/>
 * <P><B>Overview</B> -- A MoveStatus is used like a 2D array, indexed by end nodes
 * and image keys.
 * <p/>
 * <p/>
 * <P><B>Synchronization</B> -- Only <CODE>setStatus</CODE> is synchronized
 *
 *
 */
public class MoveStatus
{
  public static final String SUCCESS="SUC";
  public static final String ERROR="ERR";
  public static final String MOVE="MOV";
  public static final String PENDING="PEN";


  //~ Static fields/initializers /////////////////////////////////////////////////////////////////

  final static String TEMP_KEY = "temp";

  //~ Instance fields ////////////////////////////////////////////////////////////////////////////

  private String overallStatus;
  private String ticket;
  private String fromNode;
  private String timestamp;

  /**
   * The information from the gateway will be stored in this object.
   */
  private List<ImageStatus> imageStatuses = new ArrayList<ImageStatus>();
  //~ Methods ////////////////////////////////////////////////////////////////////////////////////

  /**
   * Set the status of the node/key update. If the update doesn't exist a new entry will be added.
   * Note that this method is thread safe.
   *
   *
   * @param source the Source node of the image copy.
   * @param target the intended target node for the image
   * @param endNode the actual destination the image is truely at
   * @param imgKey *REQUIRED* the key used on the destination node
   * @param copystatus *REQUIRED* the status indicator
   * @param errmsg the error message (optional)
   * @return true if the status was added
   */
  public synchronized boolean setStatus(String source, String target, String endNode, String imgKey, String copystatus,
    String errmsg)
  {
    // The lookup and the add run under one lock, so two concurrent calls cannot create duplicate
    // rows for the same endNode and imgKey.
    ImageStatus currRow = getStatus(endNode,imgKey);

    if(currRow!=null)
    {
        // Updating an existing row changes only its status and error message. The source and
        // target from the first call are kept.
        currRow.setStatus(copystatus);
        currRow.setErrorMsg(errmsg);
        return true;
    }
    else
    {
        return imageStatuses.add(new ImageStatus(source,target,endNode,imgKey,copystatus,errmsg));
    }    
  }

  /**
   * Returns an ImageStatus object by destination and input imgKey
   *
   *
   * @param endNode the destination node
   * @param imgKey the image key
   * @return the matching status, or null if there is none
   */
  public ImageStatus getStatus(String endNode, String imgKey)
  {
      // Unsynchronized read. Matching ignores case, so "NodeA"/"k1" finds a row stored as
      // "nodea"/"K1". Stored rows need non-null end node and image.
      for(ImageStatus r:imageStatuses)
      {
          if(r.getEndNode().equalsIgnoreCase(endNode) && r.getImage().equalsIgnoreCase(imgKey))
            return r;
      }
      return null;
  }
  
  public ImageStatus getActiveMoveStatus(){
	  for(ImageStatus r:imageStatuses)
      {
          // Returns the first row whose status is MOV, ignoring case.
          if(r.getStatus().equalsIgnoreCase(MoveStatus.MOVE))
            return r;
      }
	  return null;
  }

  /**
   * Print a table of status information to the stream specified.
   *
   * @param out the output stream to print table
   */
  public void printStatusTable(PrintStream out)
  {
      // Sorts the stored list in place, which also changes the order seen through
      // getImageStatuses.
      Collections.sort(imageStatuses);
      for (ImageStatus r : imageStatuses)
      {
          out.println(r.toString());
      }
  }

  /**
   * Return a string describing the status update table info.
   *
   * @return a larger string describing the info.
   */
  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("[MoveStatus: #imgs:" + imageStatuses.size());
    for (ImageStatus r : imageStatuses)
    {
      buffer.append(r.toString());
    }
    buffer.append("]");

    return buffer.toString();
  }

  /**
   * @return the list of image statuses
   */
  public List<ImageStatus> getImageStatuses()
  {
    // Returns the live list. Changes made through it bypass the lock in setStatus.
    return imageStatuses;
  }

  public boolean isDone()
  {
    // An unset overallStatus (no reply yet) is not done. The comparison is case-sensitive, and
    // PEN and MOV count as not done.
    if(MoveStatus.SUCCESS.equals(overallStatus) || MoveStatus.ERROR.equals(overallStatus))
        return true;
    return false;
  }

  //Getters/Setters

public String getFromNode() {
	return fromNode;
}

public void setFromNode(String fromNode) {
	this.fromNode = fromNode;
}

public String getOverallStatus() {
	return overallStatus;
}

public void setOverallStatus(String overallStatus) {
	this.overallStatus = overallStatus;
}

public String getTicket() {
	return ticket;
}

public void setTicket(String ticket) {
	this.ticket = ticket;
}

public String getTimestamp() {
	return timestamp;
}

public void setTimestamp(String timestamp) {
	this.timestamp = timestamp;
}


}
