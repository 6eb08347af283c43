/*
 * Looks up studies on the request's source node and turns each study found into its own
 * archive-priority move. The constructor queues a single find command. The first execute call,
 * made while that find is the only queued command, runs it and appends one
 * ImageServerArchivePriorityMove per returned study. Each move is sourced from "archive" and
 * carries the request id and final destination. Later execute calls hand off to the composite to
 * run the next queued command. When the find returns no studies, getErrorMessage reports a fixed
 * message instead of the composite's.
 */
package imageserver.router.command;

import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerFindMoveDescription;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.Study;
import imageserver.router.ImageServerCommandResult;
import imageserver.router.ImageServerFindResult;
import imageserver.router.ImageServerRouter;

import java.io.OutputStream;
import java.util.List;

import org.apache.log4j.Logger;

public class ImageServerArchivePriorityFindMove extends
		ImageServerRouterCompositeCommand {
	private static Logger LOG = Logger.getLogger(ImageServerArchivePriorityFindMove.class);
	/**
	 * Kept so that execute can clone a fresh move description for each study found.
	 */
	private ImageServerFindMoveDescription findMoveDescription = null;
	/**
	 * Set only when the find succeeds but returns no studies; when non-null it takes precedence
	 * over the composite's error message.
	 */
	private String errmsg;
	
	public ImageServerArchivePriorityFindMove(ImageServerFindMoveDescription findMoveDescription, ImageServerRouter router, OutputStream out) {
		super(out);
		this.setRouter(router);
		this.findMoveDescription = findMoveDescription;
		
		ImageServerFindDescription fd = findMoveDescription.toFindDescription();
		// The router picks the find implementation from the node description of the derived find,
		// so execute has no capability lookup to do.
		fd.setImplementation(router.getFindImplementation(fd.getNodeDescription()));
		ImageServerFindCommand fc = new ImageServerFindCommand(fd, out);
		
		fc.setRouter(router);
		fc.setSourceNode(findMoveDescription.getFromNode());
		setSourceNode(findMoveDescription.getFromNode());
		// Only the first target node becomes the final destination, and an empty target list makes
		// get(0) throw IndexOutOfBoundsException.
		setFinalDestination(findMoveDescription.getTargetNodes().get(0));
		
		this.addRouterCommand(fc);
	}
	
	@Override
	public ImageServerCommandResult execute() {
		ImageServerCommandResult result = new ImageServerCommandResult("ERR", null);
		// This branch runs while only the constructor's find is queued; the cast below assumes the
		// composite returns that find's ImageServerFindResult.
		if (this.getTotalCommands() == 1) {
			//find first!
			ImageServerCommandResult findResult = super.execute();
			//findResult now holds studies
			
			List<Study> studies = ((ImageServerFindResult)findResult).getStudies();
			LOG.debug("Total Studies Found: " + studies.size());
			if (studies.size() > 0) {
				for(Study stud: studies) {
					ImageServerMoveDescription md = null;
					
					try {
						// Each study gets its own clone, so the per-study target and parameter
						// changes do not leak into findMoveDescription or into other studies'
						// moves.
						md = (ImageServerMoveDescription) findMoveDescription.toMoveDescription().clone();
						md.getTargetImages().clear(); //get rid of old entries
					} catch (CloneNotSupportedException e) {
						LOG.error("", e);
					}
					md.getTargetImages().clear();
				
					// A study can add up to two target keys: a study with both a UID and a file
					// path produces a move whose targets are [uid, filePath].
					if (stud.getStudyUID() != null)
						md.addTargetImage(stud.getStudyUID());
					
					if (stud.getParameter("pacs") != null) 
						md.addParameter("PACS", stud.getParameter("pacs"));
					if (stud.getFilePath() != null) {
						md.addParameter("filePath", stud.getFilePath());
						md.addTargetImage(stud.getFilePath());
					}
					
					
					// A null output stream is passed, so anything the nested move writes cannot
					// reach this command's caller directly.
					ImageServerArchivePriorityMove im = new ImageServerArchivePriorityMove(md, this.router, null);
					im.setRid(this.getRid());
					im.setSourceNode("archive");
					im.setFinalDestination(this.getFinalDestination());
					this.addRouterCommand(im);
					
				}
				
			}
			else {
				// Stored so that later getErrorMessage calls report the empty result, not the
				// composite's message.
				this.overrideErrorMessage("Find query successful, but no studies found for patient");
				result.setErrMsg("Find query successful, but no studies found for patient");
			}
		}
		else {
			// After expansion, every further call must have a queued command left to run.
			if (!super.hasMoreCommands()) throw new RuntimeException("We shouldn't be here");
			
			result = super.execute();
		}
	
		return result;
		
	}
	
	private void overrideErrorMessage(String msg) {
		this.errmsg = msg;
	}
	
	@Override
	public String getErrorMessage() {
		if (errmsg != null) return errmsg;
		return super.getErrorMessage();
	}

	
}
