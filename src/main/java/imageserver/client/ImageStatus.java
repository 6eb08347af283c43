package imageserver.client;

/**
 * One row of a MoveStatus: an image key on its way from a source to an end node.
 * Rows sort by end node, then image key.
 */
public class ImageStatus implements Comparable<ImageStatus>
{
  private String source;
  private String target;
  private String endNode;
  private String image;
  private String status;
  private String errorMsg;
  private String timestamp;
  private String tryNo;

  public ImageStatus(String source, String target, String endNode, String image, String status, String errorMsg)
  {
    this.source = source;
    this.target = target;
    this.endNode = endNode;
    this.image = image;
    this.status = status;
    this.errorMsg = errorMsg;
  }

  public int compareTo(ImageStatus o)
  {
    int c = String.valueOf(endNode).compareToIgnoreCase(String.valueOf(o.endNode));
    return c != 0 ? c : String.valueOf(image).compareToIgnoreCase(String.valueOf(o.image));
  }

  @Override
  public String toString()
  {
    return source + " -> " + target + " (" + endNode + ") " + image + " " + status
      + (tryNo == null ? "" : " try " + tryNo) + (timestamp == null ? "" : " " + timestamp)
      + (errorMsg == null || errorMsg.length() == 0 ? "" : " " + errorMsg);
  }

  public void setSource(String source)
  {
    this.source = source;
  }

  public void setTarget(String target)
  {
    this.target = target;
  }

  public String getEndNode()
  {
    return endNode;
  }

  public void setEndNode(String endNode)
  {
    this.endNode = endNode;
  }

  public String getImage()
  {
    return image;
  }

  public String getStatus()
  {
    return status;
  }

  public void setStatus(String status)
  {
    this.status = status;
  }

  public void setErrorMsg(String errorMsg)
  {
    this.errorMsg = errorMsg;
  }

  public void setTimestamp(String timestamp)
  {
    this.timestamp = timestamp;
  }

  public void setTryNo(String tryNo)
  {
    this.tryNo = tryNo;
  }
}
