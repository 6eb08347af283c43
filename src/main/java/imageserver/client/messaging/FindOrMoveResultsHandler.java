/*
 * SAX handler that turns a find or move response into patients, studies, series, instances,
 * associated data and image collections. Nesting is tracked with current-element fields and two
 * stacks. One stack holds the open study, series and instance elements that receive
 * associatedData, and the other holds open image collections, which receive nested collections,
 * instances and tags. A study is attached to its patient when the study closes, and a patient
 * joins the list when it closes; a move element produces a ticket instead. Results are read
 * through the getters after parsing.
 */
package imageserver.client.messaging;

import imageserver.client.Ticket;
import imageserver.model.AssociatedData;
import imageserver.model.AssociatedDataLinkable;
import imageserver.model.ImageCollection;
import imageserver.model.ImageInstance;
import imageserver.model.Patient;
import imageserver.model.Series;
import imageserver.model.Study;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import utility.java.DateHelper;

public class FindOrMoveResultsHandler extends DefaultHandler 
{
	Logger LOG = Logger.getLogger(FindOrMoveResultsHandler.class);
	
	/**
	 * Patients in document order; entries are added only on patient end tags.
	 */
	private List<Patient> patients = new LinkedList<Patient>();
	/**
	 * Flat list of every closed study, including studies outside any patient element.
	 */
	private List<Study> studyLookup = new ArrayList<Study>();
	/**
	 * Open study, series and instance elements, pushed on start and popped on end; associatedData
	 * attaches to the top entry.
	 */
	private Stack<AssociatedDataLinkable> curLinkable = new Stack<AssociatedDataLinkable>();
	/**
	 * Open imageCollection elements; the top entry receives nested collections, instances and
	 * tags.
	 */
	private Stack<ImageCollection> curCollection = new Stack<ImageCollection>();
	/**
	 * Top-level collections only; nested collections are reached through their parents.
	 */
	private List<ImageCollection> collections = new ArrayList<ImageCollection>();
	
	private Ticket currentTicket;
	
	private Patient curPatient;
	private Study curStudy;
	private Series curSeries;
	private ImageInstance curInstance;
	
	
	public List<Patient> getPatients() {
		return patients;
	}

	public void setPatients(List<Patient> patients) {
		this.patients = patients;
	}
	
	public Ticket getTicket() {
		return currentTicket;
	}

	public void setTicket(Ticket ticket) {
		this.currentTicket = ticket;
	}

	public List<Study> getStudyLookup() {
		return studyLookup;
	}

	public void setStudyLookup(List<Study> studyLookup) {
		this.studyLookup = studyLookup;
	}
	
	public List<ImageCollection> getImageCollections()
	{
		return collections;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		try
		{
			// Each patient attribute is set only when present. id uses Integer.decode, so "0x1F"
			// reads as 31, "010" as 8, and a bad value stops the parse.
			if (qName.equals("patient"))
			{
				curPatient = new Patient();
				if (attributes.getValue("name") != null)
					curPatient.setPatientName(attributes.getValue("name"));
				if (attributes.getValue("birthDate") != null)
					curPatient.setBirthdate(DateHelper.getDate(attributes.getValue("birthDate")));
				if (attributes.getValue("gender") != null)
					curPatient.setSex(safeGetGender(attributes.getValue("gender")));
				if (attributes.getValue("id") != null)
					curPatient.setId(Integer.decode(attributes.getValue("id")));
				if (attributes.getValue("patientID") != null)
					curPatient.setPatID(attributes.getValue("patientID"));
			}
			else if (qName.equals("study"))
			{
				// pacs, date, time and patientID are stored as generic parameters, and the
				// description is URL-decoded.
				curStudy = new Study();
				curStudy.setStudyUID(attributes.getValue("studyInstanceUID"));
				curStudy.addParameter("pacs", attributes.getValue("pacs"));		
				curStudy.addParameter("studyDateFormatted", attributes.getValue("studyDate"));
				curStudy.addParameter("studyTimeFormatted", attributes.getValue("studyTime"));
				curStudy.setModsInStudy(attributes.getValue("modality"));
				curStudy.setDescription(decode(attributes.getValue("description")));
				curStudy.setStudyID(attributes.getValue("studyId"));
				curStudy.setAccessionNumber(attributes.getValue("accession"));
				curStudy.setFilePath(attributes.getValue("filePath"));
				curStudy.setNumberOfInstances(safeParseInt(attributes.getValue("numOfInstances")));
				curStudy.setNumberOfSeries(safeParseInt(attributes.getValue("numOfSeries")));
				curStudy.addParameter("patientID", attributes.getValue("patientID"));
				curStudy.setArchiveTally(attributes.getValue("archiveTally"));
				curLinkable.push(curStudy);
			}
			else if (qName.equals("series"))
			{
				curSeries = new Series();
				curSeries.setFilePath(attributes.getValue("filePath"));
				curSeries.setModality(attributes.getValue("modality"));
				curSeries.setSeriesIUID(attributes.getValue("iuid"));
				curSeries.setSeriesNumber(attributes.getValue("seriesNo"));
				curSeries.setCreatedTime(safeGetDate(attributes.getValue("createdTime")));
				curSeries.setId(safeParseInt(attributes.getValue("id")));
				curSeries.setNumInstances(safeParseInt(attributes.getValue("numInstances")));
				curSeries.setUpdateTime(safeGetDate(attributes.getValue("updatedTime")));
				curSeries.setBodyPart(attributes.getValue("bodyPart"));
				curSeries.setDescription(attributes.getValue("description"));
				// Needs an open study. A series outside one throws, and the catch below turns that
				// into a SAXException.
				curStudy.addSeries(curSeries);
				curSeries.setStudy(curStudy);
				curLinkable.push(curSeries);
			}
			else if (qName.equals("instance"))
			{
				// The instance goes to the current series, if there is one, and also to the
				// innermost open collection, if there is one.
				curInstance = new ImageInstance();
				if (curSeries != null)
					curSeries.addInstance(curInstance);
				if (!curCollection.isEmpty())
				{
					curCollection.peek().addImage(curInstance);
				}
				curInstance.setFilePath(attributes.getValue("filePath"));
				curInstance.setId(safeParseInt(attributes.getValue("id")));
				curInstance.setSopCUID(attributes.getValue("sopCUID"));
				curInstance.setSopIUID(attributes.getValue("sopIUID"));
				curInstance.setContentDate(safeGetDate(attributes.getValue("contentDate")));
				curInstance.setCreatedTime(safeGetDate(attributes.getValue("createdTime")));
				curInstance.setUpdateTime(safeGetDate(attributes.getValue("updatedTime")));
				curInstance.setEchoNumber(attributes.getValue("echoNumber"));
				curInstance.setSize(this.getLong(attributes.getValue("size")));
				curLinkable.push(curInstance);
			}
			else if (qName.equals("move"))
			{
				// A move response carries a ticket; a later move element replaces any earlier
				// ticket.
				currentTicket = new Ticket();
				currentTicket.setTicketNumber(attributes.getValue("ticket"));
			}
			else if (qName.equals("associatedData"))
			{
				AssociatedData curAssocData = new AssociatedData();
				curAssocData.setId(safeParseInt(attributes.getValue("id")));
				curAssocData.setType(safeParseInt(attributes.getValue("type")));
				curAssocData.setAuthor(attributes.getValue("author"));
				curAssocData.setDescription(attributes.getValue("description"));
				curAssocData.setFormat(attributes.getValue("format"));
				curAssocData.setGroup(attributes.getValue("group"));
				curAssocData.setClassName(attributes.getValue("className"));
				curAssocData.setDataURI(attributes.getValue("dataURI"));
				curAssocData.setCreatedTimestamp(safeGetDate(attributes.getValue("createdTimestamp")));
				curAssocData.setModifiedTimestamp(safeGetDate(attributes.getValue("modifiedTimestamp")));
				curAssocData.setOrderIndex(safeParseInt(attributes.getValue("orderIndex")));
				curAssocData.setPermissions(attributes.getValue("permissions"));
				// Attaches to the innermost open study, series or instance. With none open, peek
				// throws EmptyStackException, which is rethrown as a SAXException.
				curLinkable.peek().addAssociatedData(curAssocData);
			}
			else if (qName.equals("imageCollection"))
			{
				ImageCollection collection = new ImageCollection();
				collection.setId(safeParseInt(attributes.getValue("id")));
				collection.setType(attributes.getValue("type"));
				collection.setAuthor(attributes.getValue("author"));
				collection.setDescription(attributes.getValue("description"));
				collection.setName(attributes.getValue("name"));
				// A collection with no open parent is top-level; otherwise it becomes a child of
				// the enclosing one. It is then pushed so its own children find it.
				if (curCollection.isEmpty())
				{
					collections.add(collection);
				}
				else
				{
					curCollection.peek().addChildCollection(collection);
				}
				curCollection.push(collection);
			}
			else if (qName.equals("tag"))
			{
				String tag = attributes.getValue("name");
				// Tags without a name, or outside any collection, are dropped.
				if (tag != null && !curCollection.isEmpty())
				{
					curCollection.peek().addTag(tag);
				}
			}
			else
			{
				super.startElement(uri, localName, qName, attributes);
			}
		} catch (Exception ex)
		{
			LOG.error("EXCEPTION startElement: " + ex.getMessage(), ex);
			throw new SAXException(ex);
		}
	}
	
	private Date safeGetDate(String date)
	{
		// The literal text "null" is treated the same as a missing attribute.
		if (date==null || date.equals("null"))
			return null;
		else
			return (DateHelper.getDate(date));
	}
	
	private Character safeGetGender(String value)
	{
		// Keeps the first character, so "Male" gives 'M' and an empty string gives a space. A null
		// value throws inside the try, which leaves the default 'F'.
		Character gender = new Character('F');
	    try
	    {
	    	char[] gen = value.toCharArray();
	    	if (gen.length > 0)
	    		gender  = new Character(gen[0]);
	    	else
	    		gender = ' ';
	    }
	    catch (RuntimeException e)
	    {
	    	LOG.debug("safeGetGender: " + e);
	    }
	    catch (Exception ex)
	    {
	    	LOG.debug("safeGetGender: " + ex.getMessage());
	    }
	    return gender;
	}
	
	private String decode(String text)
	{
	    String result = null;
	    try
	    {
	      // Form URL decoding, so "Chest+CT%20scan" becomes "Chest CT scan". A null or malformed
	      // input is logged and returns null.
	      result = URLDecoder.decode(text, "UTF-8");
	    }
	    catch(Exception e)
	    {
	      LOG.error(e);
	    }
	    return result;	  
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		try
		{
			// The null checks skip end tags whose start tag did not create an object.
			if (qName.equals("patient") && curPatient != null)
			{
				patients.add(curPatient);	
				curPatient = null; 
			}
			else if (qName.equals("study") && curStudy != null)
			{
				// Studies outside any patient element get a placeholder Patient that stays
				// current, so later stray studies share it. It enters the patients list only if a
				// patient end tag follows.
				if (curPatient == null)
					curPatient = new Patient();
				curPatient.addStudy(curStudy);
				curStudy.setPatient(curPatient);
				studyLookup.add(curStudy);
				curStudy = null;
			}
			else
			{
				super.endElement(uri, localName, qName);
			}
			
			// Runs after the branch above, so every study, series and instance end tag balances
			// its push.
			if (qName.equals("study") || qName.equals("series") || qName.equals("instance"))
				curLinkable.pop();
			if (qName.equals("imageCollection"))
			{
				curCollection.pop();
			}
		}
		catch (Exception ex)
		{
			LOG.error("EXCEPTION endElement: " + ex.getMessage());
			throw new SAXException(ex);
		}
	}

	protected Integer safeParseInt(String number)
	{
		// For example "12" gives 12, while a non-numeric value or null gives -1.
		Integer r = new Integer(-1);
		try
		{
			r = Integer.parseInt(number);
		}
		catch (NumberFormatException n)
		{
		}
		return r;
	}
	
	private Long getLong(String value)
	{
		// A missing or unreadable size gives 0; "2048" gives 2048.
		Long ans = 0L;
		try
		{
			ans = Long.valueOf(value);
		}
		catch (Exception e)
		{
			// means we couldnt convert the string to a long
		}
		return ans;
	}
}
