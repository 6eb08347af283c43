/*
 * Keeps an in-memory index of node descriptions, grouped first by cluster name and then by node
 * name. addNode files each description under its cluster and creates the cluster table on first
 * use. The getters read one cluster's table, remove drops a node name from every cluster, and
 * getAwareNodesInCluster reports which nodes of one cluster list aware nodes in another cluster.
 */
package imageserver.router;

import imageserver.model.ImageServerNodeDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class ClusterIndex {
	private Logger LOG = Logger.getLogger(ClusterIndex.class);
	
	/**
	 * The outer key is the cluster name and the inner key is the node name; both levels are
	 * Hashtables, so a null node name or description is rejected by put.
	 */
	private Hashtable<String, Hashtable<String, ImageServerNodeDescription>> clusters = new Hashtable<String, Hashtable<String, ImageServerNodeDescription>>();

	/**
	 * A description whose name is already present replaces the earlier one, because put overwrites
	 * the entry; a null cluster is refused before anything is stored.
	 */
	public void addNode(ImageServerNodeDescription  desc) {
		String cluster = desc.getCluster();
		if ( cluster == null )
			throw new RuntimeException("Null cluster provided");
		Hashtable<String, ImageServerNodeDescription> clustertable = clusters.get(cluster);
		if (clustertable == null) {
			clustertable = new Hashtable<String, ImageServerNodeDescription>();
			clusters.put(cluster, clustertable);
		}
		ImageServerNodeDescription d = clustertable.get(desc.getName());
		if (d == null) 
			clustertable.remove(desc.getName());
		clustertable.put(desc.getName(), desc);
	}

	/**
	 * Returns a new list holding the cluster's nodes. The cluster must already have been added, or
	 * the lookup yields null and values() throws.
	 */
	public List<ImageServerNodeDescription> getAllNodesInCluster(String cluster) {
		ArrayList<ImageServerNodeDescription> nodes = new ArrayList<ImageServerNodeDescription>();
		Hashtable<String,ImageServerNodeDescription>  clustertable = clusters.get(cluster);
		nodes.addAll(clustertable.values());
		return nodes;
	}

	/**
	 * A node is included when its aware-node list for awareCluster is non-empty, and the set holds
	 * it once however many names that list contains. A node whose lookup throws is logged and left
	 * out.
	 */
	public Set<ImageServerNodeDescription> getAwareNodesInCluster(String cluster, String awareCluster) {
		LOG.info("Looking for nodes in cluster: "+cluster+" aware of nodes in cluster: "+awareCluster);
		HashSet<ImageServerNodeDescription> nodes = new HashSet<ImageServerNodeDescription>();
		
		Hashtable<String, ImageServerNodeDescription> clustertable = clusters.get(cluster);
		Iterator<ImageServerNodeDescription> nodeIter = clustertable.values().iterator();
		while (nodeIter.hasNext()) {
			ImageServerNodeDescription description = nodeIter.next();
			try {
				List<String> awareNodes = description.getAwareNodes(awareCluster);
				Iterator<String> awareNodesIter = awareNodes.iterator();
				while (awareNodesIter.hasNext()) {
					String nodename = awareNodesIter.next();
					nodes.add(description);
				}
			} catch (Exception ex) {
				LOG.error("",ex);
			}
			
		}
		return nodes;
	}

	public void remove(String nodeName) {
		Collection<Hashtable<String, ImageServerNodeDescription>> clustertables = clusters.values();
		Iterator<Hashtable<String, ImageServerNodeDescription>> iter = clustertables.iterator();
		while (iter.hasNext()) {
			Hashtable<String, ImageServerNodeDescription> clustertable = iter.next();
			ImageServerNodeDescription desc = clustertable.get(nodeName);
			if (desc!=null) {
				clustertable.remove(nodeName);
			}
		}
	}

}
