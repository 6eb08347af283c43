/*
 * A SAX handler that turns each request element of an XML command stream into archive lookups,
 * deletes or updates and writes the XML replies straight to the output stream while parsing goes
 * on. startElement dispatches on the element's local name: find opens a results element and
 * records the scope, study, series, instance and collection run read-only queries, and delete,
 * update and echo answer at once. The write helpers then render the query results, nesting them by
 * patient and study. The handler's fields carry state between elements: currentScope, set by find,
 * decides how the renderers format the results, and didQuery, set by query elements, tells
 * endElement whether to run a find-all before it closes the results element. Each query branch
 * wraps its archive calls in a transaction that a finally block rolls back.
 */
package imageserver.archive;

import imageserver.model.AssociatedData;
import imageserver.model.ImageCollection;
import imageserver.model.ImageInstance;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.Patient;
import imageserver.model.Series;
import imageserver.model.Study;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles the XML command protocol used to find, delete and update
 * images in the archive, writing the XML answers to a stream.
 */
public class XMLCommandHandler extends DefaultHandler {
    
    /** Logger. */
    private static Logger LOG = Logger.getLogger(XMLCommandHandler.class);
    /** Inside a find element or not. */
    private boolean inFind = false;
    /** Inside a delete element or not. */
    private boolean inDelete = false;
    /** Inside a study element or not. */
    private boolean inStudy = false;
    /** Inside an update element or not. */
    private boolean inUpdate = false;
    /** Whether a query was executed or not. */
    private boolean didQuery = false;
    /** Stream to write results to. */
    private OutputStream out;
    /** The scope to limit search results. */
    private String scope = "study";
    /** The parsed scope to limit search results. */
    private ImageServerFindDescription.Scope currentScope = ImageServerFindDescription.Scope.STUDY;
    /** Archive used for DB access. */
    private TransactionManagedArchive archive;
    
    /**
     * 
     * @param out the stream for returning the results
     * @param archive the archive.
     */
    public XMLCommandHandler(OutputStream out, ImageServerArchiveImpl archive) {
        // The handler keeps the caller's stream and a transaction-capable wrapper around the given
        // archive; all archive work below goes through this wrapper.
        this.out = out;
        
        // Create a new, transaction capable archive to deal with
        this.archive = new TransactionManagedArchive(archive);
    }
    
    /**
     * Print message.
     * @param msg message to be printed. 
     */
    private void print(String msg) {
        try {
            // getBytes uses the platform default charset, so non-ASCII text in a reply depends on
            // it; an IOException is logged and swallowed, so a reply can arrive partly written
            // while parsing continues.
            out.write(msg.getBytes());
        } catch (IOException e) {
            LOG.error("", e);
        }
    }
    
    /**
     * Print a line.
     * @param msg message to be printed.
     */
    private void println(String msg) {
        this.print(msg);
        
        try {
            // The newline is a separate write, so it is still attempted even when writing the
            // message itself failed.
            out.write('\n');
        } catch (IOException e) {
            LOG.error("", e);
        }
    }
    
    /**
     * Escape a text value for use inside an XML attribute.
     * @param value the text, may be null.
     * @return the escaped text, or null if value is null.
     */
    private static String escapeXml(String value) {
        // Returning null lets string concatenation in callers print the literal text "null" inside
        // the attribute, for example studyUID="null" when the attribute is missing.
        if (value == null) {
            return null;
        }
        // Each of the five XML special characters is replaced by its entity, and all other
        // characters are copied as is; for example a"b<c becomes a&quot;b&lt;c.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Flush output stream.
     */
    private void flush() {
        try {
            // Callers flush after each reply so the client sees it before the parser reads the
            // next element.
            out.flush();
        } catch (IOException e) {
            LOG.error("", e);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startElement
     * (java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String name, String raw, Attributes attributes) throws SAXException {
        // Dispatch compares the SAX local name, so it depends on the parser supplying local names;
        // raw qualified names are ignored.
        if (name.equals("find")) {
            inFind = true;
            scope = attributes.getValue("scope");
            currentScope = ImageServerFindDescription.Scope.getScope(scope);
            attributes.getValue("additionalData");
            // The matching closing results tag is written in endElement when find ends, so
            // everything written between the two calls lands inside it.
            println("<results>");
        } else if (name.equals("echo")) {
            println("<echo status=\"alive\"/>");
            this.flush();
        }
        
        // These checks are separate ifs rather than an else chain, but since each one compares a
        // different name, one element still triggers at most one branch.
        if (name.equals("delete")) {
            inDelete = true;
            String studyUID = attributes.getValue("studyUID");
            // The success attribute is opened before the archive call so that either the returned
            // value or false plus an escaped message fills it; a failed delete yields
            // success="false" message="...", and the closing quote is printed afterwards in both
            // cases.
            this.print("<delete studyUID=\"" + escapeXml(studyUID) + "\" success=\"");
            
            try {
                this.print(String.valueOf(archive.deleteStudy(studyUID)));
            } catch (Exception e) {
                this.print("false\" message=\"" + escapeXml(e.getMessage()));
                LOG.error("", e);
            }
            
            this.print("\" />");
            this.flush();
        }
        
        // Study queries run only inside a find element; setting didQuery stops endElement from
        // also sending every study when find closes.
        if (name.equals("study") && inFind) {
            didQuery = true;
            LOG.debug("FINDING STUDY...");
            inStudy = true;
            Study studyLookFor = new Study();
            String beginDate = null;
            String endDate = null;
            
            // Empty attributes are treated like missing ones, so the probe Study keeps those
            // criteria unset and the archive search is not narrowed by them.
            if (attributes.getValue("id") != null && !attributes.getValue("id").equals("")) {
                studyLookFor.setStudyUID(attributes.getValue("id"));
            }
            
            if (attributes.getValue("beginDate") != null && !attributes.getValue("beginDate").equals("")) {
                beginDate = attributes.getValue("beginDate");
                LOG.debug("setting beginDate = " + attributes.getValue("beginDate"));
            }
            
            if (attributes.getValue("endDate") != null && !attributes.getValue("endDate").equals("")) {
                endDate = attributes.getValue("endDate");
                LOG.debug("setting endDate = " + attributes.getValue("endDate"));
            }
            
            if (attributes.getValue("modality") != null && !attributes.getValue("modality").equals("")) {
                studyLookFor.setModsInStudy(attributes.getValue("modality"));
                LOG.debug("setting modality = " + attributes.getValue("modality"));
            }
            
            
            if (attributes.getValue("patient_id") != null && !attributes.getValue("patient_id").equals("")) {
                Patient patient = new Patient();
                patient.setPatID(attributes.getValue("patient_id"));

                studyLookFor.setPatient(patient);
            }
            
            // The transaction is used only for reading and is always rolled back in the finally
            // block, so nothing from the lookup is committed; a failed rollback is only logged.
            try {
                archive.beginTransaction();
                List<Study> studiesFound = archive.findStudy(studyLookFor, beginDate, endDate, currentScope);
                
                if (studiesFound != null) {
                    LOG.debug("FOUND #" + studiesFound.size() + " scope: " + currentScope);
                }
                
                // With an empty list the no_results element echoes the search attributes, and the
                // writeStudies call that follows writes nothing because its loop and its closing
                // check both need entries.
                if (studiesFound == null || studiesFound.size() == 0) {
                    this.formatNoResults(attributes);
                    this.flush();
                }
            
                this.writeStudies(studiesFound);
                this.flush();
            } catch (Exception ex) {
                LOG.error("Study find print blowup", ex);
            } finally {
                try {
                    archive.rollbackTransaction();
                } catch (Exception ex) {
                    LOG.error("Study find print blowup", ex);
                }
            }
        }
        
        // Unlike study, series lookups run whether or not they are inside find, and they also set
        // didQuery.
        if (name.equals("series")) {
            Series ser = new Series();
            
            if (attributes.getValue("id") != null && !attributes.getValue("id").equals("")) {
                ser.setSeriesIUID(attributes.getValue("id"));
            }
            
            if (attributes.getValue("modality") != null && !attributes.getValue("modality").equals("")) {
                ser.setModality(attributes.getValue("modality"));
            }
            
            if (attributes.getValue("bodyPart") != null && !attributes.getValue("bodyPart").equals("")) {
                ser.setBodyPart(attributes.getValue("bodyPart"));
            }
            
            didQuery = true;
            
            try {
                archive.beginTransaction();
                List<Series> foundSeries = archive.findSeries(ser);
                LOG.debug("# Series found: " + foundSeries.size());
                this.writeSeries(foundSeries);
            } catch (Exception ex) {
                LOG.error("Series find print blowup", ex);
            } finally {
                try {
                    archive.rollbackTransaction();
                } catch (Exception ex) {
                    LOG.error("Series find print blowup", ex);
                }
            }
            
            this.flush();
        } 
        
        if (name.equals("instance")) {
            ImageInstance instance = new ImageInstance();
            
            if (attributes.getValue("id") != null && !attributes.getValue("id").equals("")) {
                instance.setSopIUID(attributes.getValue("id"));
            }
            
            didQuery = true;
            
            try {
                archive.beginTransaction();
                // Only the id attribute feeds this lookup; the single instance found, or none, is
                // rendered by writeInstance.
                ImageInstance foundInstance = archive.findInstance(instance.getSopIUID());
                LOG.debug("# Instance found: " + (foundInstance != null ? foundInstance.getSopIUID() : null));
                this.writeInstance(foundInstance);
            } catch (Exception ex) {
                LOG.error("Instance find print blowup", ex);
            } finally {
                try {
                    archive.rollbackTransaction();
                } catch (Exception ex) {
                    LOG.error("Instance find print blowup", ex);
                }
            }
            
            this.flush();
            
        } 
        
        if (name.equals("collection")) {
            ImageCollection collection = new ImageCollection();
            
            if (attributes.getValue("name") != null && !attributes.getValue("name").equals("")) {
                collection.setName(attributes.getValue("name"));
            }
            
            // Both name and id go through setName, so when both are present id wins; name="A"
            // id="B" searches for the name B.
            if (attributes.getValue("id") != null && !attributes.getValue("id").equals("")) {
                collection.setName(attributes.getValue("id"));
            }
            
            if (attributes.getValue("description") != null && !attributes.getValue("description").equals("")) {
                collection.setDescription(attributes.getValue("description"));
            }
            
            if (attributes.getValue("type") != null && !attributes.getValue("type").equals("")) {
                collection.setType(attributes.getValue("type"));
            }
            
            if (attributes.getValue("author") != null && !attributes.getValue("author").equals("")) {
                collection.setAuthor(attributes.getValue("author"));
            }
            
            // Only one tag can be given per collection element, and it is added to the probe
            // collection's tags.
            if (attributes.getValue("tag") != null && !attributes.getValue("tag").equals("")) {
                collection.addTag(attributes.getValue("tag"));
            }
            
            try {
                archive.beginTransaction();
                List<ImageCollection> collections = archive.getImageCollection(collection);
                this.writeCollections(collections);
            } catch (Exception ex) {
                LOG.error("Series find print blowup", ex);
            } finally {
                try {
                    archive.rollbackTransaction();
                } catch (Exception ex) {
                    LOG.error("Series find print blowup", ex);
                }
            }
            
            this.flush();
            // didQuery is set after the query here, so it also becomes true when the query failed
            // and was only logged.
            didQuery = true;
        }
        
        if (name.equals("update")) {
            // multiplestudies defaults to true; only the exact value "false" selects updateStudy,
            // so "FALSE" or "no" still takes the updateArbitrary path.
            boolean multiplestudies = true;
            inUpdate = true;
            
            if (attributes.getValue("multiplestudies") != null) {
                if (attributes.getValue("multiplestudies").equals("false")) {
                    multiplestudies = false;
                }
            }
            
            LOG.debug("attribute path = " + attributes.getValue("path"));
            
            if (multiplestudies) {
                // updateArbitrary is called without a catch here, whereas updateStudy failures
                // below are reported by printing the exception message as the reply line.
                this.println(archive.updateArbitrary(attributes.getValue("path")));
            } else {
                try {
                    this.println(archive.updateStudy(attributes.getValue("path")));
                } catch (Exception e) {
                    this.println(e.getMessage());
                }
            }
            
            this.flush();
        }
    }
    
    /**
     * Write an image instance with its series, study and patient as XML.
     * 
     * @param foundInstance image instance object
     */
    private void writeInstance(ImageInstance foundInstance) {
        // A missing instance produces a bare no_results element and no surrounding patient, study
        // or series tags.
        if (foundInstance == null) {
            this.print("<no_results/>");
            
            
            return;
        }
        
        // The nesting patient, then study, then series, then instance is built by walking up from
        // the instance, so the instance must be linked to a series, study and patient; the patient
        // start tag is completed with ">" here, while the study and series start tags are printed
        // as they are.
        Series ser = foundInstance.getSeries();
        Study stud = ser.getStudy();
        Patient pat = stud.getPatient();
        print("\n");
        print(pat.toXMLStart());
        print(">\n");
        print("\n");
        print(stud.toXMLStart());
        print("\n");
        print("\n");
        print(ser.toXMLStart());
        print("\n");
        this.println(foundInstance.toXML());
        
        // Associated data is written just before each closing tag, first the series' data, then
        // the study's, so it sits inside the element it belongs to.
        if (null != ser.getAssociatedData() && ser.getAssociatedData().size() > 0) {
            for (AssociatedData ad : ser.getAssociatedData()) {
                print("\n");
                print(ad.toXML());
            }
        }
        
        print("  "); //indent
        print(ser.toXMLEnd());
        print("\n");
        
        if (null != stud.getAssociatedData() && stud.getAssociatedData().size() > 0) {
            for (AssociatedData ad : stud.getAssociatedData()) {
                print("\n");
                print(ad.toXML());
            }
        }
        
        print("  "); //indent
        print(stud.toXMLEnd());
        print("\n");
        
        print(pat.toXMLEnd());
        print("\n");
    }
    
    /**
     * Write series list as XML.
     * 
     * @param foundSeries series list
     */
    private void writeSeries(List<Series> foundSeries) {
        
        // Series are grouped only where neighbours share ids: for S1 and S2 of study A and S3 of
        // study B, all for patient P, the output is P open, A open, S1, S2, A end, B open, S3, B
        // end, P end; an unsorted list would open the same study more than once.
        if ((foundSeries == null) || (foundSeries.size() == 0)) {
            this.print("<no_results/>");
        } else {
            
            // These fresh objects stand for "nothing open yet": the null-id checks below skip
            // closing tags until a real study or patient has been opened.
            Patient currentPatient = new Patient();
            Study currentStudy = new Study();
            
            for (Series ser : foundSeries) {
               
                if (!ser.getStudy().getId().equals(currentStudy.getId())) {
                    
                    if (currentStudy.getId() != null)
                        writeStudyEnd(currentStudy);
                    
                    // A patient change is only checked when the study changes, which relies on
                    // each study belonging to a single patient.
                    if (!ser.getStudy().getPatient().getId().equals(currentPatient.getId())) {
                        
                        if (currentPatient.getId() != null) 
                            print(currentPatient.toXMLEnd());
                        
                        currentPatient = ser.getStudy().getPatient();
                        print("\n");
                        print(currentPatient.toXMLStart());
                        print(">\n");
                    }
                    
                    currentStudy = ser.getStudy();
                
                    print("\n");
                    print(currentStudy.toXMLStart());
                    print("\n");
                }
               
                print(ser.toXML(currentScope));
                print("\n");
            
            }
            
            // The else branch guarantees at least one series, so a study and a patient are open
            // here and are closed exactly once.
            writeStudyEnd(currentStudy);
            print(currentPatient.toXMLEnd());
            print("\n");
        }
    }
    
    /**
     * Write a study's associated data and its end tag.
     * 
     * @param study study to close
     */
    private void writeStudyEnd(Study study) {
        // Shared with writeSeries so a study closed mid-list and the last study are written the
        // same way, associated data first and then the end tag.
        if (null != study.getAssociatedData() && study.getAssociatedData().size() > 0) {
            for (AssociatedData ad : study.getAssociatedData()) {
                print("\n");
                print(ad.toXML());
            }
        }
        
        print("  "); //indent
        print(study.toXMLEnd());
        print("\n");
    }
    
    /**
     * Write study list as XML.
     * 
     * @param studiesFound study list 
     */
    private void writeStudies(List<Study> studiesFound) {
        
        // Consecutive studies with the same patient id share one patient element; each study
        // writes itself straight to the stream through toXML(scope, out), so its IOException is
        // logged here rather than in print.
        Patient currentPatient = new Patient();
        
        for (int studyIndex = 0; studyIndex < studiesFound.size(); studyIndex++) {
            Study studyFound = studiesFound.get(studyIndex);
            
            if (studyFound != null) {
                if (!studyFound.getPatient().getId().equals(currentPatient.getId())) {
                    
                    if (currentPatient.getId() != null) {
                        this.print(currentPatient.toXMLEnd());
                    }
                    
                    currentPatient = studyFound.getPatient();
                    this.print("\n");
                    this.print(currentPatient.toXMLStart());
                    this.print(">\n");
                }
                
                try {
                    studyFound.toXML(currentScope, out);
                } catch (IOException e) {
                    LOG.error("", e);
                }
                
                this.print("\n");
            } else {
                // A null entry puts a no_results element in place of that study without closing or
                // opening a patient element.
                this.print("<no_results/>");
                LOG.debug("Study is NULL!!!");
            }
        }
        
        // The patient closing tag is written only when the list has entries, which keeps an empty
        // result from printing the end tag of the empty starting Patient.
        if (studiesFound != null && studiesFound.size() > 0) {
            this.print(currentPatient.toXMLEnd());
        }
    }
    
    /**
     * If user search didn't return any results.
     * 
     * @param attributes attributes used to search
     */
    private void formatNoResults(Attributes attributes) {
        // Unlike the query building, this echoes attributes that are present but empty, so id=""
        // appears as id="" in the no_results element.
        LOG.debug("no results");
        this.print("<no_results");
        
        if (attributes.getValue("id") != null) {
            this.print(" id=\"" + escapeXml(attributes.getValue("id")) + "\"");
        }
        
        if (attributes.getValue("patient_id") != null) {
            this.print(" patient_id=\"" + escapeXml(attributes.getValue("patient_id")) + "\"");
        }
        
        if (attributes.getValue("modality") != null) {
            this.print(" modality=\"" + escapeXml(attributes.getValue("modality")) + "\"");
        }
        
        if (attributes.getValue("beginDate") != null) {
            this.print(" beginDate=\"" + escapeXml(attributes.getValue("beginDate")) + "\"");
        }
        
        if (attributes.getValue("endDate") != null) {
            this.print(" endDate=\"" + escapeXml(attributes.getValue("endDate")) + "\"");
        }
        
        this.println("/>");
    }
    
    /*
     * (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String uri, String name, String raw) throws SAXException {
        // When find closes without any query element having set didQuery, every collection is sent
        // for the collection scope, and otherwise every study with no date limits.
        if (name.equals("find")) {
            inFind = false;
            
            //It may happen that there is no study element inside the find
            //element, so send all data back
            if (!didQuery) {
                try {
                    archive.beginTransaction();
                    LOG.debug("Find all scope: " + currentScope);
                    
                    if (currentScope == ImageServerFindDescription.Scope.COLLECTION) {
                        List<ImageCollection> collections = archive.getImageCollection(new ImageCollection());
                        this.writeCollections(collections);
                    } else {
                        List<Study> studiesFound = archive.findStudy(new Study(), null, null, currentScope); 
                        this.writeStudies(studiesFound);
                    }
                    
                } finally {
                    // There is no catch here, so an archive exception propagates out of endElement
                    // after the rollback, and the closing results tag is then not written.
                    archive.rollbackTransaction();
                }
                
            }
            
            println("</results>");
            this.flush();
        }
        
        // These branches clear the flags that startElement set for the same element names.
        if (name.equals("delete")) {
            inDelete = false;
        }
        
        if (name.equals("study")) {
            inStudy = false;
        }
        
        if (name.equals("update")) {
            inUpdate = false;
        }
    }

    /**
     * Write collections as XML.
     * 
     * @param collections collections to write, may be null
     */
    private void writeCollections(List<ImageCollection> collections) {
        // The list itself is logged, and a null list writes nothing at all, not even a no_results
        // element.
        LOG.debug("# Collections found: " + collections);
        if (collections != null) {
            for (ImageCollection coll : collections) {
                this.print(coll.toXML());
            }
        }
    }
}
