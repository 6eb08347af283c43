/*
 * Axis client service that hands out PatientSearchStub proxies for the patient search port. The
 * endpoint comes from the patientSearch.address system property, which is read once when the
 * locator is constructed. Each stub is given the current WSDD service name as its port name, so
 * setPatientSearchWSDDServiceName only affects stubs created after the call. getPort resolves a
 * stub either by endpoint interface or by port QName. getPorts and getServiceName report the
 * single port and the fixed service QName.
 */
package imageserver.impl.mii.patientsearch.patientSearchClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Service;

public class JavaServiceLocator extends Service implements JavaService {

    public JavaServiceLocator() {
    }

    // Use to get a proxy class for PatientSearch
    private String PatientSearch_address = System.getProperty("patientSearch.address", "http://patientsearch.example:6060/patientSearch");

    public String getPatientSearchAddress() {
        return PatientSearch_address;
    }

    /**
     * Set as the port name on each stub created here by name or interface; its default equals the
     * local name that getPorts lists and getPort(QName, Class) matches.
     */
    private String PatientSearchWSDDServiceName = "PatientSearch";

    public String getPatientSearchWSDDServiceName() {
        return PatientSearchWSDDServiceName;
    }

    public void setPatientSearchWSDDServiceName(String name) {
        PatientSearchWSDDServiceName = name;
    }

    /**
     * A malformed configured address becomes a ServiceException before any stub is built.
     */
    public PatientSearch getPatientSearch() throws ServiceException {
        URL endpoint;
        try {
            endpoint = new URL(PatientSearch_address);
        }
        catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getPatientSearch(endpoint);
    }

    /**
     * An AxisFault while building the stub yields null instead of an exception, so callers must
     * check the result.
     */
    public PatientSearch getPatientSearch(URL portAddress) throws ServiceException {
        try {
            PatientSearchStub _stub = new PatientSearchStub(portAddress, this);
            _stub.setPortName(getPatientSearchWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // A null interface makes isAssignableFrom throw, and that error, like a malformed address,
        // is wrapped in a ServiceException.
        try {
            if (PatientSearch.class.isAssignableFrom(serviceEndpointInterface)) {
                PatientSearchStub _stub = new PatientSearchStub(new URL(PatientSearch_address), this);
                _stub.setPortName(getPatientSearchWSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            throw new ServiceException(t);
        }
        throw new ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        // The "PatientSearch" port goes through getPatientSearch() whatever the interface argument
        // is, so it can return null on an AxisFault. Any other name is resolved by interface, and
        // the stub is then given the requested port name.
        if ("PatientSearch".equals(inputPortName)) {
            return getPatientSearch();
        }
        else {
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public QName getServiceName() {
        return new QName("http://systinet.com/wsdl/edu/ucla/mccs/webservice/", "JavaService");
    }

    private HashSet ports = null;

    public Iterator getPorts() {
        // Built lazily on the first call, holding just the PatientSearch port QName.
        if (ports == null) {
            ports = new HashSet();
            ports.add(new QName("PatientSearch"));
        }
        return ports.iterator();
    }
}
