/*
 * Runs a patient find and then, for every study the find returns, a move to the requested target
 * nodes. The constructor turns the find-move description into one find child of this composite and
 * sends that child's output into an in-memory buffer rather than this command's stream. On the
 * first execute call, that child runs through the composite base. Each found study then gets its
 * own move command, whose route the route builder expands and the router processes at once. One
 * task per study and target node is stored in a single batch. Later execute calls, if any, just
 * step the composite.
 */
package imageserver.router.command;

import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerFindMoveDescription;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.Study;
import imageserver.router.Constants;
import imageserver.router.ImageServerCommandResult;
import imageserver.router.ImageServerFindResult;
import imageserver.router.ImageServerRouteBuilder;
import imageserver.router.ImageServerRouter;
import imageserver.router.ImageServerRouterCommand;
import imageserver.tracker.Task;
import imageserver.tracker.db.AbstractDAOFactory;
import imageserver.tracker.db.TasksDAO;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class ImageServerFindMoveCommand extends ImageServerRouterCompositeCommand {

	private static  Logger LOG = Logger.getLogger(ImageServerFindMoveCommand.class);
	private ImageServerFindMoveDescription isfmd;
	/**
	 * Collects the find child's output, so find results never reach this command's own stream.
	 */
	private ByteArrayOutputStream findout;
	private String errmsg = null;
	private ImageServerRouteBuilder routeBuilder = null;
	public ImageServerFindMoveCommand(ImageServerFindMoveDescription isfmd,
			ImageServerRouter router,
			OutputStream out, ImageServerRouteBuilder routeBuilder) {
		
		super(out);
		this.isfmd = isfmd;
		this.routeBuilder = routeBuilder;
		this.setRouter(router);

		findout = new ByteArrayOutputStream();
		LOG.debug("From Node is: " + isfmd.getFromNode());
		// The find implementation is copied from the find-move description here, and execute
		// copies it again just before running the find.
		ImageServerFindDescription isfd = isfmd.toFindDescription();
		isfd.setImplementation(isfmd.getFindImplementation()); 
		ImageServerFindCommand fc = new ImageServerFindCommand(isfd, findout);
		fc.setRouter(router);
		fc.setSourceNode(isfd.getNodeDescription().getName());
		this.addRouterCommand(fc);

		this.setSourceNode(isfd.getNodeDescription().getName());
		// Called after the find child is added, so the composite override also pushes the first
		// target node to that child; an empty target list makes get(0) throw
		// IndexOutOfBoundsException.
		setFinalDestination(isfmd.getTargetNodes().get(0));
	}

	@Override
	public ImageServerCommandResult execute()
	{
		LOG.debug("ImageServerFindMoveCommand.execute()");
		ImageServerCommandResult result = new ImageServerCommandResult("ERR", null);

		// Exactly one child means only the constructor's find command is present; execute never
		// adds the move commands as children, so on this command the count stays 1.
		if (getTotalCommands() == 1) {
			ImageServerFindCommand fcmd = (ImageServerFindCommand) this.getFirstCommand(); 
			fcmd.getFindDescription().setImplementation(this.getFindMoveDescription().getFindImplementation());
			result = super.execute();

			// The child's result is cast to a find result to read the studies before the status is
			// checked; a non-success result is returned unchanged.
			List<Study> studies = ((ImageServerFindResult)result).getStudies();
			if (!Constants.Status.SUC.toString().equals(result.getStatus())) {
				return result;
			} else {
				
				LOG.debug("Total Studies Found: "+studies.size());
			}

			// An empty find is reported as an error both in the returned result and through
			// getErrorMessage, and nothing is moved.
			if (studies.size() == 0) {
				this.overrideErrorMessage("Find query successful, but no studies found for patient");
				result.setStatus(Constants.Status.ERR.toString());
				result.setErrMsg("Find query successful, but no studies found for patient");
				
			} else {
				Set<Task> tset = new HashSet<Task>();
				// Every move command and task created in this run shares this command's request
				// id.
				int rid = getRid();
				String from = getFindMoveDescription().getFromNode();
				for(Study stud : studies) {

					// Each study gets its own move description with the target images cleared and
					// then only this study's UID added; the PACS value and file path go in as
					// parameters when the study has them.
					ImageServerMoveDescription ismd = isfmd.toMoveDescription();
					LOG.debug("Study found! Got move impl: "+ismd.getImplementation());
					ismd.getTargetImages().clear();
					// The find-move description itself accumulates every non-null study UID and
					// every file path across all studies.
					if (stud.getStudyUID() != null)
						isfmd.addTargetImage(stud.getStudyUID());

					ismd.addTargetImage(stud.getStudyUID());

					if (stud.getParameter("pacs") != null) {
						ismd.addParameter("PACS", stud.getParameter("pacs"));
					}
					if (stud.getFilePath() != null) {
						LOG.debug("Move Command has file path: " + stud.getFilePath());
						ismd.addParameter("filePath",stud.getFilePath());
						isfmd.addTargetImage(stud.getFilePath());
					}

						// The move command has no output stream, and its route is built and
						// processed by the router right away, so no move result is read here.
						ImageServerMoveCommand mc = new ImageServerMoveCommand(ismd, router, null);
						mc.setRid(rid);
						//build the route for the move command
						List<ImageServerRouterCommand> cmds = routeBuilder.buildRoute(mc, router);
						//execute list
						router.processCommandList(cmds);
						
						//add task to tasklist
						for (String target: getFindMoveDescription().getTargetNodes()) {
							
							// One task per target node, keyed by the study UID and recording the
							// source node of the find-move.
							Task task = new Task();
							task.setRId(rid);
							task.setImageKey(stud.getStudyUID());
							task.setToNode(target);
							task.setFromNode(from);
							tset.add(task);
						}
						
					}

				// Tasks are written in one batch, and only when at least one was created.
				if (!tset.isEmpty()) {
					TasksDAO dao = AbstractDAOFactory.getFactory().getTasksDAO();
					dao.addTaskSet(tset);
				}

				LOG.debug("Total commands now: "+getTotalCommands());
			}
		} else {
			// With more than one child, later calls step the composite; a call after every child
			// has run throws.
			if (!super.hasMoreCommands()) {
				throw new RuntimeException("We shouldn't be here");
			} else {
				result = super.execute();
			}
		}

		return result;
	}

	private void overrideErrorMessage(String msg)
	{
		errmsg = msg;
	}

	@Override
	public String getErrorMessage()
	{
		// Prefers the empty-result message set by execute over the joined messages of the
		// children.
		if (errmsg != null) return errmsg;
		return super.getErrorMessage();
	}
	
	public ImageServerFindMoveDescription getFindMoveDescription()
	{
		return this.isfmd;
	}

	/**
	 * Converts the find-move description on each call; returns null when there is none.
	 */
	public ImageServerMoveDescription getMoveDescription()
	{
		if (isfmd == null) return null;
		return this.isfmd.toMoveDescription();
	}

	@Override
	public String getCommandDescription()
	{
		return "FindMove:"+super.getCommandDescription();
	}

	/**
	 * Returns the first child, or null when the list is empty.
	 */
	public ImageServerRouterCommand getFirstCommand(){
		ImageServerRouterCommand find = null;
		if (getTotalCommands() > 0) {
			find = getCommands().get(0);
		}
		return find;
	}



}
