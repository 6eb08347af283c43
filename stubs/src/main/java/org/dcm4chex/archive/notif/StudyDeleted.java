package org.dcm4chex.archive.notif;

import java.io.Serializable;

/**
 * Stand-in for dcm4chee 2.x org.dcm4chex.archive.notif.StudyDeleted: the notification that a
 * study was deleted, carrying the instance availability notification for its instances.
 */
public class StudyDeleted implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Serializable instanceAvailabilityNotification;

	public StudyDeleted(Serializable instanceAvailabilityNotification) {
		this.instanceAvailabilityNotification = instanceAvailabilityNotification;
	}

	public Object getInstanceAvailabilityNotification() {
		return instanceAvailabilityNotification;
	}
}
