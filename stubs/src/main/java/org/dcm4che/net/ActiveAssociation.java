package org.dcm4che.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomOutputStream;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.UnsignedLongAttribute;
import com.pixelmed.dicom.UnsignedShortAttribute;
import com.pixelmed.network.AReleaseException;
import com.pixelmed.network.DicomNetworkException;

/**
 * Stand-in for dcm4che 1.x org.dcm4che.net.ActiveAssociation. invoke encodes the command (implicit
 * VR little endian) and the data set (in the accepted transfer syntax) with PixelMed, sends them and
 * reads the responses before it returns.
 */
public class ActiveAssociation {
	private final Association assoc;

	ActiveAssociation(Association assoc) {
		this.assoc = assoc;
	}

	public Association getAssociation() {
		return assoc;
	}

	/** Nothing to start: responses are read within invoke. */
	public void start() {
	}

	/**
	 * Blocks until the final response has been read, unlike dcm4che, whose invoke returns the
	 * FutureRSP at once while a reader thread fills it.
	 */
	public FutureRSP invoke(Dimse rq) throws IOException {
		try {
			byte pcid = (byte) rq.pcid;
			AttributeList cmd = rq.getCommand().getAttributeList();
			UnsignedShortAttribute type = new UnsignedShortAttribute(TagFromName.CommandDataSetType);
			type.addValue(rq.getDataset() == null ? 0x0101 : 0x0000);
			cmd.put(type);
			byte[] data = null;
			if (rq.getDataset() != null) {
				data = encode(rq.getDataset().getAttributeList(),
						assoc.pixelmed.getTransferSyntaxForPresentationContextID(pcid));
			}
			AttributeTag groupLength = new AttributeTag(0x0000, 0x0000);
			cmd.remove(groupLength);
			UnsignedLongAttribute length = new UnsignedLongAttribute(groupLength);
			length.addValue(encode(cmd, "1.2.840.10008.1.2").length);
			cmd.put(length);
			FutureRSP rsp = new FutureRSP(rq.pcid);
			assoc.pixelmed.setReceivedDataHandler(rsp);
			assoc.pixelmed.send(pcid, encode(cmd, "1.2.840.10008.1.2"), data);
			assoc.pixelmed.waitForPDataPDUsUntilHandlerReportsDone();
			return rsp;
		} catch (DicomException | DicomNetworkException | AReleaseException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * The listener is ignored here, while dcm4che calls it for each response.
	 */
	public void invoke(Dimse rq, DimseListener l) throws IOException {
		invoke(rq);
	}

	/**
	 * waitOnRSP is ignored, because invoke has already waited for every response.
	 */
	public void release(boolean waitOnRSP) throws IOException {
		try {
			assoc.pixelmed.release();
		} catch (DicomNetworkException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static byte[] encode(AttributeList list, String tsuid) throws IOException, DicomException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		list.write(new DicomOutputStream(out, null, tsuid));
		return out.toByteArray();
	}
}
