/*
 * A move command whose execute performs no move and just returns the result stored with setResult,
 * or null if none was set. Its XML form is a status_update element carrying the request id, the
 * first target image, that result, the first target node and the final destination.
 */
package imageserver.router.command;

import imageserver.model.ImageServerMoveDescription;
import imageserver.router.ImageServerCommandResult;
import imageserver.router.ImageServerRouter;
import imageserver.router.RetriableException;

import java.io.OutputStream;

public class ImageServerMoveCompletedCommand extends ImageServerMoveCommand {

	public ImageServerMoveCompletedCommand(ImageServerMoveDescription dcrp,
			ImageServerRouter router, OutputStream out) {
		super(dcrp, router, out);
		
	}
	
	private ImageServerCommandResult result;

	@Override
	public ImageServerCommandResult execute() throws RetriableException {
		return result;
	}

	public ImageServerCommandResult getResult() {
		return result;
	}

	public void setResult(ImageServerCommandResult result) {
		this.result = result;
	}

	@Override
	public String getCommandDescription() {
		return "MoveCompleted:"+super.getCommandDescription();
	}
	
	@Override
	public String toString() {
		return this.toXMLString();
	}
	
	public String toXMLString() {
		
		ImageServerMoveDescription ismd = getDescription();
		
		// Needs at least one target image and one target node; the status attribute holds the
		// result object's string form.
		return "<status_update requestID=\""+getRid()+"\" imageKey=\""+ismd.getTargetImages().get(0)+"\" command=\"move\" status=\""+getResult()+"\" "+
		"toPACSNode=\""+ismd.getTargetNodes().get(0)+"\" endNode=\""+getFinalDestination()+"\"/>";
	}
	


}
