/*
 * Runs a find against the command's source node with the implementation class named in its find
 * description. In synchronous mode the implementation writes straight to the caller's stream,
 * gzip-wrapped when requested, and the returned study list is empty. Otherwise the output is
 * buffered and parsed as XML into Study objects, which composite commands use to plan their moves.
 * The result is always an ImageServerFindResult, either SUC or still ERR. A missing class writes
 * an error findResponse, and other failures are kept for getErrorMessage.
 */
package imageserver.router.command;

import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.model.Study;
import imageserver.router.Constants;
import imageserver.router.ImageServerCommandResult;
import imageserver.router.ImageServerFind;
import imageserver.router.ImageServerFindResult;
import imageserver.router.ImageServerRouterCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ImageServerFindCommand extends ImageServerRouterCommand {
	private static Logger LOG = Logger.getLogger(ImageServerFindCommand.class);

	private ImageServerFindDescription isfd = null;
	/**
	 * Holds the text of any failure other than ClassNotFoundException; it stays null on success.
	 */
	private String errmsg;

	public ImageServerFindCommand(ImageServerFindDescription isfd,
			OutputStream out) {
		super(out);
		this.isfd = isfd;
	}

	public ImageServerFindDescription getFindDescription() {
		return this.isfd;
	}

	@Override
	public String getCommandDescription() {
		return new String("FIND[" + this.getId() + "@q:"
				+ this.getSourceNode() + "]");
	}

	@Override
	public ImageServerCommandResult execute() {
		ImageServerFindResult execStatus = new ImageServerFindResult();
		execStatus.setStatus("ERR");

		ImageServerNodeDescription fromNodeDescription = router
				.getNodeDescription(this.getSourceNode());
		// The source node must be set before execute, because its description replaces the one on
		// the find description.
		isfd.setNodeDescription(fromNodeDescription);

		LOG.debug("getting find cap for node: " + this.getSourceNode());
		String findImplementationName = isfd.getImplementation();
		LOG.debug("find implementation: " + findImplementationName);

		try {
			Class findClass = null;
			findClass = Class.forName(findImplementationName);

			// The implementation class needs an accessible no-argument constructor.
			ImageServerFind isf = (ImageServerFind) findClass.newInstance();
			OutputStream findOut = null;
			List<Study> foundStudies = null;
			if (isfd.isSynchronous()) {
				findOut =   this.getOutputStream();

				if(isfd.getCompression() == ImageServerFindDescription.Compression.GZIP){
					LOG.debug("Using GZIP compression");
					GZIPOutputStream gzipout = new GZIPOutputStream(findOut);
					findOut = gzipout;
				}

				isf.find(findOut, isfd, fromNodeDescription);
				// Closing finishes the gzip trailer when compression is on; it also closes the
				// caller's stream.
				findOut.close();
				// The studies already went to the caller, so an empty list is returned instead of
				// parsed results.
				foundStudies = new ArrayList<Study>();
			} else {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				findOut = bytes;
				isf.find(findOut, isfd, fromNodeDescription);
				// The buffered bytes are decoded with the platform default charset before parsing.
				foundStudies = extractStudies(new String(bytes.toByteArray()));
			}

			execStatus.setStatus(Constants.Status.SUC.toString());
			execStatus.setStudies(foundStudies);
		} catch (ClassNotFoundException cnfe) {
			// Log and return error response.
			String errorMessage = "Could not find class: "
					+ findImplementationName;
			LOG.error(errorMessage + "\n move: \n" + isfd.toXML()
					+ "\n node: \n" + fromNodeDescription.toXMLString()
					+ " \n object: " + this.toString(), cnfe);
			// The error text is wrapped in a findResponse tagged with the queried node's AE title
			// and written to the caller.
			String message = makeReturnMessage("ERROR: " + errorMessage);
			outputResponse(message);
		} catch (Exception exc) {
			LOG.error("Could not execute find thread: "
					+ getCommandDescription(), exc);
			// Status stays ERR, and the composite callers then see an empty or null study list.
			errmsg = exc.toString();
		}
		return execStatus;
	}


	/**
	 * @param findresult
	 * @return a list of studies.
	 */
	private List<Study> extractStudies(String findresult){
		List<Study> studs = null;
		try {
			// Null or empty input skips parsing. A parse failure leaves studs null, discarding any
			// studies already seen, so every failure yields an empty list and never null.
			if(findresult != null &&  !findresult.equals("") ){
				FindResultsHandler handler = new FindResultsHandler();

				SAXParserFactory factory = SAXParserFactory.newInstance();
				// no external entities in find results
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser parser = factory.newSAXParser();

				StringReader reader = new StringReader(findresult);
				parser.parse(new InputSource(reader), handler);
				studs = handler.getStudies();
			}
		} catch (SAXException e) {
			LOG.error("", e);
		} catch (IOException e) {
			LOG.error("", e);
		} catch (ParserConfigurationException e) {
			LOG.error("", e);
		}
		if(studs == null){
			studs= new ArrayList<Study>();
		}
		return studs;
	}

	private class FindResultsHandler extends DefaultHandler {
		private List<Study> studies = new ArrayList<Study>();

		public FindResultsHandler() {
			super();
		}

		public List<Study> getStudies() {
			return studies;
		}

	    @Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Attributes missing from a study element come back as null, which is why callers
			// check the UID, pacs and filePath for null.
			if (qName.equals("study")) {
				Study curStudy = new Study();

				curStudy.setStudyUID(attributes
						.getValue("studyInstanceUID"));
				curStudy.addParameter("pacs", attributes.getValue("pacs"));
				curStudy.setFilePath(attributes.getValue("filePath"));

				studies.add(curStudy);
			} else {
				super.startElement(uri, localName, qName, attributes);
			}

		}
	}

	private String makeReturnMessage(String findStatus) {
		String message = new String("  <findResponse node=\""
				+ this.isfd.getNodeDescription().getAETitle() + "\">\n"
				+ findStatus + "  </findResponse>");
		return message;
	}

	@Override
	public String getErrorMessage() {
		return errmsg;
	}

	@Override
	public String toString() {
		// Returns the find description's XML, which is also what the ClassNotFoundException log
		// shows as the object.
		return isfd.toXML();
	}

}
