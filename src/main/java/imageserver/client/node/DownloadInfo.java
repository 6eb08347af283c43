/*
 * Tracks one image transfer: bytes received against the expected total, start and end times in
 * milliseconds, and a completion flag. Percentage and kilobytes-per-second figures are derived
 * from these on demand. An end time of 0 means the transfer is still running, and rates are then
 * taken up to the current time.
 */
package imageserver.client.node;

public class DownloadInfo {
	private String imageKey;
	private long totalBytes;

	private long bytesReceived = 0;
	private long startTime = 0;
	private long endTime = 0;
	
	private boolean complete;

	public DownloadInfo() {
		totalBytes = 0;
	}

	public long getBytesReceived() {
		return bytesReceived;
	}

	public void setBytesReceived(long bytesReceived) {
		this.bytesReceived = bytesReceived;
	}

	public String getImageKey() {
		return imageKey;
	}

	public void setImageKey(String imageKey) {
		this.imageKey = imageKey;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public double getDownloadPercentage() {
		try {
			// Doubles are used, so a zero total gives NaN (0/0) or Infinity instead of an
			// exception. For example, 512 of 2048 bytes gives 25.0.
			double divided = (double)bytesReceived / (double)totalBytes;
			return divided * 100.0;
		}
		catch(Exception e) {
			e.printStackTrace();
			return 0.0;
		}
		
		
	}
	
	/**
	 * Adds one received chunk to the running byte count.
	 */
	public void incrementBytes(long increment) {
		bytesReceived += increment;
	}
	
	@Override
	public String toString() {
		return "%" + getDownloadPercentage() +
			" (" + getBytesReceived() + "/" + getTotalBytes() + ") complete:" + complete;
	}
	
	public void setStartTime(long start) {
		this.startTime = start;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public void setEndTime(long end) {
		this.endTime = end;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	public void setComplete() {
		complete = true;
	}
	
	public boolean isComplete() {
		return complete;
	}

	public long getThroughput() { 
		long result = 0;
		
		try
		{
			long kbytes = bytesReceived/1000;	
			
			// Example: 2,500,000 bytes over 4,900 ms gives 2500 kB / 4 s = 625. Under one full
			// second, seconds is 0 and the division throws, so the result is 0.
			long totalTime = ((getEndTime()==0) ? System.currentTimeMillis() : getEndTime()) - getStartTime();
			long seconds = totalTime/1000;
			result = kbytes/seconds;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
}
