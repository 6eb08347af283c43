package imageserver.router;

import imageserver.model.ImageServerDataQueryDescription;

import java.io.OutputStream;

/**
 * A named service that answers a data query either as a returned string or by writing to a stream
 * the caller supplies.
 */
public abstract class DataService {
	/*
	 * name is the name of the service
	 */
	private String name = null;
	/*
	 * This is where the resources are located on the file system.
	 */
	private String resourcesDir = null;

	public DataService(String name) {
		this.name = name;
	}

	/**
	 * Stays null until set.
	 */
	public void setResourcesDir(String resourcesDir) {
		this.resourcesDir = resourcesDir;
	}
	
	public abstract String invoke(ImageServerDataQueryDescription description) throws RuntimeException;
	public abstract void invoke(ImageServerDataQueryDescription description, OutputStream out) throws RuntimeException;
	
	public String getResourcesDir() {
		return resourcesDir;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
