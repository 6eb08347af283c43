package imageserver.archive.dcmrcv;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * The DICOM receiver's settings, read from a properties file (dcmrcv.cfg).
 */
public class Configuration extends Properties {

	public static final long serialVersionUID = 1L;

	public Configuration(URL url) {
		try (InputStream in = url.openStream()) {
			load(in);
		} catch (IOException e) {
			throw new RuntimeException("Could not read " + url, e);
		}
	}
}
