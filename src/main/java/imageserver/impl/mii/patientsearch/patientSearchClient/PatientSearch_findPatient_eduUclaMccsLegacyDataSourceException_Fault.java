/*
 * SOAP fault for a legacy data source error in findPatient; writeDetails is empty, so no detail
 * content is serialized.
 */
package imageserver.impl.mii.patientsearch.patientSearchClient;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.SerializationContext;

public class PatientSearch_findPatient_eduUclaMccsLegacyDataSourceException_Fault extends org.apache.axis.AxisFault {
    public void writeDetails(QName qname, SerializationContext context) throws IOException {
    }
}
