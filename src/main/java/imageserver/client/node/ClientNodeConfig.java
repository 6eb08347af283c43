/*
 * Holds the client node's settings as typed fields, filled from a Properties object with a default
 * for each missing key. Every setter except setConfigFile writes both the field and the matching
 * key in that Properties object. That object is what ClientNode.saveProperties stores, so changes
 * made through the setters are persisted. The config file location itself is never written into
 * the properties. The no-argument constructor leaves props null, so the setters need an instance
 * built from Properties.
 */
package imageserver.client.node;

import java.io.File;
import java.util.Properties;

public class ClientNodeConfig {
    /**
     * Property keys as they appear in the XML properties file.
     */
    static final String PORT = "port";
    static final String HOST = "host";
    static final String PATH = "headerPath";
    static final String OUTDIR = "outDir";
    static final String EXT = "headerFileExt";
    static final String HIBFILE = "archiveHibernateFile";
    static final String NODENAME = "nodeName";
    static final String HSQLDBFILE = "hsqldbProperties";
    static final String RESCUEDIR = "rescueDirectoryPath";
    
    private int port;
    private String host;
    private String headerPath;
    private String outDir;
    private String headerFileExt;
    private String archiveHibernateFile;
    private String nodeName;
    private Properties props;
    private File configFile;
    private String hsqldbProperties;
    private String rescueDirectoryPath;
    
	public ClientNodeConfig () {}

    public ClientNodeConfig(Properties props) {
        this.props = props;
        // A missing port defaults to 5050; a value that is not an integer makes parseInt throw
        // NumberFormatException, so construction fails.
        port = Integer.parseInt(props.getProperty(PORT, "5050"));
        host = props.getProperty(HOST, "localhost");
        // Default slash-separated header path used when the file gives none.
        headerPath = props.getProperty(PATH, "patientid/studyinstuid/seriesinstuid/image_inst_no");
        headerFileExt = props.getProperty(EXT, ".dcm");
        outDir = props.getProperty(OUTDIR, "./out");
        archiveHibernateFile = props.getProperty(HIBFILE, "./config/archive/hibernate.xml");
        nodeName = props.getProperty(NODENAME, "NAMELESS");
        // HSQLDB properties path handed to HsqldbWrapper, which loads its server settings from it.
        hsqldbProperties = props.getProperty(HSQLDBFILE, "./server");
        rescueDirectoryPath = props.getProperty(RESCUEDIR, "./rescue");
    }
    
    public String getHeaderFileExt () {
        return this.headerFileExt;
    }
    
	public void setHeaderFileExt(String headerFileExt) {
		this.headerFileExt = headerFileExt;
        props.setProperty(EXT, headerFileExt);
	}
    
    /**
     * @return the header path
     */
    public String getHeaderPath () {
        return this.headerPath;
    }
    
	public void setHeaderPath(String headerPath) {
		this.headerPath = headerPath;
        props.setProperty(PATH, headerPath);
	}
	
	public String getOutDir () {
	    return this.outDir;
	}
	
	public void setOutDir(String outDir) {
		this.outDir = outDir;
        props.setProperty(OUTDIR, outDir);
	}


	public String getHost () {
	    return this.host;
	}
	
	public void setHost(String host) {
		this.host = host;
        props.setProperty(HOST, host);
	}


	public int getPort () {
	    return this.port;
	}
	
	public void setPort(int port) {
		this.port = port;
        // Stored as text because Properties holds strings only.
        props.setProperty(PORT, String.valueOf(port));
	}

	public String getArchiveHibernateFile() {
		return archiveHibernateFile;
	}

	public void setArchiveHibernateFile(String archiveHibernateFile) {
		this.archiveHibernateFile = archiveHibernateFile;
        props.setProperty(HIBFILE, archiveHibernateFile);
	}

	public void setNodeName(String name) {
	    this.nodeName = name;
        props.setProperty(NODENAME, nodeName);
	}
	
    public String getNodeName() {
        return nodeName;
    }
    
    public void setConfigFile (File configFile) {
        // Only the field changes here; the path is not added to the properties.
        this.configFile = configFile;
    }
    
    public File getConfigFile () {
        return this.configFile;
    }

    public Properties getProperties() {
        // Returns the live Properties object, so changes to it change what saveProperties writes.
        return this.props;
    }
    
    public void setHsqldbPropertiesFile(String file) {
        this.hsqldbProperties = file;
        props.setProperty(HSQLDBFILE, file);
    }
    
    public String getHsqldbPropertiesFile() {
        return hsqldbProperties;
    }
    
    public String getRescueDirectoryPath() {
    	return rescueDirectoryPath;
    }
    
    public void setRescueDirectoryPath(String rescueDirectoryPath) {
    	this.rescueDirectoryPath = rescueDirectoryPath;
    	props.setProperty(RESCUEDIR, this.rescueDirectoryPath);
    }
}
