/*
 * Turns XML result strings into model objects with SAX. getStudies reads patient, study, series,
 * instance and associatedData elements into a list of Study objects. getImageCollections reads
 * nested imageCollection elements, with their tags and instances, into a tree of ImageCollection
 * objects. Both borrow a parser from SAXParserPool, turn off external entities, parse with their
 * own handler and return the parser to the pool in finally, and a SAX or IO failure is logged and
 * yields null. The handlers keep stacks of open elements so that children attach to the innermost
 * open parent. The static helpers turn missing or malformed attribute text into null, -1 or 0.
 */
package imageserver.util;

import imageserver.model.AssociatedData;
import imageserver.model.AssociatedDataLinkable;
import imageserver.model.ImageCollection;
import imageserver.model.ImageInstance;
import imageserver.model.Patient;
import imageserver.model.Series;
import imageserver.model.Study;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.SAXParser;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import utility.java.DateHelper;
import utility.xml.SAXParserPool;

public class ArchiveResultsUtil {

  private static Logger LOG = Logger.getLogger(ArchiveResultsUtil.class);
  
  /**
   * Returns the studies in document order. The parser goes back to the pool whether parsing
   * succeeds or fails. A runtime exception thrown by the handler is not caught here and passes out
   * of the method, for example a patient element with a missing or empty gender attribute.
   */
  public static List<Study> getStudies(String findresult) {
    SAXParser saxp = null;
    try {
      ListResultsHandler handler = new ListResultsHandler();

      saxp = SAXParserPool.getSAXParser();
      XMLReader parser = saxp.getXMLReader();
      // These features are set on each borrowed reader, so entities declared in the input never
      // make the parser fetch outside resources.
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      parser.setContentHandler(handler);
      StringReader reader = new StringReader(findresult);
      parser.parse(new InputSource(reader));
      
      return handler.getStudies();
    } catch (SAXException e) {
      LOG.error("", e);
    } catch (IOException e) {
      LOG.error("", e);
    } finally{
    	if( saxp != null )
    		SAXParserPool.releaseSAXParser(saxp);
    }
    
    return null;
  }  
   
  
  /**
   * Handles the elements of one getStudies parse. The latest patient element becomes the patient
   * of every later study. A series joins the most recently opened study, and an instance joins the
   * most recent series. The curLinkable stack holds the open study, series and instance elements,
   * so an associatedData element attaches to whichever of them is innermost.
   */
  static class ListResultsHandler extends DefaultHandler {
    private List<Study> studies;
    private Stack<AssociatedDataLinkable> curLinkable = new Stack<AssociatedDataLinkable>();
    private Study curStudy = null;
    private Series curSeries = null;
    private ImageInstance curInstance = null;
    /**
     * Starting with an empty Patient means a study that appears before any patient element gets an
     * empty patient instead of null.
     */
    private Patient currentPatient = new Patient();
    
    public ListResultsHandler() {
      studies = new ArrayList<Study>();
    }
    
    public List<Study> getStudies() {
      return studies;
    }    

    public void startElement(String uri, String localName, String qName,
        Attributes attributes) throws SAXException {
      if (qName.equals("patient")) {
        currentPatient = new Patient();
        currentPatient.setPatientName(attributes.getValue("name"));
        currentPatient.setPatID(attributes.getValue("patientID"));
        // Only the first character of the gender text is kept. For example, "M" and "Male" both
        // give 'M'.
        currentPatient.setSex(attributes.getValue("gender").toCharArray()[0]);
        currentPatient.setBirthdate(DateHelper.getDate(attributes.getValue("birthDate")));

      } else if (qName.equals("study")) {
        curStudy = new Study();
        curStudy.setStudyUID(attributes.getValue("studyInstanceUID"));
        curStudy.addParameter(Study.PARAM_PACS, attributes.getValue("pacs"));
        curStudy.addParameter(Study.PARAM_STUDY_DATE_FORMATTED, attributes.getValue("studyDate"));
        curStudy.addParameter(Study.PARAM_STUDY_TIME_FORMATTED, attributes.getValue("studyTime"));
        curStudy.setModsInStudy(attributes.getValue("modality"));
        curStudy.setStudyID( attributes.getValue("studyId"));
        curStudy.setAccessionNumber(attributes.getValue("accession"));
        curStudy.setFilePath(attributes.getValue("filePath"));
        curStudy.addParameter(Study.PARAM_PATIENTID, attributes.getValue("patientID"));
        // Counts go through safeParseInt, so a missing or non-numeric count is stored as -1.
        curStudy.setNumberOfInstances(ArchiveResultsUtil.safeParseInt(attributes.getValue("numOfInstances")));
        curStudy.setNumberOfSeries(ArchiveResultsUtil.safeParseInt(attributes.getValue("numOfSeries")));
        curStudy.setPatient( currentPatient );
        
        //Study is made at top level in this case
        studies.add(curStudy);
        // Pushed so that nested associatedData attaches here. endElement pops it when the study
        // closes.
        curLinkable.push(curStudy);
      } else if (qName.equals("series")) {
        curSeries = new Series();
        curSeries.setFilePath(attributes.getValue("filePath"));
        curSeries.setModality(attributes.getValue("modality"));
        curSeries.setSeriesIUID(attributes.getValue("iuid"));
        curSeries.setSeriesNumber(attributes.getValue("seriesNo"));
        curSeries.setCreatedTime( ArchiveResultsUtil.safeGetDate(attributes.getValue("createdTime")));
        curSeries.setId(ArchiveResultsUtil.safeParseInt(attributes.getValue("id")));
        curSeries.setNumInstances(ArchiveResultsUtil.safeParseInt(attributes.getValue("numInstances")));
        curSeries.setUpdateTime( ArchiveResultsUtil.safeGetDate(attributes.getValue("updatedTime")));
        // Requires that a study element was opened earlier, because curStudy is null until then.
        curStudy.addSeries(curSeries);
        curLinkable.push(curSeries);
      } else if (qName.equals("instance")) {
        curInstance = new ImageInstance();
        curSeries.addInstance(curInstance);
        curInstance.setFilePath(attributes.getValue("filePath"));
        curInstance.setId(ArchiveResultsUtil.safeParseInt(attributes.getValue("id")));
        curInstance.setSopCUID(attributes.getValue("sopCUID"));
        curInstance.setSopIUID(attributes.getValue("sopIUID"));
        curInstance.setSize( ArchiveResultsUtil.getLong(attributes.getValue("size")));
        curInstance.setContentDate(ArchiveResultsUtil.safeGetDate(attributes.getValue("contentDate")));
        curInstance.setCreatedTime(ArchiveResultsUtil.safeGetDate(attributes.getValue("createdTime")));
        curInstance.setUpdateTime(ArchiveResultsUtil.safeGetDate(attributes.getValue("updatedTime")));
        curLinkable.push(curInstance);
      } else if (qName.equals("associatedData")) {
        AssociatedData curAssocData = new AssociatedData();
        curAssocData.setId( ArchiveResultsUtil.safeParseInt(attributes.getValue("id")));
        curAssocData.setType( ArchiveResultsUtil.safeParseInt(attributes.getValue("type")));
        curAssocData.setAuthor(attributes.getValue("author"));
        curAssocData.setDescription(attributes.getValue("description"));
        curAssocData.setFormat(attributes.getValue("format"));
        curAssocData.setGroup(attributes.getValue("group"));
        curAssocData.setClassName(attributes.getValue("className"));
        curAssocData.setDataURI(attributes.getValue("dataURI"));
        curAssocData.setCreatedTimestamp(ArchiveResultsUtil.safeGetDate(attributes.getValue("createdTimestamp")));
        curAssocData.setModifiedTimestamp(ArchiveResultsUtil.safeGetDate(attributes.getValue("modifiedTimestamp")));
        // Requires an open study, series or instance. Outside one, the stack is empty and peek
        // throws.
        curLinkable.peek().addAssociatedData(curAssocData);
      } else {
        super.startElement(uri, localName, qName, attributes);
      }
          
    }
    
    /**
     * Pops only for the three element types that startElement pushes, which keeps the stack in
     * step with nesting. patient and associatedData are never pushed.
     */
    public void endElement(String uri, String localName, String qName)
    throws SAXException {
      if (qName.equals("study") || qName.equals("series") || qName.equals("instance")) {
        curLinkable.pop();
      }
    }
  }
  
  /**
   * Works like getStudies but uses ImageCollectionHandler and returns a tree of collections, or
   * null on a parse failure.
   */
  public static List<ImageCollection> getImageCollections(String results) {
    SAXParser saxp = null;
    try {
      ImageCollectionHandler handler = new ImageCollectionHandler();
      
      saxp = SAXParserPool.getSAXParser();
      XMLReader parser = saxp.getXMLReader();
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          
      parser.setContentHandler(handler);
      StringReader reader = new StringReader(results);
      parser.parse(new InputSource(reader));
      
      return handler.getImageCollections();
    } catch (SAXException e) {
    	LOG.error("", e);
    } catch (IOException e) {
    	LOG.error("", e);
    } finally{
    	if( saxp != null )
    		SAXParserPool.releaseSAXParser(saxp);
    }
    return null;
  }   
    
  /**
   * Builds the collection tree. The stack holds the open imageCollection elements, and each start
   * wraps any exception in a SAXException, so a bad element makes getImageCollections log it and
   * return null.
   */
  static class ImageCollectionHandler extends DefaultHandler {
    private Stack<ImageCollection> curCollection = new Stack<ImageCollection>();
    private List<ImageCollection> collections = new ArrayList<ImageCollection>();
    private ImageInstance curInstance;
    
    public List<ImageCollection> getImageCollections() {
      return collections;
    }
    
    public void startElement(String uri, String localName, String qName,
        Attributes attributes) throws SAXException {
      try{
    	  if (qName.equals("imageCollection")) {
    		  ImageCollection collection = new ImageCollection();
    		  collection.setId(ArchiveResultsUtil.safeParseInt(attributes.getValue("id")));
    		  collection.setType( attributes.getValue("type"));
    		  collection.setAuthor( attributes.getValue("author"));
    		  collection.setDescription( attributes.getValue("description"));
    		  collection.setName(attributes.getValue("name"));
    		  // Only outermost collections go into the result list. For example, a collection B
    		  // nested in collection A becomes a child of A, and only A is in the list.
    		  if (curCollection.isEmpty()) {
    			  collections.add(collection);
    		  } 
    		  else {
    			  curCollection.peek().addChildCollection(collection);
    		  }
    		  curCollection.push(collection);
    	  } 
    	  else if (qName.equals("tag")) {
    		  String tag = attributes.getValue("name");
    		  // A tag with no name, or one outside any collection, is ignored.
    		  if(tag != null && !curCollection.isEmpty() )
    		   curCollection.peek().addTag(tag);
    	  } 
    	  else if (qName.equals("instance")) {
    		  curInstance = new ImageInstance();
    		  // An instance outside any collection is still built but is not attached anywhere, so
    		  // it is dropped.
    		  if(!curCollection.isEmpty())
    			  curCollection.peek().addImage(curInstance);
    		  curInstance.setFilePath(attributes.getValue("filePath"));
    		  curInstance.setId(ArchiveResultsUtil.safeParseInt(attributes.getValue("id")));
    		  curInstance.setSopCUID(attributes.getValue("sopCUID"));
    		  curInstance.setSopIUID(attributes.getValue("sopIUID"));
    		  curInstance.setContentDate(ArchiveResultsUtil.safeGetDate(attributes.getValue("contentDate")));
    		  curInstance.setCreatedTime(ArchiveResultsUtil.safeGetDate(attributes.getValue("createdTime")));
    		  curInstance.setUpdateTime(ArchiveResultsUtil.safeGetDate(attributes.getValue("updatedTime")));
    		  curInstance.setSize(ArchiveResultsUtil.getLong(attributes.getValue("size")));
    		  curInstance.setEchoNumber(attributes.getValue("echoNumber"));
    	  } else {
    	  	super.startElement(uri, localName, qName, attributes);
    	  }
      }catch(Exception ex){
    	   LOG.error("EXCEPTION startElement: " + ex.getMessage(), ex);
    	   throw new SAXException(ex);
      }
    }
    
    public void endElement(String uri, String localName, String qName)
    throws SAXException {
      try{
    	  if (qName.equals("imageCollection")) {
    		  curCollection.pop();
    	  }
      }
      catch( Exception ex ){
    	  LOG.error("EXCEPTION endElement: " + ex.getMessage());
    	  throw new SAXException(ex);
      }
    }
  }
  
	/**
	 * Treats the literal text "null" like a missing attribute and returns null.
	 */
	private static Date safeGetDate(String date) {	    	
		if (date != null && !date.equals("null")) {
			return DateHelper.getDate(date);
		}
		else
			return null;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null, empty, non-numeric or out-of-range
	 * text, and each of these gives -1. For example, "12" gives 12, while "abc" and "3000000000"
	 * give -1.
	 */
	protected static Integer safeParseInt(String number) {
		Integer r = Integer.valueOf(-1);
		try {
			r = Integer.parseInt(number);
		} catch (NumberFormatException n) {
		}
		return r;
	}


	/**
	 * Any parse failure, including null input, leaves the default of 0. For example, "2048" gives
	 * 2048 and "x" gives 0.
	 */
	private static Long getLong(String value) {
		Long ans = 0L;
		
		try{
			ans = Long.valueOf(value);
		}
		catch( Exception ex){
			//ignore
		}
			
		return ans;
	}
    
  
}
