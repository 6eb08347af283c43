/*
 * Runs a data query for a site. The router supplies the configured data service description for
 * the query's site, and its class is instantiated reflectively and given a name and the router's
 * resources directory. The service then writes its response straight to this command's output
 * stream. No result object comes back; execute returns null.
 */
package imageserver.router.command;

import imageserver.model.ImageServerDataQueryDescription;
import imageserver.model.ImageServerDataServiceDescription;
import imageserver.router.DataService;
import imageserver.router.ImageServerCommandResult;
import imageserver.router.ImageServerRouter;
import imageserver.router.ImageServerRouterCommand;

import java.io.OutputStream;

import org.apache.log4j.Logger;

public class ImageServerDataQueryCommand extends ImageServerRouterCommand {
	private static Logger LOG = Logger.getLogger(ImageServerDataQueryCommand.class);

	private ImageServerDataQueryDescription queryDesc = null;
	/**
	 * Set only when the service class cannot be loaded or instantiated.
	 */
	private String errmsg = null;

	public ImageServerDataQueryCommand(ImageServerDataQueryDescription dqdesc, ImageServerRouter router, OutputStream out) {
		super(out);
		this.queryDesc = dqdesc;
		this.router = router;
	}
	
	
	@Override
	public ImageServerCommandResult execute() {
		//find the desc and implementation
		ImageServerDataServiceDescription serviceDesc = router.getDataServiceDescription(queryDesc.getSite());
		
		//try to create it
		DataService service = null;
		try {
			LOG.info("Using data service class: " + serviceDesc.getClassName());
			// The configured class needs an accessible no-argument constructor; any reflective or
			// cast failure is recorded in errmsg, logged and rethrown as a RuntimeException.
			Class dsvcClass = Class.forName(serviceDesc.getClassName());
			service = (DataService)dsvcClass.newInstance();			
		} catch (Exception e) {
			errmsg = "Trouble instantiating data service: " + e.getMessage();
			LOG.error(errmsg, e);
			throw new RuntimeException(errmsg, e);
		}
		
		//did class instantiate 
		if (service == null) {
			errmsg = "Data service is null: " + serviceDesc.toXML();
			throw new RuntimeException(errmsg);
		}
		
		//let the service do the work, writing to the output stream
		service.setName(serviceDesc.getName());
		service.setResourcesDir(router.getRouterConfig().getResourcesDir());
		// The output goes entirely to the stream, which is why execute returns null rather than a
		// status.
		service.invoke(queryDesc, out);
	
		//just return null
		return null;
	}
	
	@Override
	public String getCommandDescription() {
		return "DataQueryCommand[" + queryDesc.getSite() + "]";
	}

	@Override
	public String getErrorMessage() {
		return errmsg;
	}

}
