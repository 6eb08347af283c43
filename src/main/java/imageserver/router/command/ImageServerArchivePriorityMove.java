/*
 * Moves each requested image key to the final destination unless the archive node already holds
 * it. The constructor queues a find on the "archive" node for every target key. The first execute
 * call runs that find. It then queues one command per key: an ImageServerMoveCommand from the
 * description's source node when the archive lacks the key, or an ImageServerMoveCompletedCommand
 * preset to success when it has it. Later execute calls delegate to the composite. Every queued
 * command carries only a single key.
 */
package imageserver.router.command;

import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.model.Study;
import imageserver.router.Constants;
import imageserver.router.ImageServerCommandResult;
import imageserver.router.ImageServerFindResult;
import imageserver.router.ImageServerRouter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Moves the target images unless they are already in the archive.
 * Images already in the archive are reported to the caller (router) as successfully moved;
 * whichever image keys are not in the archive are moved.
 * 
 * Uses ImageServerFindCommand, ImageServerMoveCommand and ImageServerMoveCompletedCommand to do the work.
 *
 */
public class ImageServerArchivePriorityMove extends ImageServerRouterCompositeCommand {
	private static Logger LOG = Logger.getLogger(ImageServerArchivePriorityMove.class);

	/* The description of the requested move. */
	private ImageServerMoveDescription moveDescription = null;
	
	/**
	 * The final destination is the first target node, and it must be set before the find below
	 * copies it.
	 */
	public ImageServerArchivePriorityMove(ImageServerMoveDescription moveDescription, ImageServerRouter router, OutputStream out) {
		super(out);
		this.setRouter(router);
		this.moveDescription = moveDescription;
		setFinalDestination(moveDescription.getTargetNodes().get(0));
		
		ImageServerFindDescription fdesc = new ImageServerFindDescription(null);
		ImageServerNodeDescription archdesc = router.getNodeDescription("archive");
		fdesc.setNodeDescription(archdesc);
		fdesc.setImplementation(router.getFindImplementation(archdesc));
		
		// Every target key is sent as a requested UID, so one archive query covers the whole
		// request.
		for(String img: moveDescription.getTargetImages()) {
			fdesc.addRequestedUID(img);
		}
		
		ImageServerFindCommand fc = new ImageServerFindCommand(fdesc, out);
		fc.setRouter(this.router);
		fc.setSourceNode("archive");
		fc.setFinalDestination(this.getFinalDestination());
		this.addRouterCommand(fc);
			
	}

	@Override
	public ImageServerCommandResult execute() {
		ImageServerCommandResult result = new ImageServerCommandResult("ERR", null);
		//Coming in here twice
		if (this.getTotalCommands() == 1) {
			
			// Running this find before any moves are queued makes the composite return the archive
			// query's ImageServerFindResult, which the cast below relies on.
			result = super.execute();
			
			List<Study> studies = ((ImageServerFindResult)result).getStudies();
			ArrayList<String> archiveStudyUIDs = getArchiveStudyUIDs(studies);
			
			ArrayList<String> moveImages = moveDescription.getTargetImages();
			// Example: with targets [A, B] and an archive result containing only A, the loop
			// queues a completed command for A and a real move for B, leaving three commands in
			// total.
			for(String imagekey: moveImages) {
				LOG.debug("Looking at image: " + moveImages);
					//create a move description with only this one target image and target host
					ImageServerMoveDescription mdesc = null;
					try {
						mdesc = (ImageServerMoveDescription) moveDescription.clone();
						
					} catch (CloneNotSupportedException e) {
						LOG.error("", e);
						throw new RuntimeException("Bad coding. Fixme.");
					}
					// The clone still holds every original key, so it is cleared to leave only the
					// current key.
					mdesc.getTargetImages().clear();
					//add one study!
					mdesc.addTargetImage(imagekey);
					
					
					
					// The match is exact string equality between the key and the studyInstanceUID
					// values returned by the archive.
					if (!archiveStudyUIDs.contains(imagekey)) {
						LOG.debug("Archive doesn't have this image yet. Going ahead with imagekey:" + imagekey);
						ImageServerMoveCommand ssmc = new ImageServerMoveCommand(mdesc, router, out);
						ssmc.setRid(this.getRid());
						ssmc.setSourceNode(mdesc.getFromNode());
						ssmc.setFinalDestination(this.getFinalDestination());
						ssmc.setRouter(router);
						this.addRouterCommand(ssmc);
					}
					else {
						//this study is already in the archive
						//return success
						LOG.info("Study key found in archive: " + imagekey);
						
						ImageServerMoveCompletedCommand mc = new ImageServerMoveCompletedCommand(mdesc, router, out);
						mc.setRid(this.getRid());
						mc.setRouter(router);
						// The result is preset to success, so the caller sees this key as moved
						// even though nothing is transferred.
						mc.setResult(new ImageServerCommandResult(Constants.Status.SUC.toString(), null));
						this.addRouterCommand(mc);
						// Once any key is found in the archive, the composite itself is reported
						// as sourced from "archive".
						this.setSourceNode("archive");
						this.setFinalDestination(this.getFinalDestination());
			
					}
			}
		
		}
		else {
			// After expansion, further calls expect queued move or completed commands to remain.
			if (!super.hasMoreCommands()) throw new RuntimeException("We shouldn't be here");
			result = super.execute();
		}
		return result;
	}
	
	public ImageServerMoveDescription getMoveDescription() {
		return this.moveDescription;
	}
	
	@Override
	public String getCommandDescription() {
		return new String("ArchivePriorityMove f: " + moveDescription.getFromNode()  + " " + super.getCommandDescription());
	}

	@Override
	public String toString() {
		// The children's XML from toStringSansWrapper is nested inside a composite element tagged
		// with the source node.
		return "<composite type=\"archivePriorityMove\" from=\"" + moveDescription.getFromNode() + "\">\n" +
				super.toStringSansWrapper() + "</composite>";
	}

	
	private ArrayList<String> getArchiveStudyUIDs(List<Study> list) {
		ArrayList<String> uids = new ArrayList<String>();
		// A null study list yields an empty UID list, so no key matches and every key gets a real
		// move.
		if (list == null) return uids;
		for(Study s: list) {
			uids.add(s.getStudyUID());
		}
		return uids;
	}
	
	
	/**
	 * Parses find XML into studies holding the UID and the pacs parameter; any parse or
	 * configuration error is logged and null is returned.
	 */
	private List<Study> getStudies(String findresult){
		try {
		
			StupidResultsHandler handler = new StupidResultsHandler();
		
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			StringReader reader = new StringReader(findresult);
			parser.parse(new InputSource(reader), handler);
			return handler.getStudies();
		
		} catch (SAXException e) {
			LOG.error("", e);
		} catch (IOException e) {
			LOG.error("", e);
		} catch (ParserConfigurationException e) {
			LOG.error("", e);
		}
		
		return null;
		
	}
	
	private class StupidResultsHandler extends DefaultHandler {
		private List<Study> studies = new ArrayList<Study>();
		
		public StupidResultsHandler() {
			super();
		}
		
		
		public List<Study> getStudies() {
			return  studies;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Only study elements produce a Study; every other element goes to DefaultHandler,
			// whose startElement does nothing.
			if (qName.equals("study")) {
				Study curStudy = new Study();
				
				curStudy.setStudyUID(attributes.getValue("studyInstanceUID"));
				curStudy.addParameter("pacs", attributes.getValue("pacs"));
				
				studies.add(curStudy);
			}
			else {
				super.startElement(uri, localName, qName, attributes);
			}
	
		}
	}

}
