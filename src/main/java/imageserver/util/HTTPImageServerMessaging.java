/*
 * Sends string messages to a servlet on another node over HTTP GET, putting the URL-encoded
 * message into one query parameter. The target is either the stored address, port, servlet path
 * and parameter name set by the constructors or setters, or one passed with each call. Both
 * blocking sendMessage variants retry up to MAX_RETRIES times. One returns the response body as a
 * string and the other streams it into a caller's OutputStream, each through
 * readResultInputStream. sendAsyncMessage hands the string variant to a fixed thread pool that
 * initThreading creates on first use.
 */
package imageserver.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/********************************************************************
 * Manages communications and messaging between image server nodes.
 * Just a simple wrapper for HTTP communications between servlets.
 *
 */
public class HTTPImageServerMessaging implements ImageServerMessaging
{
    private static Logger LOG = Logger.getLogger(HTTPImageServerMessaging.class);

    /**
     * At most 5 attempts with 4 sleeps of 20 s between them. That is 80 s of sleep plus up to 15 s
     * of connect timeout and 5 min of read timeout per attempt.
     */
    protected static final int MAX_RETRIES = 5;     // Total number of times to retry a connection
    protected static final int HTTP_TIMEOUT = 15000;      // 15 second connect timeout
    protected static final int HTTP_READ_TIMEOUT = 300000; // 5 minute read timeout
    protected static final int RETRY_SLEEP = 20000;        // Milliseconds to sleep between attempted reconnects.

    /**
     * Default target for the one-argument sendMessage overloads; the port is kept as text because
     * it is only concatenated into the URL.
     */
    protected String _ipAddress = null;
    protected String _port = null;
    protected String _servletPath = null;
    protected String _servletParam = null;

	/**
	 * Thread pool for sendAsyncMessage, null until initThreading runs; every async send on this
	 * instance shares it.
	 */
	protected ExecutorService service = null;
	/**
	 * Size of the fixed pool; while five threads are busy, further async sends wait in the pool's
	 * queue.
	 */
	private int maxThreads = 5; //TODO: Make configrable or equivalent
	/**
	 * When true, each step of the string sendMessage is logged at debug level.
	 */
	private boolean verbose = false;

	/**
	 * Leaves all four target fields null, so they must be set through the setters before the
	 * one-argument sends; otherwise the URL is built with the text "null" in each place.
	 */
	public HTTPImageServerMessaging(){
		this(null, null, null, null);
	}
	public HTTPImageServerMessaging(final String address, final String port, final String servletParam, final String servletPath){
		_ipAddress = address;
		_port = port;
		_servletParam = servletParam;
		_servletPath = servletPath;
	}
	/**
	 * Same as the String-port constructor, with the port turned into its decimal text, so 8080
	 * becomes "8080".
	 */
	public HTTPImageServerMessaging(final String address, final int port, final String servletParam, final String servletPath){
		_ipAddress = address;
		_port = String.valueOf(port);
		_servletParam = servletParam;
		_servletPath = servletPath;
	}
    /**
     *
     * @param servletUrl  contains http://host:port/servletPath
     */
    public HTTPImageServerMessaging(final String servletUrl, final String servletParam)
    {
        try
        {
            URL newurl = new URL(servletUrl);
            this._ipAddress = newurl.getHost();
            this._port = String.valueOf(newurl.getPort());
            this._servletParam = servletParam;
            this._servletPath = newurl.getPath().substring(1);
        }
        catch (MalformedURLException e)
        {
            // A malformed URL is only logged, and the fields it would have set stay null.
            LOG.error(e);
        }
    }

    @Override
	public String sendMessage(final String message)
    {
        return sendMessage(message, _ipAddress, _port, _servletPath, _servletParam);
    }
    public boolean sendMessage(final String message, final OutputStream out)
    {
        return sendMessage(message, _ipAddress, _port, _servletPath, _servletParam, out);
    }

    @Override
	public boolean sendAsyncMessage(final String message, final String address,
    		final String port, final String servletPath, final String servletParam) {
		// Creates the pool on the first async send; initThreading rechecks under its lock, so
		// concurrent first calls still make only one pool.
		if(service == null) {
			initThreading();
		}

		service.execute(new Runnable() {
			@Override
			public void run() {
				sendMessage(message,address,port,servletPath,servletParam);
			}
		});

		// Returns true once the task is queued; the task discards the outcome of the send and its
		// response body.
		return true;
	}

    public String sendMessage(final String message, final String ipAddress, final String port,
                              final String servletPath, final String servletParam)
    {
        HttpURLConnection conn = null;
        String result = "Unsuccessful";
        int attempts = 0;
        String url = null;
        boolean success = false;
        try
        {
            final String urlPart = "http://" + ipAddress + ":" + port + "/" + servletPath+"?"+servletParam+"=";

            url = urlPart + URLEncoder.encode(message, "UTF-8");

            if (verbose) LOG.debug("URL: " + urlPart);

            final URL u = new URL(url);
            // Loops until a 200 response is read or attempts reaches MAX_RETRIES; attempts grows
            // only on a non-200 result, so a success leaves the loop through the success flag.
            while (attempts < MAX_RETRIES && !success) {
            	if (verbose) LOG.debug("Try #" + attempts);
                conn = (HttpURLConnection) u.openConnection();
                if (conn == null)
                {
                    LOG.error("Unable to communicate with node; no URL connection: " + url);
                    return result;
                }
                if (verbose)LOG.debug("Got connection");
                // Each attempt opens a new connection, so the timeouts are set again every time.
                conn.setConnectTimeout(HTTP_TIMEOUT);           //set the timeout
                conn.setReadTimeout(HTTP_READ_TIMEOUT);

                int responseCode = -1;
                try{
                	if (verbose)LOG.debug("Getting response code");
                	// A ConnectException or a timeout leaves responseCode at -1, so the attempt
                	// counts as failed and is retried.
                	responseCode = conn.getResponseCode();
                } catch(ConnectException | SocketTimeoutException ce){
                	LOG.info("Can't connect to url:  " + urlPart + " (xml payload supressed)"
+ " reason: "+ce.getMessage() + " try#:" + (attempts+1) + " of:" + MAX_RETRIES );
                }

                if (verbose)LOG.debug("Got response code: "+responseCode);
                // Only HTTP 200 counts as success; the second response code and message calls
                // below only feed the verbose log.
                if (responseCode == HttpURLConnection.HTTP_OK)  {
                    InputStream ins = conn.getInputStream();
                    if (verbose)LOG.debug("Got input stream.");
                    int respcode = conn.getResponseCode();
                    if (verbose) LOG.debug("HTTP Response code = " + respcode);
                    String respmsg = conn.getResponseMessage();
                    if (verbose) LOG.debug("Response: "+respmsg);
                    // readResultInputStream closes ins through its buffer wrapper, so the close
                    // below is a second close of the same stream.
                    result = readResultInputStream(ins);
                    if (ins != null) {
                        ins.close();
                    }
                   success = true;
               }
               else if (++attempts == MAX_RETRIES)
                {
                    LOG.info("Connection response code unusable, disconnecting: " + responseCode);
                   success = false;
                }
                else {
                        // sleep and try resending message
                        Thread.sleep(RETRY_SLEEP);
                }
               // Disconnects after every attempt, successful or not, before the next connection is
               // opened.
               conn.disconnect();
               conn = null;

            }
        }
        catch (SocketTimeoutException ste) {
            // Timeouts in getResponseCode are handled inside the loop, so this catch sees timeouts
            // that escape it, such as one while reading the body; it ends the retries.
            LOG.error("Connection to node timed out: ",ste);
        }
        catch (Exception exc)
        {
            // Any other exception, including an IOException other than a connect failure or
            // timeout and an interrupted sleep, also ends the loop without further attempts.
            LOG.error("Comm exception", exc);
        }
        if(!success){
        	LOG.debug("Unable to communicate with node: " + url);
        }
        LOG.debug("Message sent: " + message);
        conn = null;

        // Returns the body of the 200 response, or "Unsuccessful" when no body was read.
        return result;
    }

    /**
     * Streams the response body into out. On failure nothing from the server is written, except
     * when reading the body fails midway: what was read is written, and the send counts as failed.
     * @return whether the whole response was written to out.
     */
    public boolean sendMessage(final String message, final String ipAddress, final String port,
                              final String servletPath, final String servletParam,final OutputStream out)
    {
        HttpURLConnection conn = null;
        String result = "Unsuccessful";
        int attempts = 0;
        String url = null;
        boolean success = false;
        try
        {
             // Same URL form as the string variant: only the message is UTF-8 form-encoded.
             url = "http://" + ipAddress + ":" + port + "/" + servletPath+"?"+servletParam+"="+URLEncoder.encode(message, "UTF-8");
             final URL u = new URL(url);
             while (attempts < MAX_RETRIES && !success) {
                 conn = (HttpURLConnection) u.openConnection();
                 if (conn == null) {
                     LOG.error("Unable to communicate with node; no URL connection: " + url);
                     out.write(result.getBytes());
                 }
                 conn.setConnectTimeout(HTTP_TIMEOUT); // set the timeout
                 conn.setReadTimeout(HTTP_READ_TIMEOUT);

                 // Stays -1 when the connect fails or times out, so that attempt counts as failed
                 // and is retried.
                 int responseCode = -1;
                 try {
                  responseCode = conn.getResponseCode();
                 } catch (final ConnectException | SocketTimeoutException ce) {
                 	LOG.info("Can't connect to url:  " + 
                			 ce.getMessage() + " try#:" + (attempts+1) + " of:" + MAX_RETRIES );
                 }

                 if (responseCode == HttpURLConnection.HTTP_OK)  {
                     final InputStream ins = conn.getInputStream();
                     conn.getResponseCode();
                     conn.getResponseMessage();
                     // Bytes are copied unchanged into out; out is neither flushed nor closed
                     // here, so the caller keeps ownership of it.
                     readResultInputStream(ins,out);
                     if (ins != null) {
                         ins.close();
                     }
                    success = true;
                }
                else if (++attempts == MAX_RETRIES)
                 {
                     LOG.info("Connection response code unusable, disconnecting: " + responseCode);
                    success = false;
                 }
                 else {
                         // sleep and try resending message
                         Thread.sleep(RETRY_SLEEP);
                 }
                conn.disconnect();
                conn = null;

             }
         }
         catch (SocketTimeoutException ste) {
             LOG.error("Connection to node timed out: ",ste);
         }
         catch (Exception exc)
         {
             LOG.error(exc);
         }
         if(!success){
         	LOG.debug("Unable to communicate with node: " + url);
         }
         LOG.debug("Message sent: " + message);
         conn = null;
         // True only when a 200 response was read to its end into out.
         return success;
    }

    /**
     * Reads ins to its end, decoding each chunk of up to 16384 bytes with the platform default
     * charset, and closes ins through the buffer wrapper.
     */
    public String readResultInputStream(final InputStream ins) throws IOException
    {
        final StringBuffer sbuf = new StringBuffer();
        BufferedInputStream br = null;
        try
        {
            br = new BufferedInputStream(ins);
            final byte[] b = new byte[16384];
            int len;
            while ((len = br.read(b)) != -1)
            {
               sbuf.append(new String (b,0, len));
            }
            br.close();
        }
        catch (Exception ex)
        {
            LOG.error(ex);
            // The exception is logged and then rethrown, so callers still see the failure.
            throw ex;
        }
        return sbuf.toString();
    }

    /**
     * Copies ins to out in chunks of up to 16384 bytes and closes ins once the copy completes; out
     * is left open.
     */
    public void readResultInputStream(final InputStream ins, final OutputStream out) throws IOException
    {
        BufferedInputStream br = null;
        try
        {
            br = new BufferedInputStream(ins);
            final byte[] b = new byte[16384];
            int len;
            while ((len = br.read(b)) != -1)
            {
               out.write(b, 0, len);
            }
            br.close();
        }
        catch (Exception ex)
        {
            LOG.error(ex);
            throw ex;
        }
    }
    /**
     * @return Returns the ipAddress.
     */
    public String getIpAddress() {
        return _ipAddress;
    }
    /**
     * @param ipAddress
     *            The ipAddress to set.
     */
    public void setIpAddress(final String ipAddress) {
        _ipAddress = ipAddress;
    }
    /**
     * @return Returns the port.
     */
    public String getPort() {
        return _port;
    }
    /**
     * @param port
     *            The port to set.
     */
    public void setPort(final String port) {
        _port = port;
    }
    /**
     * @return Returns the _servletParam.
     */
    public String getServletParam() {
        return _servletParam;
    }
    /**
     * @param servletParam
     *            The _servletParam to set.
     */
    public void setServletParam(final String servletParam) {
        _servletParam = servletParam;
    }
    /**
     * @return Returns the _servletPath.
     */
    public String getServletPath() {
        return _servletPath;
    }
    /**
     * @param servletPath
     *            The _servletPath to set.
     */
    public void setServletPath(final String servletPath) {
        _servletPath = servletPath;
    }
    /**
     * Synchronized and rechecks service, so only the first caller creates the pool and later calls
     * return at once.
     */
    public synchronized void initThreading(){
		if(service != null) {
			return;
		}
		service = Executors.newFixedThreadPool(this.maxThreads);
		LOG.info("Messing created with #threads: "+this.maxThreads);
	}
}
