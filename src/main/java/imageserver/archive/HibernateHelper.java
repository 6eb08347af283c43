package imageserver.archive;

import java.io.File;

import org.hibernate.cfg.Configuration;

/**
 * Loads a Hibernate configuration file from a file-system path.
 */
public class HibernateHelper {

	/**
	 * Returns the configuration read from the given hibernate config file.
	 */
	public static Configuration getConfiguration(String filePath) {
		return new Configuration().configure(new File(filePath));
	}
}
