/*
 * Queries a DICOM node with a study-level C-FIND for one patient and turns the matches into a
 * Patient holding Study objects, written as XML onto a caller-supplied stream. find opens a socket
 * and association to qrpNode and sends one request whose dataset carries the patient ID plus empty
 * return keys. It waits for all responses, then keeps each pending match only if it passes the
 * modality, date-window and requested-UID filters. Demographics come from the first match only.
 * Failures are logged and rethrown unchecked, and an association that was created is released in
 * finally.
 */
package imageserver.impl.dicom.dcm4che;

import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.model.Patient;
import imageserver.model.Study;
import imageserver.router.ImageServerFind;

import java.io.OutputStream;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.AAssociateAC;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;
import org.dcm4che.net.PDU;

import utility.java.DateHelper;

public class CFind extends ImageServerFind {

	/**
	 * Presentation context ID used both when proposing the context and when building the DIMSE
	 * request; it must be odd.
	 */
	private static final int FIND = 1;

	/**
	 * Both little-endian syntaxes are offered so the node can accept either; explicit VR is listed
	 * first.
	 */
	private static final String[] tsids = { UIDs.ExplicitVRLittleEndian,
			UIDs.ImplicitVRLittleEndian };

	private static final AssociationFactory afact = AssociationFactory
			.getInstance();

	private static final DcmObjectFactory ofact = DcmObjectFactory.getInstance();

	private static Logger LOG = Logger.getLogger(CFind.class);

	public CFind() {
		super();
	}

	/*
	 * Issues a study-level C-FIND for the patient of the find description,
	 * filters the responses by date range, modality and requested study UIDs
	 * and writes the resulting patient as XML to the output stream.
	 */
	@Override
	public void find(OutputStream out, ImageServerFindDescription isfd,
			ImageServerNodeDescription qrpNode) {
		String patientID = isfd.getPatientID();
		Date beginDateTS = isfd.getStartDate();
		Date endDateTS = isfd.getEndDate();
		String modalityFilter = isfd.getModality();
		List<String> keyFilter = isfd.getRequestedUIDs();
		LOG.debug("DCM4CHE CFIND: Patient ID= " + patientID);
		LOG.debug("               Begin Date= " + beginDateTS);
		LOG.debug("               End Date=   " + endDateTS);
		LOG.debug("               Modality=   " + modalityFilter);
		LOG.debug("               Key     =   " + keyFilter+" #:"+(keyFilter == null ? 0 : keyFilter.size()));

		Association assoc = null;
		ActiveAssociation actassoc = null;
		Socket socket = null;

		try {

			AAssociateRQ assocRQ = afact.newAAssociateRQ();
			assocRQ.setCalledAET(qrpNode.getAETitle());
			assocRQ.setCallingAET(qrpNode.getAskingAETitle());

			assocRQ.addPresContext(afact.newPresContext(FIND,
					"1.2.840.10008.5.1.4.1.2.2.1",
					tsids));

			int iport = qrpNode.getPort();

			socket = new Socket(qrpNode.getIPAddress(), iport);
			assoc = afact.newRequestor(socket);

			PDU assocAC = assoc.connect(assocRQ);
			if (!(assocAC instanceof AAssociateAC)) {
				LOG.error("Bleeh! assocAC not a proper AAssociateAC");
				throw new Exception("Bleeh! #1");
			}

			// start must run before invoke, since the active association handles the message
			// exchange on the connection.
			actassoc = afact.newActiveAssociation(assoc, null);

			actassoc.start();

			Command cfindCommand = ofact.newCommand();
			cfindCommand.initCFindRQ(assoc.nextMsgID(),
					"1.2.840.10008.5.1.4.1.2.2.1",
					0);

			// Every tag except the level and patient ID is added without a value, which asks the
			// node to return that attribute for each matching study.
			Dataset patientObject = ofact.newDataset();
			patientObject.putCS(Tags.QueryRetrieveLevel, "STUDY");
			patientObject.putLO(Tags.PatientID, patientID);
			patientObject.putUS(Tags.NumberOfStudyRelatedSeries);
			patientObject.putUS(Tags.NumberOfStudyRelatedInstances);
			patientObject.putUI(Tags.StudyInstanceUID);

			patientObject.putPN(Tags.PatientName);
			patientObject.putDA(Tags.StudyDate);
			patientObject.putCS(Tags.PatientSex);
			patientObject.putDA(Tags.PatientBirthDate);
			patientObject.putTM(Tags.StudyTime);
			patientObject.putCS(Tags.Modality);
			patientObject.putLO(Tags.StudyDescription);
			patientObject.putSH(Tags.StudyID);
			patientObject.putSH(Tags.AccessionNumber);

			Dimse cfindRequest = afact.newDimse(FIND, cfindCommand,
					patientObject);
			FutureRSP future = actassoc.invoke(cfindRequest);
			// get blocks until the final response arrives; the matches themselves are the pending
			// responses read from listPending, one per study.
			future.get();
			// query has now been issued and the reponses have been received.We
			// loop
			// over the responses here, filtering results.

			List cfindResponseList = future.listPending();

			Patient patient = new Patient();
			patient.setPatID(patientID);
			
			LOG.debug(cfindResponseList.size() + " studies found.");
			

			for (int i = 0; i < cfindResponseList.size(); i++) {
				Dimse response = (Dimse) cfindResponseList
						.get(i);
				Dataset dataset = response.getDataset();
				LOG.debug("Dataset: " + dataset);

				// Name, sex and birth date are taken from the first match only and assumed
				// identical for the other studies of this patient ID.
				if (i < 1) {
					String patientName = dataset.getString(Tags.PatientName); // patient
					String patientSex = dataset.getString(Tags.PatientSex);
					String patientBD = dataset.getString(Tags.PatientBirthDate);
					patient.setPatientName(patientName);
					patient.setBirthdate(DateHelper.getDate(patientBD));
					if (patientSex != null) {
						char[] sexchars = patientSex.toCharArray();
						// Only the first character of the sex value is stored.
						patient.setSex(new Character(sexchars[0]));
					}
				}
				String studyInstanceUID = dataset.getString(Tags.StudyInstanceUID);
				String studyDateStr = dataset.getString(Tags.StudyDate);
				LOG.debug("Study date str: "+studyDateStr);
				Date studyDate = null;
				try {
					// A parse failure leaves studyDate null, which switches off date filtering for
					// this study instead of dropping it.
					studyDate = DateHelper.getDate(studyDateStr);
				} catch (Exception e) {
					LOG.error("",e);
				}
				String studyTime = dataset.getString(Tags.StudyTime);
				String modality = dataset.getString(Tags.Modality);
				String description = dataset.getString(Tags.StudyDescription);
				LOG.debug("Study desc: " + description 
						+ " modality: " + modality
						+ " time: " + studyTime
						);

				dataset.getString(Tags.StudyID);

				String accession = dataset
						.getString(Tags.AccessionNumber);

				Study study = new Study();
				study.setPatient(patient);
				study.setStudyUID(studyInstanceUID);
				study.addParameter("studyDateFormatted", studyDateStr);
				study.addParameter("studyTimeFormatted", studyTime);
				study.setModsInStudy(modality);
				study.setDescription(description);
				study.setAccessionNumber(accession);

				// Filters if not null.
				if (beginDateTS != null && endDateTS == null) {
					// Default end date: now
					endDateTS = new Timestamp(System.currentTimeMillis());
				}
				if (endDateTS != null && beginDateTS == null) {
					// Default begin date: the epoch
					beginDateTS = new Timestamp(0);
				}

				boolean addresult = true;
				// Exact, case-sensitive modality match; a study whose modality is null passes the
				// filter.
				if (modalityFilter != null && modality != null
						&& !modalityFilter.equals(modality)) {
					addresult = false;
				}
				// Both bounds are exclusive: a study whose date equals beginDateTS fails after()
				// and is dropped, and one equal to endDateTS fails before() below.
				if (studyDate != null && beginDateTS != null
						&& endDateTS != null && !studyDate.after(beginDateTS)) {
					addresult = false;
				}
				if (studyDate != null && beginDateTS != null
						&& endDateTS != null && !studyDate.before(endDateTS)) {
					addresult = false;
				}
				// A null or empty UID list disables this filter, and a study without a UID is
				// never dropped by it.
				if (keyFilter != null && keyFilter.size() > 0
						&& studyInstanceUID != null
						&& !keyFilter.contains(studyInstanceUID)) {
					addresult = false;
				}

				if (addresult) {
					patient.addStudy(study);
					LOG.debug("Adding study: "+study.toXML());
				}
			}
			// The patient is written even when no study passed the filters, carrying only the ID
			// and first-match demographics.
			patient.toXML(isfd.getResultScope(), out);

		} catch (Exception ex) {
			LOG.error("", ex);
			throw new RuntimeException("CFIND ERR ", ex);

		} finally {

			// Release exceptions are swallowed so they cannot replace the RuntimeException thrown
			// from the catch block.
			if (assoc != null) {
				try {
					actassoc.release(false);
					assoc = null;
					actassoc = null;
				} catch (Exception ex2) {
				}
			}
		}

	}

	/**
	 * @return a key that may be used to retrieve the query results.
	 */
	public String createRequestKey(String patientID, String studyinstuid) {
		// Joins both values with an underscore, e.g. "123" and "1.2.3" give "123_1.2.3"; if either
		// is null the key is null.
		String key = null;
		if (patientID != null && studyinstuid != null) {
			key = new String("" + patientID + "_" + studyinstuid);
		}
		return key;
	}

}
