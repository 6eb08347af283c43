/*
 * Answers a patient find request by posting an XML query to a node's URL, parsing the patient and
 * studies from the reply, and writing the result as XML. find drives the flow: it stores the
 * request's criteria in instance fields and queries the "GEPACS" archive, optionally also querying
 * "MEDIASTORE" and merging studies by UID. It then either keeps only the requested study UIDs or
 * filters by date and modality, and serializes at the requested scope. When nothing is found, a
 * no_results patient element is written instead. Each find call overwrites the per-call criteria
 * held in fields.
 */
package imageserver.impl.mii.uclaWebFetch;

import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.model.Patient;
import imageserver.model.Study;
import imageserver.router.ImageServerFind;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import imageserver.impl.utilities.HttpXMLMultiThreadedClientWrapper;

/**
 * Web kvetch Find message class. It sends a patient Find query to a PACS
 * abstraction servlet for the GEPACS and, optionally, MEDIASTORE archives
 * and merges the results.
 */
public class CFind extends ImageServerFind {
    /**
     * For every query sent by this class, TIMEOUT goes to the HTTP wrapper's constructor and
     * CONNECTION_TIMEOUT to its setConnectionTimeout.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int TIMEOUT = 60000;
    protected static final String QUERY_STATUS = "queryStatus";
    protected static final String PATIENT = "patient";
    protected static final String PACS_TYPE = "pacs";

    /**
     * find fills in %PATIENTID% and %PACS%. For example, MRN 123 for GEPACS gives
     * <xml><queryPatient><uid value='123'/><PACS name='GEPACS'/><timeout
     * secs='0'/></queryPatient></xml>.
     */
    private static String CFIND_QUERY_TEMPLATE =
            new String("<xml>" +
                    "<queryPatient><uid value='%PATIENTID%'/>" +
                    "<PACS name='%PACS%'/>" +
                    "<timeout secs='0'/>" +
                    "</queryPatient></xml>");

    /**
     * Used whenever the request carries no result scope.
     */
    private ImageServerFindDescription.Scope defaultScope = ImageServerFindDescription.Scope.STUDY;
    // storage for result filtering
    private ImageServerFindDescription.Scope currentScope = null;
    private String mrn = null;
    private Date beginDateTS = null;
    private Date endDateTS = null;
    private String modality = null;
    private List<String> uid = null;
    /**
     * When true, executeRemoteQuery and testRemoteQuery log the URL and the full query at debug
     * level.
     */
    private boolean verbose = true;
    /**
     * Controls whether find also runs the MEDIASTORE query and the merge.
     */
    private boolean doMediaStore = true;
    private Logger LOG = Logger.getLogger(CFind.class);


    public CFind() {
        super();
    }

    @Override
    public void find(java.io.OutputStream out, ImageServerFindDescription isfd,
                     ImageServerNodeDescription qrpNode) {

        String findResult;
        // Reset on every call, and nothing in this class sets it back to true, so find skips the
        // MEDIASTORE query and mergePatient and uses the GEPACS patient as is.
        setMediaStore(false);
        try {

            // figure out the url
            String urlDest = qrpNode.getURL();
            // The criteria are kept in fields so that writeNoResults can echo the MRN and the
            // filters can use them later in the same call.
            mrn = isfd.getPatientID();
            beginDateTS = isfd.getStartDate();
            endDateTS = isfd.getEndDate();
            modality = isfd.getModality();
            uid = isfd.getRequestedUIDs();

            currentScope = isfd.getResultScope();
            if (currentScope == null)
                currentScope = defaultScope;

            LOG.debug("Webfetch CFIND: Patient ID =" + mrn);
            LOG.debug("                Begin Date =" + beginDateTS);
            LOG.debug("                End Date   =" + endDateTS);
            LOG.debug("                Modality   =" + modality);
            LOG.debug("                Scope      =" + currentScope.toString());


            findResult = null; // initialize result to null
            String cfindXMLTemplate = CFIND_QUERY_TEMPLATE;
            // The MRN is XML-escaped before substitution, so an ID such as A&B is sent as A&amp;B.
            // A null MRN makes replace throw, and the outer catch turns that into a
            // RuntimeException.
            cfindXMLTemplate = cfindXMLTemplate.replace("%PATIENTID%", escapeXml(mrn));
            String mStoreXMLQuery = cfindXMLTemplate.replaceAll("%PACS%", "MEDIASTORE");
            String gePacsXMLQuery = cfindXMLTemplate.replaceAll("%PACS%", "GEPACS");
            java.io.InputStream gepacsResultStream = null;
            java.io.InputStream mediastoreResultStream = null;

            LOG.debug("Webfetch CFIND Querying GEPACS...");
            // parseResult consumes and closes each query's stream, and a parse failure throws and
            // aborts the whole find.
            gepacsResultStream = executeRemoteQuery(urlDest, gePacsXMLQuery);
            FindQueryHandler gepacsResult=parseResult(gepacsResultStream);
            LOG.debug("ge result: " + gepacsResult.getQueryStatus());
            FindQueryHandler mediastoreResult=null;

            if (doMediaStore) {
                LOG.debug("Webfetch CFIND Querying MEDIASTORE...");
                mediastoreResultStream = executeRemoteQuery(urlDest, mStoreXMLQuery);
                mediastoreResult=parseResult(mediastoreResultStream);
                LOG.debug("ms result: " + mediastoreResult.getQueryStatus());
            }
            // No results are written only when the GEPACS reply has no patient and MEDIASTORE was
            // either not queried or also returned none.
            if ((gepacsResult.getPatient() == null)&&((mediastoreResult == null)||(mediastoreResult.getPatient() == null))) {
                LOG.info("No gepacs or mediastore result");
                writeNoResults(out);
            } else {

                Patient mergedPatient=null;

                if (doMediaStore)
                    mergedPatient = mergePatient(mediastoreResult.getPatient(), gepacsResult.getPatient());
                else {
                    mergedPatient=gepacsResult.getPatient();
                }

               if (mergedPatient == null) {
                    LOG.info("Merge has no results");
                    writeNoResults(out);
                } else {
                    // filter the result if it has a specified UID
                    if ((uid != null)&&(uid.size()>0)) {
                       // Requested UIDs take the place of date and modality filtering: only
                       // studies that lookupStudy finds are kept, and unknown UIDs are dropped.
                       // For example, UIDs A and X against studies A and B leave just A.
                       Set<Study> newStudies=new HashSet<Study>();
                                for (String curruid:uid){
                                    Study found=mergedPatient.lookupStudy(curruid);
                                    if (found!=null){
                                        newStudies.add(found);
                                    }
                                }
                        // The study set is cleared and refilled in place, so the merged patient
                        // object itself changes.
                        mergedPatient.getStudies().clear();
                        mergedPatient.getStudies().addAll(newStudies);

                        mergedPatient.toXML(currentScope, out);
                    } else {
                        try {

                            // Date filtering runs first, then modality filtering, and both change
                            // the patient's study set in place. Any exception here, such as a
                            // study with no date, is logged and answered with the no_results
                            // element.
                            mergedPatient = filterByDate(beginDateTS, endDateTS, mergedPatient);
                            mergedPatient = filterByModality(modality, mergedPatient);
                            mergedPatient.toXML(currentScope, out);
                        } catch (Exception e) {
                            LOG.error("", e);
                             writeNoResults(out);
                        }

                    }

                }
            }
        } catch (Exception ie) {
            // Every other failure, including an IOException while writing, is logged and rethrown
            // unchecked, so find declares no exceptions.
            LOG.error("", ie);
            throw new RuntimeException("Find failed: ", ie);
        }
    }

    private void writeNoResults(OutputStream out) throws IOException {
         // Builds, for example, <patient mrn="123"><no_results/></patient> and writes it in the
         // platform default charset.
         String result = "<" + PATIENT + " mrn=\"" + escapeXml(mrn) + "\"><no_results/></patient>";
                out.write( result.getBytes());
    }

    // escapes a value for use inside XML text or attributes
    private static String escapeXml(String value) {
        // Null passes through unchanged. "&" is replaced first so entities added by later
        // replacements are not escaped again, e.g. "a<b" becomes "a&lt;b".
        if (value == null)
            return null;
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Parse errors are logged and thrown as a RuntimeException, so a malformed or truncated reply
     * fails the find. The stream is always closed and the parser returned to the pool.
     */
    public FindQueryHandler parseResult(InputStream result) {
              // The returned handler holds the parsed patient and the query status that find
              // reads.
              FindQueryHandler webKvetchFindHandler=null;
              javax.xml.parsers.SAXParser parser = null;

              try {

                  webKvetchFindHandler = new FindQueryHandler();
                  parser = utility.xml.SAXParserPool.getSAXParser();
                  org.xml.sax.InputSource aSource = new org.xml.sax.InputSource(result);
                  parser.parse(aSource, webKvetchFindHandler);

              } catch (Exception ex) {
                   LOG.error("", ex);
                   throw new RuntimeException("Find result could not be parsed", ex);
              } finally {
                  try {
                      result.close();
                      result = null;
                  } catch (Exception ex2) {
                  }

                  utility.xml.SAXParserPool.releaseSAXParser(parser);
              }


              return webKvetchFindHandler;
        }


    /**
     * Sends the XML query to the given URL and returns the response stream.
     */
    public java.io.InputStream executeRemoteQuery(String urlStr, String query) throws Exception {
        if (verbose)
            LOG.debug("Calling with url: " + urlStr + " query: " + query);
        HttpXMLMultiThreadedClientWrapper hxcw = initClient(urlStr, query);
        // Passes one try to the wrapper. The caller must close the returned stream, which
        // parseResult does.
        int tries = 1;
        return hxcw.receiveAsStream(tries);
    }

    /**
     * Sends the XML query to the given URL and returns the response as a string,
     * or null on failure.
     */
    public String testRemoteQuery(String urlStr, String query) {
        // Exceptions are logged and swallowed here instead of propagating as they do in
        // executeRemoteQuery.
        String result = null;

        try {
            if (verbose)
                LOG.debug("Calling with url: " + urlStr + " query: " + query);
            HttpXMLMultiThreadedClientWrapper hxcw = initClient(urlStr, query);
            int tries = 1;
            result = hxcw.receiveAsString(tries);
        } catch (Exception e) {
            LOG.error("", e);
        }
        return result;
    }


    /**
     * Sets the parameters of the HTTPXMLMultiThreadedClientWrapper
     * @param query String in XML format describing the request
     */
    private HttpXMLMultiThreadedClientWrapper initClient(String urlStr, String query) throws Exception {
        HttpXMLMultiThreadedClientWrapper hxcw = new HttpXMLMultiThreadedClientWrapper(urlStr, query, TIMEOUT);
        hxcw.setConnectionTimeout(CONNECTION_TIMEOUT);
        return hxcw;
    }

    /**
     * Adds each MEDIASTORE study whose UID is not already in the GEPACS patient, so GEPACS studies
     * win on duplicates. For example, GE {S1,S2} and MS {S2,S3} give {S1, S2 from GE, S3}. gePat
     * is changed in place and tagged MERGED. A null MEDIASTORE patient returns gePat unchanged,
     * and a null GEPACS patient returns a new empty Patient.
     */
    public Patient mergePatient(Patient msPat, Patient gePat) {

        if (msPat == null)
            return gePat;
        if (gePat == null)
            return new Patient();

        String mediastorePACS = msPat.getParameter(PACS_TYPE);
        // Each input must carry its matching pacs parameter, compared without regard to case; a
        // missing or different value throws before any study is moved.
        if ((mediastorePACS == null)

                || !mediastorePACS.equalsIgnoreCase("MEDIASTORE")) {
            throw new RuntimeException("Media store patient isn't correct: " + mediastorePACS);
        }

        String gePACS = gePat.getParameter(PACS_TYPE);
        if ((gePACS == null) ||
                !gePACS.equalsIgnoreCase("GEPACS")) {
            throw new RuntimeException("GE PACS patient isn't correct: " + gePACS);
        }

        LOG.debug("MS Pat #studies: " + msPat.getStudies().size() );
        LOG.debug("GE Pat #studies: " + gePat.getStudies().size() );


        for (Iterator<Study> iterator = msPat.getStudies().iterator(); iterator.hasNext();) {
            Study msstud=iterator.next();
            Study geStudy=gePat.lookupStudy(msstud.getStudyUID()) ;
            if (geStudy==null) {
                gePat.addStudy(msstud);
            }
        }

         gePat.addParameter(PACS_TYPE, "MERGED");

        int numstudies = gePat.getStudies().size();

        LOG.debug("TOTAL imaging studies for " + gePat.getPatID() + " AFTER merge =" + numstudies);

        return gePat;
    }




    // filter the patient study list by a date range
    private Patient filterByDate(Date beginDateTS, Date endDateTS, Patient pat) throws Exception {
        // When both bounds are null, no filtering happens. A single missing bound is widened to
        // 1/1/1900 or to the current time, so only the given side takes effect.
        if (beginDateTS == null && endDateTS == null)
            return pat;

        if (beginDateTS == null)
            // set to something real old
            beginDateTS = new Timestamp(utility.java.DateHelper.getDate("1/1/1900").getTime());

        if (endDateTS == null)
            // set to right now
            endDateTS = new Timestamp(System.currentTimeMillis());

        // collect studies within the range
        Set<Study> filtered = new HashSet<Study>();

         Set<Study> studies=pat.getStudies();
         for (Iterator<Study> iterator = studies.iterator(); iterator.hasNext();) {
            Study s=iterator.next();
            // A study with a null date throws here. DateHelper.inRange decides whether the bounds
            // themselves count as in range.
            Timestamp studyts = new Timestamp(s.getStudyDate().getTime());
            boolean inRange = utility.java.DateHelper
                    .inRange(beginDateTS, studyts, endDateTS);
            if (inRange) {
                filtered.add(s);
            }
         }
        // Clearing and refilling keeps the same collection object that the patient holds.
        pat.getStudies().clear();
        pat.getStudies().addAll(filtered);
        int numstudies = pat.getStudies().size();

        LOG.debug("TOTAL imaging studies for " + pat.getPatID() + " AFTER date range filtering=" + numstudies);


        return pat;
    }


    // filter the patient study list by a modality
    private Patient filterByModality(String modality, Patient pat) {

        if ((modality == null) || modality.equals("") || (modality.equals("null")))
            return pat;

        Set<Study> filtered = new HashSet<Study>();
         Set<Study> studies=pat.getStudies();
         for (Iterator<Study> iterator = studies.iterator(); iterator.hasNext();) {
            Study s=iterator.next();

            // A study is kept when its modality list equals the requested value ignoring case, or
            // contains it as a case-sensitive substring. For example, "ct" keeps a study listed as
            // "CT" but not one listed as "CT/MR". A study with no modality list throws.
            if (modality.equalsIgnoreCase(s.getModsInStudy()) || s.getModsInStudy().contains(modality)) {
               filtered.add(s);
            }
         }
        pat.getStudies().clear();
        pat.getStudies().addAll(filtered);
         int numstudies = pat.getStudies().size();

         LOG.debug("TOTAL imaging studies for " + pat.getPatID() + " AFTER modality filtering=" + numstudies);


        return pat;
    }

    private void setMediaStore(boolean val) {
        doMediaStore = val;
    }

}
