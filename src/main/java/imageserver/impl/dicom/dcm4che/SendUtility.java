/*
 * Sends a DICOM file by building a connection URL and passing it, with the file path, to DcmSnd's
 * main, rethrowing failures unchecked.
 */
package imageserver.impl.dicom.dcm4che;

import imageserver.impl.dicom.dcm4che.send.DcmSnd;

import org.apache.log4j.Logger;

public class SendUtility {

	static Logger LOG = Logger.getLogger(SendUtility.class);
	
	public static void send(String protocol, String callingAET,
			String calledAET, String host, String port, String filePath) {
		String dcmURL = protocol + "://" + calledAET + ":" + callingAET + "@"
				+ host + ':' + port;
		LOG.info("Send using DICOM URL: " + dcmURL);
		String[] argz = { dcmURL, filePath };
		try {
			DcmSnd.main(argz);
		} catch (Exception e) {
			LOG.error("", e);
			throw new RuntimeException("Send Failed: ",e);
		}
	}

}
