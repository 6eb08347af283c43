package imageserver.router.command;

import imageserver.model.FunctionGroup;
import imageserver.model.ImageServerEchoDescription;
import imageserver.model.ImageServerNodeCapability;
import imageserver.model.ImageServerNodeDescription;
import imageserver.router.Constants;
import imageserver.router.ImageServerCommandResult;
import imageserver.router.ImageServerEcho;
import imageserver.router.ImageServerRouter;
import imageserver.router.ImageServerRouterCommand;

import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Echoes a target node. Uses the implementation name found in the node's
 * echo capability to do the echo and writes an echo response to the caller.
 *
 */
public class ImageServerEchoCommand extends ImageServerRouterCommand {

	ImageServerEchoDescription ised = null;
	private static Logger LOG = Logger.getLogger(ImageServerEchoCommand.class);

	public ImageServerEchoCommand(ImageServerEchoDescription ised, ImageServerRouter router, OutputStream out) {
		super(out);
		this.ised = ised;
		this.router = router;
	}

	@Override
	public String getCommandDescription() {
		return new String("ECHO-" + getId());
	}

	@Override
	public ImageServerCommandResult execute() {
        // Status stays "ERR" unless the echo implementation returns true.
        ImageServerCommandResult execStatus = new ImageServerCommandResult();
        execStatus.setStatus("ERR");
		// pull the correct capability out of the node
		// load up the class, construct it
		// and execute the command (writing the output back to the caller.)
		ImageServerNodeDescription isnd = router.getNodeDescription(ised.getTargetNode());
		boolean success = false;
		String implMessage = null;
		if (isnd != null) {
			ised.setNodeDescription(isnd);
			//update the description with the original request's caller AE Title
			ised.setCallerAETitle(isnd.getAskingAETitle());
			LOG.debug("getting echo cap for node: " + getSourceNode());
			// Only the first echo capability of the node is used.
			ImageServerNodeCapability capability = isnd.getCapability("echo").get(0);
			if (capability == null)
				throw new RuntimeException("No echo capability found for node: " + getSourceNode());

			FunctionGroup mygroup = router.getFunctionGroup(capability.getFunctionGroup());
			if (mygroup == null) {
				throw new RuntimeException("No echo implementation found for functionGroup: " + capability.toXML());
			}
			
			String echoImplementationName = mygroup.getFunctionClass( capability.getName());
			// Create an instance of the echo implementation class and then run it.
			try {
				Class echoClass = null;
				echoClass = Class.forName(echoImplementationName);

				ImageServerEcho ise = (ImageServerEcho) echoClass.newInstance();
				// An exception inside echo() counts as failure, but a response is still written.
				success = true;
				try {
					success = ise.echo(ised);
				} catch (Exception exc) {
					LOG.error("Exception thrown executing echo: " + echoImplementationName, exc);
					success = false;
				}
				if (success) {
					execStatus.setStatus(Constants.Status.SUC.toString());
				}
				
				// Return the response
				String message = new String("  <echoResponse node=\"" + ised.getTargetNode() + "\" status=\""
							+ (success ? "success" : "failed") + "\"");
				// With an implementation message the element gets an echoMessage child. Without
				// one it is self-closed.
				implMessage = ise.getEchoMessage();
				if (implMessage != null) {
					message = message + new String(">\n" + "    <echoMessage message=\"" + implMessage + "\"/>\n");
					message = message + new String("  </echoResponse>");
				} else {
					message = message + new String("/>");
				}
				outputResponse(message);
			} catch (ClassNotFoundException cnfe) {
				LOG.warn("Could not find class: " + echoImplementationName, cnfe);
				return execStatus;
			} catch (Exception exc) {
				LOG.error("Could not execute echo command: " + getCommandDescription(), exc);
			}
		} else {
			// An unknown node still gets a failed echoResponse, so the caller receives an answer.
			// The status stays "ERR".
			LOG.warn("Echo command failed, unknown node.");
			String message = new String("  <echoResponse node=\"" + ised.getTargetNode() + "\" status=\"failed\"");
			message = message + new String(">\n" + "    <echoMessage message=\"Unknown PACS node.\"/>\n");
			message = message + new String("  </echoResponse>");
			outputResponse(message);
		}
		return execStatus;
	}

	@Override
	public String getErrorMessage() {
		// Always null. Failures show only in the status and the written response.
		return null;
	}
}
