package imageserver.impl.mii.patientsearch.patientSearchClient;

/**
 * The patients found, one string array per patient, in the order the service gives its fields.
 */
public class PatientSearchResponse {
    private String[][] patients;

    public String[][] getPatients() {
        return patients;
    }

    public void setPatients(String[][] patients) {
        this.patients = patients;
    }
}
