/*
 * Runs one client node: a socket server on its own thread, an HSQLDB server and a Hibernate-backed
 * archive, all set up from a ClientNodeConfig that is read from an XML properties file and written
 * back to it. startSocketServer and startArchive can run in either order, because whichever runs
 * second hands the archive to the server. The server reports transfers back through
 * addDownloadInfo, and getNodeThroughput sums those records. shutdown needs the socket server to
 * have been started, since stopSocketServer uses the server and its thread without null checks.
 */
package imageserver.client.node;

import imageserver.archive.HibernateHelper;
import imageserver.archive.ImageServerArchiveImpl;
import imageserver.archive.TransactionManagedArchive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class ClientNode implements DownloadInfoListener {
    private static Logger LOG = Logger.getLogger(ClientNode.class);
    
    private NIOServer server;
    private ClientNodeConfig config ;
    private TransactionManagedArchive archive;
    private Thread socketServerThread;

    private SessionFactory fact;
    /**
     * Records keyed by image key; adding a second record with the same key replaces the first.
     */
    private Map<String, DownloadInfo> downloadInfo = new HashMap<String, DownloadInfo>();
    private HsqldbWrapper hsqldbWrapper;

    

    public ClientNode (ClientNodeConfig cfg) {
        if (cfg == null)
            throw new RuntimeException("Client Config is null");
        this.config = cfg;
    }

    public static ClientNode loadFromFile(File configFile) throws InvalidPropertiesFormatException, IOException {
        LOG.debug("Config file: "+ configFile);
        FileInputStream fis = new FileInputStream(configFile);
        Properties props = new Properties();
        // Keys missing from the file fall back to the defaults in the ClientNodeConfig
        // constructor.
        props.loadFromXML(fis);
        ClientNodeConfig config = new ClientNodeConfig(props);
        // Kept so that saveProperties writes back to the same file.
        config.setConfigFile(configFile);
        return new ClientNode(config);
    }
    
    public void shutdown() {
        stopSocketServer();
        stopArchive();
        // Settings are saved last, so the host found by startSocketServer and any setter changes
        // are included.
        saveProperties();
    }
        
    public boolean startSocketServer() {
    	String host = config.getHost();

    	try {
    		// The machine's host name replaces the configured host and is stored back into the
    		// config; if it can't be resolved, the configured host is used.
    		InetAddress addr = InetAddress.getLocalHost();
    		host = addr.getHostName();
    	    config.setHost(host);
    		LOG.info("Starting server on host: "+host);
    	} catch (UnknownHostException e) {
    		LOG.error("",e);
    	}

        try {
            server = new NIOServer(host, config.getPort());
            // Only set when startArchive ran first; otherwise startArchive passes the archive to
            // the server later.
            if (getArchive() != null)
                server.setLocArchive(getArchive());
            // The server calls addDownloadInfo on this node for each transfer it tracks.
            server.setDownloadInfoListener(this);
            LOG.debug("OUTDIR: " + config.getOutDir());
            createOutDir(config.getOutDir());
            socketServerThread = new Thread(server);
            socketServerThread.start();
            // Polls every 300 ms until the server reports running, with no time limit; interrupts
            // are ignored.
            while (!server.isRunning())
            	try{
            		Thread.sleep(300);
            	} catch (InterruptedException ie) {}
        } catch (Exception e) {
            LOG.error("", e);
            // Any failure while building or starting the server is logged and reported as false.
            return false;
        }
        return true;
    }
    
    public void stopSocketServer() {
        LOG.info("Stoppping socket server.");
        server.stop();
        server = null;
        if (socketServerThread.isAlive()) {
            // Sleeps three times for 5 seconds, 15 seconds in all, whether or not the thread ends
            // sooner, then checks once more.
            for (int i=0; i < 3 ; i++) {
                LOG.debug("Trying to stop socket server but it's still alive, darnit");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    
                }
            }
            if (socketServerThread.isAlive()) {
                LOG.debug("We're getting aggressive now");
                // Interrupts the thread, which only ends it if the server's loop reacts to
                // interruption.
                socketServerThread.interrupt();
            }
            
            socketServerThread = null;
        }
    }

    public void setSocketServerPort(int port) {
        config.setPort(port);
    }
    
    public void setNodeName(String name) {
        config.setNodeName(name);
    }
    
    public String getNodeName() {
        return config.getNodeName();
    }
    
    public void setRescueDirectoryPath(String path) {
    	config.setRescueDirectoryPath(path);
    	// Needs a started archive, because archive is used without a null check.
    	archive.setRescueFilePath(path);
    }
    
    public boolean startArchive() {
        try {
            // An HSQLDB server is created and started only when none is running, so a restart
            // reuses a running database.
            if (hsqldbWrapper == null || !hsqldbWrapper.isServerStarted()) {
            	String propfile = config.getHsqldbPropertiesFile();
            	hsqldbWrapper = new HsqldbWrapper(propfile);
                hsqldbWrapper.start();
            }

            if (archive == null) {
                LOG.info("Starting new Archive");
            } else {
                LOG.info("Start called on existing archive");
                stopArchive();
            }
            
            // newArchive returns null if Hibernate setup fails; beginTransaction then throws, and
            // the catch below turns that into false.
            archive = newArchive(config.getArchiveHibernateFile());
            if (server != null)
                server.setLocArchive(archive);
            // Statistics are read inside a transaction that is rolled back, because nothing is
            // written. The log prints the first four entries of the array.
            archive.beginTransaction();
            Object[] stats = archive.getStatistics();
            LOG.info("ARCHIVE STATISTICS: "+stats[0]+": "+stats[1]+", "+stats[2]+": "+stats[3]);
            archive.rollbackTransaction();
            if (archive != null)
                return true;
        } catch (Exception e) {
            LOG.error(e);
        }
        return false;
    }
    
    public void stopArchive() {
        LOG.info("Stopping archive.");
        if (archive != null) {
            archive.stop();
            archive = null;
        } 
        // The database is shut down only after the archive, so the archive's sessions close while
        // HSQLDB is still up.
        if (hsqldbWrapper != null && hsqldbWrapper.isServerStarted()) {
            hsqldbWrapper.shutdown();
            hsqldbWrapper = null;
        }
    }
    
    public TransactionManagedArchive getArchive() {
        return archive;
    }

    public void setArchiveHibernateFile(String file) {
        config.setArchiveHibernateFile(file);
    }

    public void saveProperties() {
        try {
            File file = config.getConfigFile();
            if (file == null)
                file = new File(".");
            FileOutputStream fos = new FileOutputStream(file);
            Properties props = config.getProperties();
            props.storeToXML(fos, "Client node properties");
        } catch (IOException e) {
            LOG.debug(e);
        }
    }

    public ServerSocket getSsocket(){
    	return server.getSsocket();
    }
    
    private void createOutDir(String outDirStr) {
        File outDir = new File(outDirStr);
        // mkdirs creates missing parent folders and leaves an existing directory alone; its result
        // is not checked.
        outDir.mkdirs();
        server.setOutputDir(outDirStr);
    }

    private TransactionManagedArchive newArchive(String hibernateCfgFile) {
        TransactionManagedArchive managedArchive = null;
        try {
            Configuration cfg = HibernateHelper.getConfiguration(hibernateCfgFile);
            // The session factory is kept in a field; each call replaces it with a newly built
            // one.
            fact = cfg.buildSessionFactory();
            managedArchive = new TransactionManagedArchive(new ImageServerArchiveImpl(fact)) ;
            LOG.debug("Rescue path : " + config.getRescueDirectoryPath());
            managedArchive.setRescueFilePath(config.getRescueDirectoryPath());
        } catch (Exception e) {
            LOG.error("Can't build archive: ", e);
        }
        // Null when the Hibernate configuration or session factory could not be built.
        return managedArchive;
    }
    
    public void addDownloadInfo(DownloadInfo dl) {
    	downloadInfo.put(dl.getImageKey(), dl);
    }
    
    public DownloadInfo getDownloadInfo(String key) {
    	return downloadInfo.get(key);
    }
    
    /**
     * Returns whole kilobytes (1000 bytes) per whole second over all records, or 0 when the
     * division fails.
     */
    public long getNodeThroughput() {
    	long throughput = 0;
    	
    	try {
    	
    	long totalTime = 0;
    	long totalBytes = 0;
    	
    	for (DownloadInfo dl : downloadInfo.values()) {
    		// Downloads with no end time are timed up to now. For example, 3,000,000 bytes over
    		// 2,000 ms plus 1,500,000 bytes over 1,000 ms gives 4500 kB / 3 s = 1500.
    		totalTime += ((dl.getEndTime()==0) ? System.currentTimeMillis() : dl.getEndTime()) - dl.getStartTime();
    		totalBytes += dl.getBytesReceived();
    	}
    	
    	long kbytes = totalBytes/1000;
    	long seconds = totalTime/1000;
    	
    	// Under one second of total time (including an empty map) makes seconds 0. The division
    	// then throws ArithmeticException and the result stays 0.
    	throughput =  kbytes/seconds;
    	}
    	catch(ArithmeticException ae)
    	{
    	}
    	
    	return throughput;
    }

    public void clearDownloadInfo() {
    	downloadInfo.clear();
    }
    
}
