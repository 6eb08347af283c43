/*
 * Checks the generated patient search client against a PatientSearchServer on port 8180. The
 * server reads a temporary file of three pipe-separated patient rows, and JavaServiceLocator is
 * pointed at it through the patientSearch.address system property. Setup and teardown run once per
 * class, so every test shares the same server, file and port. The fault test renames the file so
 * the server cannot read it, then renames it back in finally.
 */
package imageserver.impl.mii.patientsearch.patientSearchClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.rmi.RemoteException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import patientsearch.PatientSearchServer;

/** The client against the stand-in service on 127.0.0.1:8180, reached through the locator. */
public class PatientSearchClientTest {
    private static File list;

    private static HttpServer server;

    /**
     * This is the client proxy the locator returned, and every test calls through it.
     */
    private static PatientSearch port;

    @BeforeClass
    public static void start() throws Exception {
        list = File.createTempFile("patients", ".txt");
        // Each row has five fields separated by bars. Rows come back as arrays in this field
        // order, so for MRN 200 index 2 holds John.
        Files.write(list.toPath(), "100|Doe|Jane|F|19700101\n200|Doe|John|M|19650505\n300|Roe|Richard|M|19800303\n".getBytes("UTF-8"));
        server = PatientSearchServer.start(8180, list);
        // The property is set before the locator is asked for the port. stop clears it again,
        // because system properties are shared across the whole JVM and would otherwise reach
        // other test classes.
        System.setProperty("patientSearch.address", "http://127.0.0.1:8180/patientSearch");
        port = new JavaServiceLocator().getPatientSearch();
    }

    @AfterClass
    public static void stop() {
        // stop(0) shuts the server down without waiting for exchanges still in progress.
        server.stop(0);
        list.delete();
        System.clearProperty("patientSearch.address");
    }

    private static Audit audit(String user) {
        Audit audit = new Audit();
        audit.setUser(user);
        return audit;
    }

    private static PatientSearchData search(String mrn, String lastName, String firstName) {
        PatientSearchData data = new PatientSearchData();
        data.setMrn(mrn);
        data.setLastName(lastName);
        data.setFirstName(firstName);
        return data;
    }

    @Test
    public void findPatientReturnsTheServiceResponse() throws Exception {
        String[][] found = port.findPatient(audit("tester"), search("200", null, null)).getPatients();
        assertEquals(1, found.length);
        assertEquals("John", found[0][2]);
    }

    @Test
    public void findPatientToStreamWritesAndReturnsTheResponse() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The lower-case last name "roe" must still match Roe, and only Richard. The returned
        // string must equal exactly what was written to the stream, read as UTF-8.
        String response = port.findPatient(audit("tester"), search(null, "roe", null), out);
        assertEquals(response, out.toString("UTF-8"));
        assertTrue(response, response.contains("Richard") && !response.contains("Jane"));
    }

    @Test
    public void resetReturnsTheServiceArray() throws Exception {
        String[][] rows = port.reset().getArrayOfstring();
        // reset must return all three file rows in file order, so the first row starts with MRN
        // 100.
        assertEquals(3, rows.length);
        assertEquals("100", rows[0][0]);
    }

    @Test
    public void serviceFaultsReachTheCallerAsDeclared() throws Exception {
        try {
            // A search with MRN, last name and first name all null is refused with the declared
            // WebServiceException fault. Likewise, an audit without a user is refused on the
            // stream variant.
            port.findPatient(audit("tester"), search(null, null, null));
            fail();
        }
        catch (PatientSearch_findPatient_eduUclaMccsWebServiceException_Fault e) {
            assertTrue(e.getFaultString().contains("Nothing to search for"));
        }
        try {
            port.findPatient(audit(null), search("100", null, null), new ByteArrayOutputStream());
            fail();
        }
        catch (PatientSearch_findPatient_eduUclaMccsWebServiceException_Fault e) {
            assertTrue(e.getFaultString().contains("No user"));
        }
        // While the file is renamed, findPatient must raise the declared LegacyDataSourceException
        // fault, but reset gives only a plain RemoteException. The file is renamed back in finally
        // because JUnit does not fix test order, and other tests in the class still need it.
        File moved = new File(list.getPath() + ".moved");
        assertTrue(list.renameTo(moved));
        try {
            port.findPatient(audit("tester"), search("100", null, null));
            fail();
        }
        catch (PatientSearch_findPatient_eduUclaMccsLegacyDataSourceException_Fault e) {
            assertTrue(e.getFaultString().contains("Cannot read"));
        }
        try {
            port.reset();
            fail();
        }
        catch (RemoteException e) {
            assertTrue(e.getMessage().contains("Cannot read"));
        }
        finally {
            moved.renameTo(list);
        }
    }
}
