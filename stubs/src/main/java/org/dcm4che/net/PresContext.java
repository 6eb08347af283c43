package org.dcm4che.net;

import java.util.Arrays;
import java.util.LinkedList;

import com.pixelmed.network.PresentationContext;

/**
 * Stand-in for dcm4che 1.x org.dcm4che.net.PresContext: a proposed presentation context, kept as
 * PixelMed's.
 */
public class PresContext {
	final PresentationContext pixelmed;

	PresContext(int pcid, String asuid, String[] tsuids) {
		pixelmed = new PresentationContext((byte) pcid, asuid, new LinkedList<String>(Arrays.asList(tsuids)));
	}
}
