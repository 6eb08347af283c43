/*
 * Holds the location of an image server tracker: its name, address, port and servlet path, plus a
 * separate servlet parameter. Callers use the getters and setters, and toXMLString writes the
 * values out as a self-closing tracker element.
 */
package imageserver.model;

/**
 * This class represents an image server tracker
 */
public class ImageServerTrackerDescription {

  private String name = null;
  private String ipAddress = null;
  private String servlet = null;
  private int port = 0;
  /**
   * Not set by the constructor and left out of toXMLString, so it stays null until setServletParam
   * is called.
   */
  private String servletParam;

  /**
   * 
   * @param name
   * @param ipAddress
   * @param servlet
   * @param port
   */
  public ImageServerTrackerDescription(String name, String ipAddress, String servlet, int port) {
    this.name = name;
    this.ipAddress = ipAddress;
    this.port = port;
    this.servlet = servlet;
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

  /**
   * Values are inserted without escaping, and a null field is written as the text null.
   */
  public  String toXMLString() {
    return new String("<tracker name=\""+name+"\" ipAddress=\""+ipAddress+"\" port=\""+port+"\" servlet=\""+servlet+"\" />");
  }

  /**
   * @return the servletParam
   */
  public String getServletParam() {
    return servletParam;
  }

  /**
   * @param servletParam the servletParam to set
   */
  public void setServletParam(String servletParam) {
    this.servletParam = servletParam;
  }

}
