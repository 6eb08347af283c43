package imageserver.impl.mii.patientsearch.patientSearchClient;

/**
 * Who asks: sent with every findPatient call.
 */
public class Audit {
    private String user;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
