package imageserver.impl.mii.patientsearch.patientSearchClient;

/**
 * What to search for: an MRN, or the start of the last and/or first name.
 */
public class PatientSearchData {
    private String mrn;

    private String lastName;

    private String firstName;

    public String getMrn() {
        return mrn;
    }

    public void setMrn(String mrn) {
        this.mrn = mrn;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
}
