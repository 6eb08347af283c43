/*
 * Answers a FIND command received on a socket. FindCommandHandler parses the URL-encoded XML
 * request into an ImageServerFindDescription, and doLocalFind turns that into an example Study and
 * queries the archive. getResultString then renders the matching studies as XML grouped by
 * patient. execute runs these steps in order and writes the whole document back on the same
 * channel. The archive query runs inside a transaction that is rolled back in a finally block, and
 * a request that fails to parse gets an empty result document.
 */
package imageserver.client.node;

import imageserver.archive.ImageServerArchive;
import imageserver.archive.TransactionManagedArchive;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.Patient;
import imageserver.model.Study;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import utility.java.DateHelper;
import utility.xml.SAXParserPool;

public class ChannelFindAction extends AbstractChannelAction {
	/**
	 * doLocalFind casts this to TransactionManagedArchive, so the archive passed in must implement
	 * it or the cast throws ClassCastException.
	 */
	private ImageServerArchive archive;
	private String findCommand;
	private static Logger LOG = Logger.getLogger( ChannelFindAction.class );

	public ChannelFindAction( String textCommand, SocketChannel sc, ImageServerArchive archive ) {
		super( sc );
		this.findCommand = textCommand;
		this.archive = archive;
	}

	@Override
	public void execute() throws IOException {
		// getFindDescription returns null on any parse error, and doLocalFind answers null with an
		// empty result rather than failing.
		String resStr = doLocalFind( getFindDescription( findCommand ) );
		LOG.debug( "FIND result string: \n" + resStr );
		ByteBuffer buffer = ByteBuffer.wrap( resStr.getBytes() );
		// A channel write may send only part of the buffer, so this loops until every byte has
		// gone; if the channel is non-blocking, it retries until the socket accepts the rest.
		while( buffer.hasRemaining() ) {
			this.getChannel().write( buffer );
		}
		LOG.debug( "WROTE find results" );
	}

	private ImageServerFindDescription getFindDescription( String xmlString ) {
		ImageServerFindDescription desc = null;
		LOG.debug( "Parsing string: " + xmlString );

		try {
			FindCommandHandler handler = new FindCommandHandler();

			SAXParser parser = SAXParserPool.getSAXParser();
			StringReader sr = new StringReader( URLDecoder.decode(xmlString,"UTF-8") );
			InputSource is = new InputSource( sr );
			parser.parse( is, handler );

			desc = handler.getFindDescription();
			SAXParserPool.releaseSAXParser(parser);
			sr.close();
		} catch( Exception exc ){
			// Any failure is only logged, and null is returned as the description.
			LOG.error( "Error processing XML request to tracker: " + xmlString, exc );
		}

		return desc;
	}

	/**
	 * Builds a query-by-example Study from only the fields the request filled in. It then asks the
	 * archive for matches between the start and end dates. The transaction is opened only for this
	 * read and is rolled back in the finally block, so nothing is committed.
	 */
	private String doLocalFind( ImageServerFindDescription find ) {
		// A command that did not parse finds nothing, so the client still gets its answer.
		if( find == null )
			return getResultString( Collections.<Study>emptyList(), null );
		((TransactionManagedArchive)archive).beginTransaction();
		try {

		Study s = new Study();

		// Create patient if we are looking by patient id.
		if( find.getPatientID() != null && ! "".equals( find.getPatientID() ) ) {
			Patient pat = new Patient();
			pat.setPatID( find.getPatientID() );
			s.setPatient( pat );
		}

		// Set modality if we were given one.
		if( find.getModality() != null && !find.getModality().equals("") ) {
			s.setModsInStudy( find.getModality() );
		}

		// Set requested UID if present
		if( !find.getRequestedUIDs().isEmpty()) {
			// Only the first requested UID is used; any further image keys in the request do not
			// narrow this lookup.
			s.setStudyUID( find.getRequestedUIDs().get( 0 ) );
		}

		// The lookup always runs at STUDY scope. The requested result scope only decides how much
		// of each Study toXML prints. Either date may be null when the request omitted it or
		// safeParseDate failed.
		List<Study> studyLookup = archive.findStudy( s, DateHelper.format( find.getStartDate(), 0 ), DateHelper.format( find.getEndDate(), 0 ) , ImageServerFindDescription.Scope.STUDY );
		return this.getResultString( studyLookup, find.getResultScope() );
		} finally {
			((TransactionManagedArchive)archive).rollbackTransaction();
		}
	}

	/**
	 * Sorts the studies, then writes them inside socket_find_results, opening a patient element
	 * whenever the patient id differs from the previous study's and closing the one before it. One
	 * patient's studies share an element only if they sit next to each other after sorting.
	 */
	protected String getResultString( List<Study> studyLookup, ImageServerFindDescription.Scope scope ) {
		String str = null;

		try {
			if( studyLookup != null && studyLookup.size() > 0 )
				Collections.sort( studyLookup );

			// A fresh Patient stands for "no patient open yet"; the null-id checks below test for
			// this state.
			Patient currentPatient = new Patient();
			StringBuffer result = new StringBuffer();

			result.append( "<socket_find_results>" );

			for( Study s : studyLookup ) {
				// Either create or finish off a patient based on id.
				if( currentPatient.getId() != s.getPatient().getId() ) {
					if( currentPatient.getId() != null )
						result.append( currentPatient.toXMLEnd() );

					currentPatient = s.getPatient();
					// toXMLStart leaves the start tag unclosed, so the '>' is appended here.
					result.append( "\n" ).append( currentPatient.toXMLStart() ).append( ">\n" );
				}

				result.append( s.toXML( scope ) );
				result.append( "\n" );
			}

			// Handle the last patient creation.
			if( currentPatient.getId() != null )
				result.append( currentPatient.toXMLEnd() + "\n" );

			result.append( "</socket_find_results>" );
			str = result.toString();
		} catch( RuntimeException ex ) {
			LOG.error( "trouble with lookup", ex );
		}

		return str;
	}

	/**
	 * <code>DefaultHandler</code> for parsing the request.xml file of an incoming FIND socket command.
	 */
	public class FindCommandHandler extends DefaultHandler {
		/**
		 * Created anew at each find element; stays null if the request has none, and
		 * getFindDescription then returns null.
		 */
		private ImageServerFindDescription isfd = null;

		// Never resolve external entities from the request.
		@Override
		public InputSource resolveEntity( String publicId, String systemId ) throws IOException, SAXException {
			// Every external entity resolves to empty input, so a DTD or entity reference in the
			// request reads no file or URL.
			return new InputSource( new StringReader( "" ) );
		}

		public void startElement( String uri, String localName, 
				String qName, Attributes atts ) 
		throws SAXException{
			// A second find element replaces the description and drops any image keys gathered
			// before it.
			if (localName.compareTo("find") == 0) {
				this.isfd = new ImageServerFindDescription();
				// Empty modality, date and scope values are skipped, leaving the description's
				// defaults; an empty patientID is stored, and doLocalFind then ignores it.
				if (atts.getIndex("patientID") != -1)
					isfd.setPatientID(atts.getValue("patientID"));
				if (atts.getIndex("modality") != -1)
					if (!atts.getValue("modality").equals(""))
						isfd.setModality(atts.getValue("modality"));
				if (atts.getIndex("startDate") != -1)
					if (!atts.getValue("startDate").equals(""))
						isfd.setStartDate(safeParseDate(atts.getValue("startDate")));
				if (atts.getIndex("endDate") != -1)
					if (!atts.getValue("endDate").equals(""))
						isfd.setEndDate(safeParseDate(atts.getValue("endDate")));
				if (atts.getIndex("scope") != -1)
					if (!atts.getValue("scope").equals(""))
						isfd.setResultScope(atts.getValue("scope"));

			} else if (localName.compareTo("image") == 0) {
				// Image elements seen before any find element are ignored.
				if (isfd != null)
					isfd.addRequestedUID(atts.getValue("key"));
			}

		}

		public ImageServerFindDescription getFindDescription() {
			return this.isfd;
		}
	}

	/**
	 * Copies the parsed value into a java.util.Date. Any exception, including one from a null
	 * result, is logged and becomes null, so one bad date does not abort the whole parse.
	 */
	private Date safeParseDate( String value ) {
		try {
			return new Date( DateHelper.getDate( value ).getTime() );
		} catch( Exception e ) {
			LOG.error( "Blowup", e );
			return null;
		}
	}
}
