package imageserver.impl.mii.patientsearch.patientSearchClient;

/**
 * An array of string arrays, as returned by reset.
 */
public class ArrayOfArrayOfstring {
    private String[][] arrayOfstring;

    public String[][] getArrayOfstring() {
        return arrayOfstring;
    }

    public void setArrayOfstring(String[][] arrayOfstring) {
        this.arrayOfstring = arrayOfstring;
    }
}
