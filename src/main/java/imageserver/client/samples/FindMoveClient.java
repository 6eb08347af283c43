/*
 * Command-line sample that looks up a patient's studies on one node, prints them, and moves the
 * first study to another node. It then waits for the move to finish. The configuration path is
 * passed to BaseClient, which sends the find request, then the move request, then the status
 * request.
 */
package imageserver.client.samples;

import imageserver.client.BaseClient;
import imageserver.client.MoveStatus;
import imageserver.client.Ticket;
import imageserver.model.ImageServerFindDescription;
import imageserver.model.ImageServerMoveDescription;
import imageserver.model.ImageServerNodeDescription;
import imageserver.model.Study;

import java.util.Date;
import java.util.List;

import utility.java.DateHelper;

public class FindMoveClient {
	
	public static void main(String[] args) {
		
		// All six arguments are required, but a date may be given as an empty string to leave that
		// bound unset.
		if (args.length < 6) {
			System.out.println("USAGE: <configFile> <beginDate> <endDate> " +
					"<patientid> <fromNode> <toNode>");
			return;
		}
		
		String configFile = args[0];
		String beginDate = args[1];
		String endDate = args[2];
		// Modality is always null here, so the find carries no modality filter.
		String modality = null;
		String patientid = args[3];
		String fromNode = args[4];
		String toNode = args[5];
		
		ImageServerFindDescription find = new ImageServerFindDescription(patientid);
		
		if (beginDate !=  null && !"".equals(beginDate))
			find.setStartDate(new Date(DateHelper.getDate(beginDate).getTime()));
		
		if (endDate != null && !"".equals(endDate))
			find.setEndDate(new Date(DateHelper.getDate(endDate).getTime()));
		
		find.setModality(modality);
		
		find.setNodeDescription(new ImageServerNodeDescription(fromNode));
		
		BaseClient client = new BaseClient(configFile);		
		
		List<Study> studies = client.sendFindRequest(find);
		
		if (studies.isEmpty()) {
			System.out.println("No studies found.");
			return;
		}
		
		for (Study s : studies) {
			System.out.println("Got study: " + s.toString());
		}
		
		System.out.println("Now moving the first one");
		
		ImageServerMoveDescription md = new ImageServerMoveDescription(fromNode);
		md.addTargetNode(toNode);
		// Only the first study returned is moved, even when several match.
		md.addTargetImage(studies.get(0).getStudyUID());
		Ticket ticket = client.sendMoveRequest(md);
		
		MoveStatus status = client.sendStatusUpdateThread(ticket, 10000);
		
		System.out.println("Status done: " + status.isDone());
		
		// The loop never reassigns status, so it ends only when the object returned by
		// sendStatusUpdateThread reports image statuses and done.
		while (status.getImageStatuses().size() == 0 || !status.isDone()) {
			System.out.println("PRINTING STATUS: " + status.toString());
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		System.out.println("Done: " + status.toString());
		
		// Exiting ends the JVM even if other non-daemon threads are still running.
		System.exit(0);
		
	}

}
