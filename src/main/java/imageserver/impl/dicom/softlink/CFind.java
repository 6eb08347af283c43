/*
 * Queries a remote node at study level for one patient ID, filters the returned studies by date
 * range and modality, and writes the collected result to the caller's stream. find opens a socket
 * and an association for abstract syntax 4135, then sends a command plus an identifier whose empty
 * keys ask for study and patient values. It reads responses until one has status 0, carries no
 * data set or is null. Each kept study is appended through CFindUtilities, and once a study has
 * been kept the patient's name, sex and birth date are added. If no study is kept the stream gets
 * "<no_results/>"; if an exception is thrown nothing is written.
 */
package imageserver.impl.dicom.softlink;

import com.archimed.dicom.DicomObject;
import com.archimed.dicom.UID;
import com.archimed.dicom.network.Abort;
import com.archimed.dicom.network.Acknowledge;
import com.archimed.dicom.network.Association;
import com.archimed.dicom.network.Reject;
import com.archimed.dicom.network.Request;
import com.archimed.dicom.network.Response;
import com.archimed.dicom.network.ResponsePolicy;

import imageserver.impl.utilities.CFindUtilities;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.model.Patient;
import imageserver.model.Study;
import imageserver.router.ImageServerFind;
import imageserver.util.TimestampCreator;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

import utility.java.DateHelper;
import utility.java.StringUtil;

/**
 * The Softlink C-Find/Search class.  This version of the search class
 * searches for all studies within a date range for the patient ID sent as a parameter.
 */
public class CFind extends ImageServerFind {
    private Logger LOG = Logger.getLogger(CFind.class);
    /**
     * Defaults to true; when set, association setup, the progress steps and each received study
     * date are logged at debug level.
     */
    private boolean verbose = true;
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Implementation of CFind request.
     */
    @Override
    public void find(OutputStream out, ImageServerFindDescription isfd, ImageServerNodeDescription qrpNode) {
        String patientID = isfd.getPatientID();
        Date beginDateTS = isfd.getStartDate();
        Date endDateTS = isfd.getEndDate();
        String modalityFilter = isfd.getModality();
        LOG.debug("SOFTLINK CFIND: Patient ID=" + patientID);
        LOG.debug("                Begin Date =" + beginDateTS);
        LOG.debug("                End Date=   " + endDateTS);
        LOG.debug("                Modality=   " + modalityFilter);
        
        // Stays null until the first study passes the filters, and a null value at the end selects
        // "<no_results/>".
        String findResult = null;
        Socket socket = null;
        Association assoc = null;
        Request request = null;
        Response response = null;
        
        try{
            DicomObject cfindObject = new DicomObject();
            cfindObject.set(1, UID.getUIDEntry(4135).getValue());
            cfindObject.set(3, new Integer(0x20));
            cfindObject.set(4,new Integer(0));
            cfindObject.set(7,new Integer(1));
            // 01 is an octal literal equal to 1, so index 8 holds 1 here rather than 257, the
            // value that marks a command with no data set.
            cfindObject.set(8, new Integer(01));
            
            int iport = qrpNode.getPort();
            
                socket = new Socket(qrpNode.getIPAddress(), iport);
            
            assoc = new Association(socket.getInputStream(), socket.getOutputStream());
            
            request= new Request();
            request.setCalledTitle(qrpNode.getAETitle());
            // The calling title comes from the queried node's own description, not from the find
            // description.
            request.setCallingTitle(qrpNode.getAskingAETitle());
 		  
            int[] tsids = {8193};
            request.addPresentationContext(4135, tsids);
            
            if (verbose) {
                LOG.debug("Softlink C-FIND: association set up for:");
                LOG.debug("   QRU node=" + qrpNode.getAskingAETitle());
                LOG.debug("   QRP node=" + qrpNode.getAETitle());
            }
            
            assoc.sendAssociateRequest(request);
            if (verbose) LOG.debug("Getting association response...");
            response = assoc.receiveAssociateResponse();
            // Only result codes 1, 3 and 4 abort the query; 0 and any other code continue, and so
            // does a response of none of the three types.
            if (response instanceof Acknowledge) {
                Acknowledge ack = (Acknowledge) response;
                int result = ResponsePolicy.getResultForAbstractSyntax(request, ack, 4135);
 
                switch (result) {
                case 0:
                    if (verbose) LOG.debug("Acknowledged - cool!");
                    break;
                case 1:
                    System.err.println (Messages.RJT_PRES_CTXT);
                    throw new Exception (Messages.RJT_PRES_CTXT);
                case 3:
                    System.err.println (Messages.NO_SPT_ABS_SYN);
                    throw new Exception (Messages.NO_SPT_ABS_SYN);
                case 4:
                    System.err.println (Messages.NO_SPT_TRANS_SYN);
                    throw new Exception (Messages.NO_SPT_TRANS_SYN);
                default:
                    break;
                }
            }
            else if (response instanceof Reject) {
                String msg = new String("Rejected request.");
                throw new Exception(msg);
            }
            else if (response instanceof Abort) {
                String msg = new String("Request aborted.");
                throw new Exception(msg);
            }
 
            if (verbose) LOG.debug("Sending C-FIND for " + patientID);

            DicomObject patientObject = new DicomObject();
            //Set patient name to empty:
            patientObject.set(147, "");
            
            // Patient ID is the only matching value. The empty name, and the empty keys below, ask
            // the peer to return the values read back from each data set.
            patientObject.set(148, patientID);
            for (int key : new int[] {64, 70, 77, 81, 95, 150, 152, 425, 427})
                patientObject.set(key, "");
            
            // query level
            patientObject.set(78, new String("STUDY"));

            
            // PROCESS RESPONSE
            Patient patient = null;
            DicomObject cfindResponse = null;
            DicomObject dataObject = null;
            // assocStatus starts at 1 so the loop runs at least once. counter starts at 1, rises
            // once per kept study and only appears in the null-response warning.
            int assocStatus = 1, assocDataSetType = 1, counter = 1;

            assoc.send(4135, cfindObject, patientObject);

            if (verbose) LOG.debug("Receiving C-FIND response...");
            // count advances only when verbose is set, because the increment sits inside the debug
            // call that verbose guards.
            int count = 0;
            // Ends on a response with status 0, a null command or a command with data set type
            // 257. A status-0 response that still carries a data set is processed before the loop
            // stops.
            while (assocStatus != 0) {
                cfindResponse = assoc.receiveCommand();
                if (cfindResponse == null) {
                    System.err.println("WARNING: cfind response is now NULL with counter at " + counter);
                    break;
                }
                else {
                    assocDataSetType = cfindResponse.getI(8);
                    // 257 means the response carries no data set
                    if (assocDataSetType == 257) {
                        break;
                    }
                    else {
                        // The status is read before the data set, so pending responses and a final
                        // one that has data are handled the same way in this pass.
                        assocStatus = cfindResponse.getI(9);
                    
                        // Received for every response that has a data set, including those the
                        // filters skip, so after the loop dataObject holds the last data set
                        // received.
                        dataObject = assoc.receiveData();
                        String studyDate = null;
                        String studyTime = null;
                        String studyInstanceUID = null;
                        String studyModality = null;
                        String studyDescription = null;
                        String studyID = null;
                        String studyAccession = null;
                        /* Get the Date/Time from the response */
                        studyDate = StringUtil.trim(dataObject.getS(64));
                        studyTime = StringUtil.trim(dataObject.getS(70));
                        Timestamp dicomDate = TimestampCreator.createStudyTimestamp(studyDate, studyTime);
                        if (verbose) LOG.debug(count++ + " Study date: " + studyDate + " Study time: " + studyTime);
                        // With both bounds, DateHelper.inRange decides; with only a begin date the
                        // study must be strictly after it, and with only an end date strictly
                        // before it. For example, with only a begin at midnight, a study stamped
                        // exactly at that midnight is skipped. With no bounds every study is kept.
                        if (beginDateTS != null && endDateTS != null) {
                            if (!DateHelper.inRange(beginDateTS, dicomDate, endDateTS))
                                continue;
                        }
                        else if (beginDateTS != null) {
                            if (!dicomDate.after(beginDateTS))
                                continue;
                        }
                        else if (endDateTS != null) {
                            if (!dicomDate.before(endDateTS))
                                continue;
                        }
                        /* Study is in range 
                         * Now we check its modality and if not filtered, 
                         * we proceed to parse its information
                         */
                        studyModality = StringUtil.trim(dataObject.getS(81));
                        // The modality must equal the filter exactly after trimming; a null filter
                        // keeps every modality.
                        if (modalityFilter != null && !studyModality.equals(modalityFilter))
                            continue;
                        studyInstanceUID = StringUtil.trim(dataObject.getS(425));
                        studyDescription = StringUtil.trim(dataObject.getS(95));
                        studyID = StringUtil.trim(dataObject.getS(427));
                        studyAccession = StringUtil.trim(dataObject.getS(77));

                        // Created the study element, and add the parameters to it...
                        // note that we also add the "raw" date and time strings
                        // the PACS find gave us, in case we need them later.
                        Study study = new Study();
                        // patient is still null here because it is built only after the loop;
                        // patient data reaches the result through addPatientInfo instead.
                        study.setPatient(patient);
                        study.setStudyUID(studyInstanceUID);
                        study.addParameter("studyDateFormatted", studyDate);
                        study.addParameter("studyTimeFormatted", studyTime);
                        study.setStudyDate(dicomDate);
                        study.setModsInStudy(studyModality);
                        study.setDescription(studyDescription);
                        study.setStudyID(studyID);
                        study.setAccessionNumber(studyAccession);
                        // Each kept study is folded into the accumulated string, and the first
                        // call receives null.
                        findResult = CFindUtilities.addFoundStudy(findResult, study);
                        counter++;
                    }
                }
            }
            /* Now we have a patient if studies were found */
             if (findResult != null) {
                 // Name, sex and birth date are read from dataObject, the last data set received,
                 // which may belong to a study the filters skipped; the patient ID comes from the
                 // request.
                 patient = new Patient();
                 patient.setPatID(patientID);
                 patient.setPatientName(StringUtil.trim(dataObject.getS(147)));
                 // Only the first character of the trimmed value is kept as the sex; an empty
                 // value (the key is type 2) leaves it unset.
                 String sex = StringUtil.trim(dataObject.getS(152));
                 if (sex != null && sex.length() > 0)
                     patient.setSex(sex.charAt(0));
                 String birthdate = StringUtil.trim(dataObject.getS(150));
                 Date dat = DateHelper.getDate(birthdate);
                 patient.setBirthdate(dat);
               /* add the found patient information */
                 findResult = CFindUtilities.addPatientInfo(findResult, patient);
            }
            System.err.println("SOFTLINK C-Find: DONE finding studies.");
            // This is the only write to the stream, using the platform default charset bytes of
            // the result.
            out.write((findResult != null ? findResult : "<no_results/>").getBytes());
        }
        catch (ConnectException cex) {
            // A refused connection is only reported on stderr; the stream receives nothing and the
            // caller sees no error.
            System.err.println("SOFTLINK CFind: service is unable to obtain a socket level connection.");
        }
        catch (Exception ex) {
            LOG.error("", ex);
        }
        finally {
            // Release is attempted whenever an Association exists, including after a refused
            // negotiation; errors here are only logged.
            try {
                if (assoc != null) {
                    assoc.sendReleaseRequest();
                    assoc.receiveReleaseResponse();
                }
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch(Exception ex) {
                LOG.error("", ex);
            }
        }
    }
}
