/*
 * Remote patient search endpoint. findPatient sends audit and search data and returns a response,
 * or throws one of two service faults. An overload writes to a stream and returns a string, and
 * reset returns nested string arrays.
 */
package imageserver.impl.mii.patientsearch.patientSearchClient;

public interface PatientSearch extends java.rmi.Remote {
    public PatientSearchResponse findPatient(Audit Audit, PatientSearchData searchData) throws java.rmi.RemoteException, PatientSearch_findPatient_eduUclaMccsWebServiceException_Fault, PatientSearch_findPatient_eduUclaMccsLegacyDataSourceException_Fault;

    public ArrayOfArrayOfstring reset() throws java.rmi.RemoteException;

    public String findPatient(Audit Audit, PatientSearchData searchData, java.io.OutputStream out) throws java.rmi.RemoteException, PatientSearch_findPatient_eduUclaMccsLegacyDataSourceException_Fault, PatientSearch_findPatient_eduUclaMccsWebServiceException_Fault;
}
