/*
 * Sends a text message to a URL by HTTP POST and returns the response body, retrying when the
 * server answers with anything other than 200. Subclasses call the two sendHTTPMessage overloads,
 * and the shorter one only supplies the default timeout. Both overloads share the class-wide
 * logger and retry limit. Errors are logged rather than thrown, so callers see null for every
 * failure.
 */
package imageserver.impl.mii.uclaWebFetch;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.log4j.Logger;

public abstract class HTTPConnector
{
    /**
     * Limits how many non-200 responses are tolerated: each such response counts as one attempt,
     * so at most five POSTs are made.
     */
    private static final int MAX_RETRIES = 5;
    private static final int HTTP_TIMEOUT = 15000;
    protected static Logger LOG = Logger.getLogger("imageserver.impl.mii");

    protected String sendHTTPMessage(String url, String message)
    {
        return sendHTTPMessage(url, message, HTTP_TIMEOUT);
    }
    
    /**
     * Posts the message as UTF-8 XML and returns the body of the first 200 response, read as
     * UTF-8. Returns null if no such response arrives.
     */
    protected String sendHTTPMessage(String url, String message, int timeout)
    {
        HttpURLConnection conn = null;
        boolean success = false;
        String responseString = null;
        int attempts = 0;

        try {
            URL u = new URL(url);

            // A fresh connection is opened on each pass because an HttpURLConnection serves only
            // one request.
            while (attempts < MAX_RETRIES && !success) {
                conn = (HttpURLConnection) u.openConnection();
                if (conn == null) {
                    LOG.debug("Unable to communicate; no URL connection: " + url);
                    return null;
                }

                // Only the connection phase is bounded by this timeout; no read timeout is set
                // here.
                conn.setConnectTimeout(timeout);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
                Writer out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                out.write(message);

                out.flush();
                out.close();

                // -1 marks a failed status read, which then counts as an unusable response and
                // leads to a retry instead of ending the call.
                int responseCode = -1;
                try {
                    responseCode = conn.getResponseCode();
                } catch (Exception ex) {
                    LOG.error("", ex);
                }

                if (responseCode == HttpURLConnection.HTTP_OK) {// 200
                    // A newline is appended after each line, so a non-empty body always ends in a
                    // newline and CRLF line endings come back as LF.
                    BufferedReader dis = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    String input = null;
                    StringBuffer response = new StringBuffer();
                    while ((input = dis.readLine()) != null) {
                        response.append(input + "\n");
                    }
                    dis.close();

                    responseString = response.toString();
                    success = true;

                }
                else if (++attempts == MAX_RETRIES) {

                    LOG.debug("Connection response code unusable, disconnecting: " + responseCode);
                    success = false;
                    
                } else {

                    // A 50 ms pause comes before the next POST. The sleep sits inside the try, so
                    // an interruption ends the retries and is only logged.
                    Thread.sleep(50);
                    LOG.info("Connection was refused, retrying (" + attempts + ")...");

                }

                conn.disconnect();
                conn = null;
            }

        } catch (SocketTimeoutException ste) {

            // An I/O error while opening, writing or reading, including this timeout, leaves the
            // loop at once without further attempts.
            LOG.error("Connection to URL timed out: ", ste);

        } catch (Exception exc) {

            LOG.error("", exc);
        }

        if (!success) {
            LOG.debug("Unable to communicate with URL: " + url);
        }

        conn = null;
        return responseString;

    }
}
