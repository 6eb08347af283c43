/*
 * Declares the JAX-RPC service for the patient search port: its configured endpoint address, and a
 * PatientSearch proxy for that address or for a given URL.
 */
package imageserver.impl.mii.patientsearch.patientSearchClient;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface JavaService extends Service {
    public String getPatientSearchAddress();

    public PatientSearch getPatientSearch() throws ServiceException;

    public PatientSearch getPatientSearch(URL portAddress) throws ServiceException;
}
