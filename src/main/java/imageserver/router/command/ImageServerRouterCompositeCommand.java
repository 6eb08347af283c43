/*
 * Holds an ordered list of child commands, which may themselves be composites, and runs them one
 * step per execute call using a cursor. A leaf child runs once and the cursor advances past it. A
 * nested composite runs one of its own steps, and the parent moves past it only once it is
 * exhausted. Request id and final destination set on the composite are copied to the children
 * present at that moment. Helper methods report the current, previous and upcoming leaf, so
 * callers can inspect progress between steps.
 */
package imageserver.router.command;

import imageserver.router.ImageServerCommandResult;
import imageserver.router.ImageServerRouterCommand;
import imageserver.router.RetriableException;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ImageServerRouterCompositeCommand extends ImageServerRouterCommand{

	private static  Logger LOG = Logger.getLogger(ImageServerRouterCompositeCommand.class);
	private ArrayList<ImageServerRouterCommand> commands;
	/**
	 * Index of the next child to run; it equals commands.size() once all children have run.
	 */
	private int current = 0;

	public ImageServerRouterCompositeCommand(OutputStream out) {
		super(out);
		commands = new ArrayList<ImageServerRouterCommand>();
	}

	public ArrayList<? extends ImageServerRouterCommand> getRouterCommands() {
		return commands;
	}

	/**
	 * Replaces the list without resetting the cursor.
	 */
	public void setRouterCommands(ArrayList<ImageServerRouterCommand> c) {
		commands = c;
	}

	public void addRouterCommand(ImageServerRouterCommand rc)
	{
		commands.add(rc);
	}
	
	public int getCurrentCommandNo()
	{
		return current;
	}
	
	public int getTotalCommands()
	{
		return commands.size();
	}
	
	@Override
	public void setRid(int rid)
	{
		super.setRid(rid);
		// Only children already in the list receive the id; children added later keep their own.
		for(ImageServerRouterCommand c : commands)
			c.setRid(rid);
	}
	
	@Override
	public void setFinalDestination(String finalDestination)
	{
		super.setFinalDestination(finalDestination);
		for(ImageServerRouterCommand c : commands)
			c.setFinalDestination(finalDestination);
	}

	public boolean hasMoreCommands() {
		return (current < commands.size());
	}

	private ImageServerCommandResult executeNext() {

		ImageServerCommandResult result = null;
		
		boolean executeCurrent = false;
		ImageServerRouterCommand currentCmd = commands.get(current);
		if(currentCmd instanceof ImageServerRouterCompositeCommand)
		{
			LOG.debug("executeNext() Composite");
			ImageServerRouterCompositeCommand compCmd = (ImageServerRouterCompositeCommand)currentCmd;
			result = compCmd.execute();
			// The parent advances only after the nested composite's last step, so the next execute
			// call goes back into the same child.
			if(!compCmd.hasMoreCommands())
			{
				current++;
			}
		} else {
			executeCurrent = true;
		}
		
		if(executeCurrent) {
			
			try {
				LOG.debug("executeNext() executing command: " + currentCmd.getCommandDescription());
				result = currentCmd.execute();
				// The cursor advances only after a successful run.
				current++;
			} catch(RetriableException re) {
				// A retriable failure leaves the cursor in place, so the next execute call reruns
				// the same command.
				throw re;
			}
			catch(Exception e)
			{
				// Other failures still advance the cursor, so the failing command is not rerun,
				// and then propagate wrapped in a RuntimeException.
				current++;
				throw new RuntimeException(e);
			}
		}

		return result;
	}

	@Override
	public ImageServerCommandResult execute() {
		
		if (hasMoreCommands()) {
			return executeNext();
		}
		else {
			// Calling execute after the last child has run throws.
			throw new IndexOutOfBoundsException("Cannot execute: no more commands");
		}
}	

	/**
	 * Joins the error messages of all sub commands.
	 */
	@Override
	public String getErrorMessage() {
		// Example: children with messages "a" and null give "a-null-", because every message, null
		// included, is followed by a dash.
		StringBuffer err = new StringBuffer();
		for(ImageServerRouterCommand cmd : commands)
		{
			err.append(cmd.getErrorMessage()).append("-");
		}
		return err.toString();
	}

	@Override
	public String getSourceNode() {
		// Uses the current child's source node; it falls back to this command's own when all
		// children have run or the current child returns null.
		String result = hasMoreCommands() ? getCurrentCommand().getSourceNode() : null;
		return result != null ? result : super.getSourceNode();
	}

	@Override
	public String getCommandDescription() {
		StringBuffer desc = new StringBuffer();
		desc.append("COMP{");
		for(ImageServerRouterCommand cmd : commands)
			desc.append(cmd.getCommandDescription()).append(",");
		desc.append("}");
		return desc.toString();
	}

	public ImageServerRouterCommand getCurrentCommand() {
		ImageServerRouterCommand result = null;
		try {
			// Past the end, the IndexOutOfBoundsException is logged and null is returned.
			result = commands.get(current);
		}
		catch(Exception ex) {
			LOG.error("",ex);
		}
		return result;
	}
	
	private ImageServerRouterCommand getFinalCommand() {
		// Descends through trailing composites to return the last leaf; an empty list makes
		// get(-1) throw.
		ImageServerRouterCommand result = commands.get(commands.size()-1);
		if(result instanceof ImageServerRouterCompositeCommand)
		{
			result = ((ImageServerRouterCompositeCommand)result).getFinalCommand();
		}
		return result;
	}

	/**
	 * Returns the leaf that ran just before the current step. If the current child is a composite,
	 * that child is asked first, with the last leaf of the preceding sibling as fallback. After
	 * everything has run, it returns the final leaf. At the very first step it returns null.
	 */
	public ImageServerRouterCommand getPreviousCommand() {
		ImageServerRouterCommand result = null;

		//if this is true we haven't run all commands yet.
		if(this.hasMoreCommands())
		{
			ImageServerRouterCommand curcmd = commands.get(current);

			if(curcmd instanceof ImageServerRouterCompositeCommand)
			{
				result = ((ImageServerRouterCompositeCommand)curcmd).getPreviousCommand();
				if(result == null && current > 0)
				{
					ImageServerRouterCommand preCmd = commands.get(current -1);
					if(preCmd instanceof ImageServerRouterCompositeCommand)
						result = ((ImageServerRouterCompositeCommand)preCmd).getFinalCommand();
					else
						result = preCmd;
				}


			} else if(current > 0)
			{
				result = commands.get(current - 1);
				if(result instanceof ImageServerRouterCompositeCommand)
					result = ((ImageServerRouterCompositeCommand)result).getFinalCommand();
			}
		} else {
			result = getFinalCommand();
		}
		return result;
	}
	
	public ImageServerRouterCommand peekNextCommand() {
		ImageServerRouterCommand nextCmd = null;

		ImageServerRouterCommand currentCmd = getCurrentCommand();

		// The exhaustion check comes after getCurrentCommand, which in that case has already
		// logged and returned null.
		if(!hasMoreCommands())
		{
			throw new RuntimeException("No more commands!  You should check first");
		}

		if(currentCmd instanceof ImageServerRouterCompositeCommand)
		{
			ImageServerRouterCompositeCommand compCmd = (ImageServerRouterCompositeCommand)currentCmd;

			// Example: a nested composite with three children at cursor 1 has a child after its
			// current one, so the lookup recurses and returns its child at index 1; at cursor 2
			// the nested composite itself is returned.
			if(compCmd.peekHasMoreCommands(compCmd))
				nextCmd = compCmd.peekNextCommand();
			else 
				nextCmd = currentCmd;

		} else {
			nextCmd = currentCmd;
		}

		return nextCmd;
	}

	/**
	 * The live list is returned, so additions made through it change this composite's steps.
	 */
	public List<ImageServerRouterCommand> getCommands()
	{
		return commands;
	}
	
	private boolean peekHasMoreCommands(ImageServerRouterCompositeCommand compCmd)
	{
		// Checks the given composite, not this one: true when at least one child follows its
		// current one.
		return (compCmd.getCurrentCommandNo() + 1) < compCmd.getTotalCommands();
	}

	@Override
	public String toString()
	{
		// Concatenates each child's string form inside composite tags; toStringSansWrapper gives
		// the same text without the tags.
		String str = "<composite>\n";
		for(ImageServerRouterCommand cmd : commands)
		{
			str += cmd.toString();
		}
		str += "</composite>\n";
		return str;
	}
	
	public String toStringSansWrapper() {
		String str = "";
		for (ImageServerRouterCommand cmd : commands) {
			str += cmd.toString();
		}
		return str;
	}
}
