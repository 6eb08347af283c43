/*
 * Wraps an embedded HSQLDB server. The constructor loads its settings and builds the server
 * without starting it, and start and shutdown switch the started flag. Server log and error output
 * goes to log4j through a PrintWriter adapter that gathers printed pieces into whole lines.
 * shutdown drops the server object, so a stopped wrapper can't be started again; ClientNode
 * creates a new wrapper instead.
 */
package imageserver.client.node;

import java.io.PrintWriter;

import org.apache.log4j.Logger;
import org.hsqldb.Server;
import org.hsqldb.ServerConfiguration;
import org.hsqldb.persist.HsqlProperties;

public class HsqldbWrapper {

    private Logger LOG = Logger.getLogger(HsqldbWrapper.class);
    private Server server;
    private String propsPath;
    private boolean hsqldbStarted = false;

    public HsqldbWrapper(String propsPath) {

        setPropertiesFilePath(propsPath);

        initialize();
    }

    public void setPropertiesFilePath(String propsPath) {
        this.propsPath = propsPath;
    }
    
    public boolean isServerStarted() {
        return hsqldbStarted;
    }

    public void initialize() {

        // loads properties from file
        HsqlProperties fileProps = ServerConfiguration
                .getPropertiesFromFile(propsPath);

        // A file that can't be loaded yields null, and the server then runs on an empty property
        // set plus HSQLDB's defaults.
        HsqlProperties props = fileProps == null ? new HsqlProperties()
                : fileProps;

        // Lets HSQLDB translate its default database and no-system-exit settings on the loaded
        // properties before the server receives them.
        ServerConfiguration.translateDefaultDatabaseProperty(props);
        ServerConfiguration.translateDefaultNoSystemExitProperty(props);

        server = new Server();


        // redirect HSQLDB log and error output to the logger
        LogPrintWriterAdapter lpw = new LogPrintWriterAdapter(LOG);
        server.setLogWriter(lpw);
        server.setErrWriter(lpw);
        server.setProperties(props);


        LOG.info("Startup sequence initiated from main() method");

        if (fileProps != null) {
            LOG.info("Loaded properties from [" + propsPath + ".properties]");
        } else {
            LOG.info("Could not load properties from file");
            LOG.info("Using cli/default properties only");
        }
    }

    public void start() {
        LOG.info("Starting HSQLDB");
        server.start();
        hsqldbStarted = true;
    }

    public void shutdown() {
        LOG.info("Shutting down HSQLDB");
        server.shutdown();
        server = null;
        hsqldbStarted = false;
    }

    /**
     * Builds log lines from print calls: each print adds to a pending buffer, println logs the
     * buffer followed by the line at info level, and flush clears the buffer. println does not
     * clear the buffer itself, so pieces stay in front of later lines until flush is called.
     */
    private class LogPrintWriterAdapter extends PrintWriter {
        private Logger log;
        private String currentstr;

        public LogPrintWriterAdapter(Logger log) {
            // System.out only satisfies the PrintWriter constructor; the overridden methods send
            // text to the logger.
            super(System.out);
            this.log = log;
            currentstr = null;
        }

        public void print(String part) {
            currentstr = currentstr == null ? part : currentstr + part;
        }

        public void println(String line) {
            if (currentstr != null)
                log.info(currentstr + line);
            else
                log.info(line);
        }

        public void flush() {
            currentstr = null;
        }

    }

}
