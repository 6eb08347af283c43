package imageserver.impl.mii.patientsearch.patientSearchClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisEngine;
import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.client.Call;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/**
 * Axis stub for the PatientSearch port: RPC/encoded SOAP calls to the endpoint given at
 * construction, under the port name last set. A service fault whose detail names one of the two
 * declared faults reaches the caller as that fault class.
 */
public class PatientSearchStub extends org.apache.axis.client.Stub implements PatientSearch {
    static final String NS = "http://systinet.com/wsdl/edu/ucla/mccs/webservice/";

    /** The mapped beans and their XML type names; the last two are the declared faults. */
    private static final Class[] BEANS = {Audit.class, PatientSearchData.class, PatientSearchResponse.class, ArrayOfArrayOfstring.class, PatientSearch_findPatient_eduUclaMccsWebServiceException_Fault.class, PatientSearch_findPatient_eduUclaMccsLegacyDataSourceException_Fault.class};

    private static final String[] TYPES = {"Audit", "PatientSearchData", "PatientSearchResponse", "ArrayOfArrayOfstring", "eduUclaMccsWebServiceException", "eduUclaMccsLegacyDataSourceException"};

    public PatientSearchStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
        this.service = service;
        cachedEndpoint = endpointURL;
    }

    private Call createCall(String operation) throws RemoteException {
        Call call;
        try {
            call = _createCall();
        }
        catch (ServiceException e) {
            throw new AxisFault("Failure trying to get the Call object", e);
        }
        call.setTargetEndpointAddress(cachedEndpoint);
        call.setPortName(cachedPortName);
        call.setEncodingStyle(Constants.URI_SOAP11_ENC);
        call.setOperationName(new QName(NS, operation));
        call.setProperty(AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        for (int i = 0; i < BEANS.length; i++) {
            call.registerTypeMapping(BEANS[i], new QName(NS, TYPES[i]), BeanSerializerFactory.class, BeanDeserializerFactory.class, false);
        }
        return call;
    }

    private Call findPatientCall() throws RemoteException {
        Call call = createCall("findPatient");
        call.addParameter("Audit", new QName(NS, "Audit"), Audit.class, ParameterMode.IN);
        call.addParameter("searchData", new QName(NS, "PatientSearchData"), PatientSearchData.class, ParameterMode.IN);
        call.setReturnType(new QName(NS, "PatientSearchResponse"), PatientSearchResponse.class);
        for (int i = 4; i < BEANS.length; i++) {
            call.addFault(new QName(NS, TYPES[i]), BEANS[i], new QName(NS, TYPES[i]), true);
        }
        return call;
    }

    public PatientSearchResponse findPatient(Audit Audit, PatientSearchData searchData) throws RemoteException, PatientSearch_findPatient_eduUclaMccsWebServiceException_Fault, PatientSearch_findPatient_eduUclaMccsLegacyDataSourceException_Fault {
        return (PatientSearchResponse) findPatientCall().invoke(new Object[] {Audit, searchData});
    }

    public ArrayOfArrayOfstring reset() throws RemoteException {
        Call call = createCall("reset");
        call.setReturnType(new QName(NS, "ArrayOfArrayOfstring"), ArrayOfArrayOfstring.class);
        return (ArrayOfArrayOfstring) call.invoke(new Object[0]);
    }

    /**
     * Sends the same request as the two-argument form, then writes the service's response message
     * (the SOAP envelope, UTF-8) to out and returns it.
     */
    public String findPatient(Audit Audit, PatientSearchData searchData, OutputStream out) throws RemoteException, PatientSearch_findPatient_eduUclaMccsLegacyDataSourceException_Fault, PatientSearch_findPatient_eduUclaMccsWebServiceException_Fault {
        Call call = findPatientCall();
        call.invoke(new Object[] {Audit, searchData});
        String response = call.getResponseMessage().getSOAPPartAsString();
        try {
            out.write(response.getBytes("UTF-8"));
        }
        catch (IOException e) {
            throw new AxisFault("Cannot write the response", e);
        }
        return response;
    }
}
