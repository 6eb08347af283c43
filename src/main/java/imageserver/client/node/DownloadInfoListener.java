/*
 * Callback through which a server hands new download records to a node.
 */
package imageserver.client.node;

public interface DownloadInfoListener {
	public void addDownloadInfo(DownloadInfo dl);
}
