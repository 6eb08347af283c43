package imageserver.impl.utilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * POSTs one XML request (text/xml, UTF-8) to a URL through a connection manager shared by all
 * threads, and keeps the HTTP status code and message of the last answer.
 */
public class HttpXMLMultiThreadedClientWrapper {

	private static final MultiThreadedHttpConnectionManager MANAGER = new MultiThreadedHttpConnectionManager();

	private String url;
	private String request;
	private int connectionTimeout = 0;
	private int responseTimeout;
	private int httpResponseCode = -1;
	private String httpResponseMessage = null;

	public HttpXMLMultiThreadedClientWrapper(String url, String request, int responseTimeout) {
		this.url = url;
		this.request = request;
		this.responseTimeout = responseTimeout;
	}

	public void setConnectionTimeout(int millis) {
		connectionTimeout = millis;
	}

	public void setResponseTimetout(int millis) {
		responseTimeout = millis;
	}

	public int getHttpResponseCode() {
		return httpResponseCode;
	}

	public String getHttpResponseMessage() {
		return httpResponseMessage;
	}

	public String receiveAsString(int tries) throws IOException {
		return new String(receive(tries), "UTF-8");
	}

	public ByteArrayInputStream receiveAsStream(int tries) throws IOException {
		return new ByteArrayInputStream(receive(tries));
	}

	/**
	 * Sends the request, making up to tries attempts while the transport fails; the last
	 * failure is thrown. Any HTTP answer ends the attempts, and its body is returned.
	 */
	private byte[] receive(int tries) throws IOException {
		HttpClient client = new HttpClient(MANAGER);
		client.setConnectionTimeout(connectionTimeout);
		client.setTimeout(responseTimeout);
		for (int attempt = 1; ; attempt++) {
			PostMethod post = new PostMethod(url);
			post.setRequestHeader("Content-Type", "text/xml; charset=UTF-8");
			post.setRequestBody(request);
			try {
				httpResponseCode = client.executeMethod(post);
				httpResponseMessage = post.getStatusText();
				byte[] body = post.getResponseBody();
				return (body == null) ? new byte[0] : body;
			} catch (IOException e) {
				if (attempt >= tries)
					throw e;
			} finally {
				post.releaseConnection();
			}
		}
	}
}
