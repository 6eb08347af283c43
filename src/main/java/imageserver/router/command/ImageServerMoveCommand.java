/*
 * Moves an image set from a source node to the first target node named in a move description, then
 * optionally confirms it. Node descriptions come from the router. The move and confirm
 * implementations are classes named in the description, loaded by reflection and built with no-arg
 * constructors. The moveCompleted flag keeps state across execute calls, so that after a
 * successful move a retriable confirm failure only repeats the confirmation. Responses are written
 * as move_response XML fragments when an output stream exists, and the returned result carries the
 * final move status.
 */
package imageserver.router.command;

import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.router.ImageServerCommandResult;
import imageserver.router.ImageServerMove;
import imageserver.router.ImageServerMoveTarget;
import imageserver.router.ImageServerRouter;
import imageserver.router.ImageServerRouterCommand;
import imageserver.router.RetriableException;

import java.io.OutputStream;

import org.apache.log4j.Logger;

public class ImageServerMoveCommand extends ImageServerRouterCommand implements Cloneable{

	private static Logger LOG = Logger.getLogger(ImageServerMoveCommand.class);
	private ImageServerMoveDescription ismd = null;
	private String errormsg = null;

	/**
	 * Set once the move step succeeds; later execute calls on the same instance go straight to
	 * confirmation.
	 */
	private boolean moveCompleted = false;
	/**
	 * Status string from the move step; a confirm step, when one runs, replaces it.
	 */
	private String moveStatus = null;
	

	public ImageServerMoveCommand(ImageServerMoveDescription dcrp, ImageServerRouter router, OutputStream out) {
		super(out);
		this.ismd = dcrp;
		this.router = router;
		setSourceNode(dcrp.getFromNode());
		// Descriptions without any target are rejected, so the first target can serve as the final
		// destination.
		if (dcrp.getTargetNodes().size() == 0) throw new IllegalArgumentException("No target node specified in move description");
		setFinalDestination(dcrp.getTargetNodes().get(0));
	}

	@Override
	public String getCommandDescription()
	{
		// Example: id 7, source A, from node A, targets B and C gives "MOVE[7@q:A f: A t:B C ]".
		String ret = new String("MOVE["+this.getId()+"@q:"+getSourceNode()+
				" f: "+ismd.getFromNode()+" t:");

		for(String n : ismd.getTargetNodes())
			ret += n+" ";

		ret += "]";

		return ret;
	}

	@Override
	public ImageServerCommandResult execute() throws RetriableException
	{
		// Both node descriptions are looked up before the try, but a missing one is only reported
		// inside it, where the generic handler writes an ERR response.
		ImageServerNodeDescription fromNodeDescription = router.getNodeDescription(ismd.getFromNode());
		String moveImplementationName = null;
		String targetImplementationName = null;
		ImageServerCommandResult result = new ImageServerCommandResult();

		/**
		 * Only the first target node is used.
		 */
		String targetNode = ismd.getTargetNodes().get(0);
		LOG.debug("Target node: "+targetNode);
		ImageServerMove ise = null;
		String message = null;
		ImageServerNodeDescription toNodeDescription = router.getNodeDescription(targetNode);
		try {
			if (fromNodeDescription == null)
				throw new RuntimeException("From node description not found: "+ismd.getFromNode());
			if (toNodeDescription == null)
				throw new RuntimeException("To node description not found: "+targetNode);
			// Skipped when an earlier call on this instance already completed the move.
			if (!moveCompleted) {
				moveImplementationName = ismd.getImplementation();
				Class moveClass = null;
				if (moveImplementationName != null)
					moveClass = Class.forName(moveImplementationName);
				else
					throw new ClassNotFoundException("Move Implementation Name is Null");
				//ISE is the class that performs the actual movement of the image
				ise = (ImageServerMove) moveClass.newInstance();
				try {
					moveStatus = ise.move(ismd, fromNodeDescription, toNodeDescription);
					LOG.debug("moveStatus = " + moveStatus + " for ismd " + ismd);
				} catch (RetriableException r) {
					throw r;
				}
				// Reset before the move is marked complete; if confirmation then throws a
				// retriable exception, the next execute call resumes with the move skipped.
				resetTryNumber();
				moveCompleted = true;
				
			}
			
			// Confirmation runs only when a target implementation is named; null, an empty string
			// or the literal "null" skips it and keeps the move status.
			targetImplementationName = ismd.getTargetImplementation();
			//skip confirm if "null" is passed as a target implementation
			if (targetImplementationName != null && !targetImplementationName.equals("") && !targetImplementationName.equals("null")) {
				
				LOG.debug("Move completed successfully. Attempting to confirm (perhaps again). . . ");			

				Class targetClass = Class.forName(targetImplementationName);
				//ISMT is the class that can confirm the image was successfully moved
				ImageServerMoveTarget tgt = (ImageServerMoveTarget) targetClass.newInstance();
				try {
					// The confirm implementation receives the current move status, and its return
					// value replaces it.
					moveStatus = tgt.confirm(ismd, toNodeDescription, moveStatus);
				} catch (RetriableException r) {
					throw r;
				}
	
			}
			// A null status from either move or confirm counts as ERR.
			if (moveStatus == null) {
				moveStatus = "ERR";
			}
			// On ERR, the move implementation's message becomes this command's error message and
			// the result's, while the response written just after carries only the status.
			if (moveStatus.equals("ERR")) {
				message = this.makeReturnMessage(moveStatus, ise.getErrorMessage());
				errormsg = ise.getErrorMessage();
				LOG.error("Move Error: " + errormsg);
				result.setErrMsg(errormsg);
			}
			message = this.makeReturnMessage(moveStatus,null);
			this.outputResponse(message);

		}
		catch (ClassNotFoundException cnfe){
			// A missing or unnamed implementation class yields an ERR response and no exception;
			// the returned status is whatever moveStatus holds, which is null if no move has yet
			// succeeded on this instance.
			String errorMessage = "Could not find move implementation class: "+moveImplementationName+". "+cnfe.getMessage();
			LOG.error(errorMessage+"\n move: \n"+ismd.toXML()+"\n node: \n" + fromNodeDescription.toXMLString() + " \n object: " + this.toString(), cnfe);
			this.outputResponse(this.makeReturnMessage("ERR", errorMessage));
		}
		catch(RetriableException rex) {
			// Retriable failures keep their message and propagate, and moveCompleted is left as it
			// was, so the caller can run execute again.
			errormsg = rex.getMessage();
			throw rex;
		}
		catch(Exception exc) {
			// Any other failure, missing node descriptions included, is logged and answered with
			// ERR without being rethrown.
			LOG.error("Could not execute move thread: "+this.getCommandDescription()+". ", exc);
			this.outputResponse(this.makeReturnMessage("ERR",exc.getMessage()));
		}

		result.setStatus(moveStatus);
		return result;
	}

	private String makeReturnMessage(String moveStatus, String errmessage) 
	{	
		// Without an output stream, no message is built and null is returned.
		if(this.getOutputStream() == null)
		{
			return null;
		} else {

			// Example: from node A, status SUC and message x give "  <move_response fromNode="A"
			// status="SUC"><message>x</message></move_response>".
			String message = new String("  <move_response fromNode=\""+ismd.getFromNode()+"\" status=\"" +moveStatus+ "\">");
			if(errmessage != null)
			{
				message += "<message>"+errmessage+"</message>";
			}
			message += "</move_response>";
			return message;
		}
	}

	public ImageServerMoveDescription getDescription()
	{
		return ismd;
	}

	public void setDescription(ImageServerMoveDescription dcrp)
	{
		this.ismd = dcrp;
	}

	@Override
	protected Object clone()
			throws CloneNotSupportedException {

		// Starts from the superclass clone, then replaces the description with the result of the
		// description's own clone().
		ImageServerMoveCommand copy = (ImageServerMoveCommand)super.clone();
		copy.setDescription((ImageServerMoveDescription)getDescription().clone());
		return copy;
	}
	
	@Override
	public String getErrorMessage()
	{
		// Null until a move reports ERR or a retriable exception is caught.
		return errormsg;
	}

	@Override
	public String toString(){
		return ismd.toXML();

	}
}
