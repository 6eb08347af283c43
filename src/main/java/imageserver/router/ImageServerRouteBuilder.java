package imageserver.router;

import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.router.command.ImageServerArchivePriorityMove;
import imageserver.router.command.ImageServerFindMoveCommand;
import imageserver.router.command.ImageServerMoveCommand;
import imageserver.router.command.ImageServerRouterCompositeCommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Turns one move command into a list of per-hop router commands, one for each pairing of target
 * node and image.
 */
public class ImageServerRouteBuilder {
	private Logger LOG = Logger.getLogger(ImageServerRouteBuilder.class);
	public ImageServerRouteBuilder() {
		
	}
	
	
	public ImageServerRouterCommand buildRoute(ImageServerFindMoveCommand ismc,  ImageServerRouter router,int ticketID) {
		throw new RuntimeException("Find move not implemented yet!");
	}
	
	public List<ImageServerRouterCommand> buildRoute(ImageServerMoveCommand ismc,  ImageServerRouter router) {
		return buildRouteInternal(ismc, router);
	}

	/**
	 * Commands follow the order target node, then image; for example, 2 targets and 3 images give
	 * 6 commands. A missing node description or a null cluster fails at once with a
	 * RuntimeException.
	 */
	private List<ImageServerRouterCommand> buildRouteInternal(ImageServerMoveCommand ismc, ImageServerRouter router) {
		ArrayList<ImageServerRouterCommand> commands = new ArrayList<ImageServerRouterCommand>();
		ImageServerMoveDescription mdesc = ismc.getDescription();
		//
		// Let's build a path from the source node to the destination node
		//
		String fromNode = mdesc.getFromNode();
		ImageServerNodeDescription fromNodeDescription = router.getNodeDescription(fromNode);
		// Could be more then one target node
		List<String> finalDestinations = mdesc.getTargetNodes();
		
		//
		// For each target node
		// 
		for (String finalDestination : finalDestinations) {
			//
			// for each target image
			//
			List<String> images = mdesc.getTargetImages();
			for (String image : images) {
				String scope = mdesc.getImageKeyScope(image);
				//
				// Create a new move command start with this from node 
				//
				LOG.info("New Cmd.  Source: "+fromNode + "  Target: "+finalDestination + " image: " + image+ " scope: "+scope);
				// Each per-hop description carries exactly one source, one target and one image.
				ImageServerMoveDescription newDesc = buildNewDescription(mdesc, fromNode, finalDestination, image, scope);
				// Set the final destination into the command
				ismc.setFinalDestination(finalDestination);
				ImageServerNodeDescription endNodeDescription = router.getNodeDescription(finalDestination);
				if ( fromNodeDescription == null )
					throw new RuntimeException("From node description not found: "+fromNode);
				if ( endNodeDescription == null )
					throw new RuntimeException("To node description not found: "+finalDestination);
				String sourceCluster = fromNodeDescription.getCluster();
				String destCluster = endNodeDescription.getCluster();
				if ( sourceCluster == null )
					throw new RuntimeException("Node "+fromNode+" has null cluster info");
				if ( destCluster == null )
					throw new RuntimeException("Node "+finalDestination+" has null cluster info"); 
				// Cluster names compare ignoring case, so "A" and "a" count as the same cluster.
				boolean inSameCluster = sourceCluster.equalsIgnoreCase(destCluster);
				//
				// if node is in the same cluster then
				//
				if (inSameCluster) {
					//
					// a. get the implementation from the source to the target
					//
					LOG.debug("Intra-cluster move");
					commands.add(moveIntraCluster(ismc, newDesc, fromNodeDescription, endNodeDescription));
				}
				// else it is an inter cluster move
				else {
					LOG.debug("Inter-cluster move");
					commands.add(moveInterCluster(ismc, newDesc, fromNodeDescription, endNodeDescription));
				}
				
			}
			
		}
		
		return commands;
	}

	/**
	 * This function moves an object across image clusters. 
	 */
	private ImageServerRouterCompositeCommand moveInterCluster(ImageServerMoveCommand ismc, ImageServerMoveDescription mdesc, ImageServerNodeDescription fromNodeDescription, ImageServerNodeDescription toNodeDescription) {
		// A direct move is preferred when the target is itself aware of the source cluster and an
		// implementation exists. Otherwise the move relays through an aware node that knows the
		// source node. A RuntimeException is thrown when no aware node other than the target is found.
		ImageServerRouterCompositeCommand newCmd = null;
		ImageServerRouter router = ismc.getRouter();
		int ticketID = ismc.getRid();
		String finalDestination = ismc.getFinalDestination();
		String fromNode = fromNodeDescription.getName();
		String sourceCluster = fromNodeDescription.getCluster();
		String destCluster = toNodeDescription.getCluster();
		
		//
		// Now search the destination cluster for nodes that are aware of the source cluster
		//
		ClusterIndex idx = router.getClusterIndex();
		Set<ImageServerNodeDescription> nodes = idx.getAwareNodesInCluster(destCluster, sourceCluster);
		//
		// If the aware node we found is the final destination node then we only need to move to that node
		//
		if ( nodes.contains(toNodeDescription)) {
			LOG.debug("Aware node IS our target node.  Proceed with direct transfer.");
			//
			// Let's find an implementation between the source node and the target node.
			//
			String moveImplementationName = null;
			// A lookup failure here is not fatal; the code falls through to the relay search.
			try {
				moveImplementationName = router.getMoveImplementation(fromNodeDescription, toNodeDescription);
				mdesc.setImplementation(moveImplementationName);
				String moveTargetImpl = router.getMoveTargetImplementation(toNodeDescription);
				mdesc.setTargetImplementation(moveTargetImpl);
				ImageServerArchivePriorityMove apc = new ImageServerArchivePriorityMove(mdesc, router, null);
				apc.setSourceNode(fromNode);
				apc.setFinalDestination(finalDestination);
				apc.setRid(ticketID);
				newCmd = apc;
				LOG.debug("Hop is : " + mdesc.toXML());
				return newCmd;
			} catch (RuntimeException ex) {
				LOG.debug("This aware node is target node, but no matching protocol.  Let's try a different aware node.", ex);
				
			}
		}
		
		
		//
		// If we cant go directly then choose one of the aware nodes to go through.  Might be nice if we choose the "best"
		// one. 
		//
		Iterator<ImageServerNodeDescription> iter = nodes.iterator();
		
		// Inspect each node to get the source cluster aware node
		while ( iter.hasNext() ) {
			// The target was already tried above, so it is skipped. The first other aware node
			// that does not know the source node raises a RuntimeException, and later candidates
			// are never tried.
			ImageServerNodeDescription localAwareNodeDesc = iter.next();
			
			// If we have already taken care of this node, skip
			if ( localAwareNodeDesc.equals(toNodeDescription) )
				continue;
			
			LOG.debug("Found node: "+localAwareNodeDesc.getName()+" that is aware of source cluster: "+sourceCluster);
			LOG.debug("Aware node is not our target node.  Must route through the aware node to the target.");
			// Hops are added in order: source to aware node first, then aware node to target.
			ImageServerRouterCompositeCommand compCmd = new ImageServerRouterCompositeCommand(null);
			// Is the aware node aware of the source node?  
			if ( !localAwareNodeDesc.isNodeAware(sourceCluster, fromNode) ) {
				LOG.debug("We'll have to move from source node to another node in the source cluster before we xfer.");
				throw new RuntimeException("Haven't implemented routing to the aware node from within a source cluster");
			}
			else {
				LOG.debug("Source node IS a node of which we're aware. Proceed.");
				//
				// Transfer from the source node to the aware node
				//
				String newTargetNode = localAwareNodeDesc.getName();
				ImageServerMoveDescription mdesc2 = buildNewDescription(mdesc, fromNode, newTargetNode);
				// Unlike the direct path, a lookup failure here propagates to the caller.
				String moveImplementationName = router.getMoveImplementation(router.getNodeDescription(fromNode), localAwareNodeDesc);
				mdesc2.setImplementation(moveImplementationName);
				String moveTargetImpl = router.getMoveTargetImplementation(localAwareNodeDesc);
				mdesc2.setTargetImplementation(moveTargetImpl);
				ImageServerRouterCommand moveCmd = null;
				//
				// Create the move command to the aware node
				//
				moveCmd = new ImageServerArchivePriorityMove(mdesc2, router, null);
				moveCmd.setSourceNode(fromNode);
				moveCmd.setFinalDestination(finalDestination);
				moveCmd.setRid(ticketID);
				// Add the move but don't execute it
				compCmd.addRouterCommand(moveCmd);
				LOG.debug("INTER-CLUSTER HOP: "+mdesc2.toXML());
				// The second hop starts from the aware node and ends at the real target.
				compCmd.addRouterCommand(moveIntraCluster(ismc, mdesc, localAwareNodeDesc, toNodeDescription));
				newCmd = compCmd;
				// Only the first usable relay is taken.
				break;
			}
		}
		if ( newCmd == null )
			throw new RuntimeException("Cannot find an aware node with a matching protocol from "+fromNode+" to "+finalDestination);
		return newCmd;
	}

	/**
	 * This controls an intra-cluster move.  
	 */
	private ImageServerRouterCommand moveIntraCluster(ImageServerMoveCommand ismc, ImageServerMoveDescription mdesc, ImageServerNodeDescription fromNodeDescription, ImageServerNodeDescription toNodeDescription) {
		// A direct implementation is used if one exists. Otherwise each node the source lists as
		// aware of the target's cluster is tried as an alternative source, and the first with an
		// implementation is kept. A RuntimeException is thrown when no candidate is left.
		ImageServerRouterCommand newCmd = null;
		ImageServerMoveDescription newMoveDesc = null;
		ImageServerRouterCommand moveCmd = null;
		ImageServerRouter router = ismc.getRouter();
		// Get the final destination
		String finalDestination = ismc.getFinalDestination();
		
		//
		// 	1) Is there an implementation from the source node to the target node?
		//				If so, great. Move.  
		//
		String impl = getSafeMoveImplementation(router, fromNodeDescription, toNodeDescription);
		
		if (impl == null) {
			// No matching implementations 
			// search for aware node that is aware of the target node and use that node as a source for the move
			List<String> localAwareNodes = fromNodeDescription.getAwareNodes(toNodeDescription.getCluster());
			ImageServerNodeDescription fromCandidate = null;
			
			
			for (String locoName : localAwareNodes) {
				LOG.debug("Desc: "+fromNodeDescription.getName()+" internal aware node: "+locoName);
				fromCandidate = router.getNodeDescription(locoName);
				try {
					impl = router.getMoveImplementation(fromCandidate, toNodeDescription);
					if ( impl  != null )
						 LOG.debug("Move is possible! from: "+fromCandidate.getName()+" to "+toNodeDescription.getName());
				} catch (RuntimeException rex) {
					LOG.debug("Aware node not a match from: "+fromCandidate+" to "+toNodeDescription, rex);
					fromCandidate = null;
					impl = null;
				}
				// We have a source node and implementation! we can proceed
				if (impl != null ) {
					break;
				}
			}
			if ( fromCandidate == null )
				throw new RuntimeException("Cannot find a peer node with a matching protocol from "+fromNodeDescription.getName() + " to "+toNodeDescription);
			newMoveDesc  = buildNewDescription(mdesc, fromCandidate.getName(), toNodeDescription.getName());
			newMoveDesc.setImplementation(impl);
			String moveTargetImpl = router.getMoveTargetImplementation(toNodeDescription);
			newMoveDesc.setTargetImplementation(moveTargetImpl);
			//
			// Make a command out of it.
			moveCmd = new ImageServerMoveCommand(newMoveDesc, router, null);
			moveCmd.setSourceNode(fromCandidate.getName());
			moveCmd.setFinalDestination(finalDestination);
			moveCmd.setRid(ismc.getRid());
			newCmd = moveCmd;
			
		}
		else {
			LOG.debug("Can do a direct move! from: "+fromNodeDescription.getName()+" to "+toNodeDescription.getName());
			newMoveDesc = buildNewDescription(mdesc, fromNodeDescription.getName(), toNodeDescription.getName());
			moveCmd = new ImageServerMoveCommand(newMoveDesc, router, null);
			newMoveDesc.setImplementation(impl);
			newMoveDesc.setTargetImplementation(router.getMoveTargetImplementation(toNodeDescription));
			moveCmd.setSourceNode(fromNodeDescription.getName());
			moveCmd.setFinalDestination(finalDestination);
			moveCmd.setRid(ismc.getRid());
			newCmd = moveCmd;
		}
		LOG.debug("INTRA-CLUSTER HOP: "+newMoveDesc.toXML());
		return newCmd;
	}


	/**
	 * Returns null instead of throwing when no implementation exists, which lets the caller switch
	 * to the fallback search.
	 */
	private String getSafeMoveImplementation(ImageServerRouter router, ImageServerNodeDescription fromNodeDescription, ImageServerNodeDescription toNodeDescription) {
		String impl = null;
		try {
			impl = router.getMoveImplementation(fromNodeDescription, toNodeDescription);
		} catch (RuntimeException rex) {
			LOG.debug("no implementation found from:  " + fromNodeDescription.getName() + " to:  " + toNodeDescription.getName(), rex);
		}
		return impl;
	}
	
	/**
	 * Builds a copy of the description for a single hop, using the first target image.
	 */
	private ImageServerMoveDescription buildNewDescription(ImageServerMoveDescription mdesc, String sourceNode, String newTargetNode) {
		// Uses the first target image. An empty image list throws IndexOutOfBoundsException.
		String key = mdesc.getTargetImages().get(0);
		
		return buildNewDescription(mdesc, sourceNode, newTargetNode, key, mdesc.getImageKeyScope(key));
	}
	
	/**
	 * Clones mdesc, then clears and re-adds the target node and image so exactly one of each
	 * remains. If cloning fails, the error is logged and null is returned.
	 */
	private ImageServerMoveDescription buildNewDescription(ImageServerMoveDescription mdesc, String sourceNode, String targetNode, String newTargetImage, String scope) {
		ImageServerMoveDescription newDesc = null;
		try {
			newDesc = (ImageServerMoveDescription) mdesc.clone();
			newDesc.setFromNode(sourceNode);
			// This could be inserted into the ImageServerMoveDescription as a method
			newDesc.getTargetNodes().clear();
			newDesc.addTargetNode(targetNode);
			newDesc.getTargetImages().clear();
			newDesc.addTargetImage(newTargetImage,scope);
		} catch (Exception e) {
			LOG.error("", e);
		}
		return newDesc;
	}
	

}
