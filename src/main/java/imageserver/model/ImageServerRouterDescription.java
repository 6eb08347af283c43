/*
 * Describes an image server router by name, address, port and servlet path, and keeps a running
 * load count next to a capacity limit. toXMLString writes a self-closing router element with every
 * field except load, so the load count does not survive that XML form. The load changes only
 * through the synchronized methods, which lets callers on different threads count work on one
 * shared instance.
 */
package imageserver.model;

/**
 * This class represents an image server router
 */
public class ImageServerRouterDescription {

  private String name = null;
  private String ipAddress = null;
  private String servlet = null;
  private int port = 0;
  /**
   * Defaults to 1 unless the five-argument constructor sets a different limit.
   */
  private int maxCapacity = 1;
  private int load = 0;

  public ImageServerRouterDescription(String name, String ipAddress, String servlet, int port) {
    this.name = name;
    this.ipAddress = ipAddress;
    this.port = port;
    this.servlet = servlet;
  }
  public ImageServerRouterDescription(String name, String ipAddress, String servlet, int port, int maxCapacity) {
    this.name = name;
    this.ipAddress = ipAddress;
    this.port = port;
    this.servlet = servlet;
    this.maxCapacity = maxCapacity;
  }


  public String getName() {
    return name;
  }

  public String getIPAddress() {
    return ipAddress;
  }

  public String getServlet() {
    return servlet;
  }


  public int getPort() {
    return port;
  }

  public int getMaxCapacity() {
    return maxCapacity;
  }

  public int getLoad() {
    return load;
  }


  public void setName(String x) {
    name = x;
  }

  public void setIPAddress(String x) {
    ipAddress = x;
  }

  public void setServlet(String x) {
    servlet = x;
  }

  public void setPort(int x) {
    port = x;
  }

  public void setMaxCapacity(int x) {
    maxCapacity = x;
  }

  /**
   * Synchronized because load++ and load-- are read-modify-write steps; concurrent unsynchronized
   * calls could overwrite each other's update.
   */
  public synchronized void incrementLoad() {
    load++;
  }

  public synchronized void decrementLoad() {
    load--;
  }

  public synchronized void setLoad(int x) {
    load = x;
  }



  public  String toXMLString() {
    return new String("<router name=\""+name+"\" ipAddress=\""+ipAddress+"\" port=\""+port+"\" servlet=\""+servlet+"\" maxCapacity=\""+maxCapacity+"\"/>");
  }

}
