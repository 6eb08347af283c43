/*
 * Stand-in for the commercial DICOM toolkit class com.archimed.dicom.network.Association, which
 * no registry serves: the requestor side of a DICOM association over the caller's streams.
 * Association PDUs are framed here (PS3.8 9.3); P-DATA PDUs are built and parsed by PixelMed's
 * PDataPDU, and command and data sets are encoded by PixelMed through DicomObject.
 */
package com.archimed.dicom.network;

import com.archimed.dicom.DicomObject;
import com.archimed.dicom.UID;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.dicom.VersionAndConstants;
import com.pixelmed.network.PDataPDU;
import com.pixelmed.network.PresentationDataValue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;

public class Association {

    private static final int MAX_PDU_LENGTH = 16384;

    private final DataInputStream in;
    private final OutputStream out;
    private Request request;
    private Acknowledge ack;
    private int lastContextId;
    private final LinkedList<PresentationDataValue> pending = new LinkedList<PresentationDataValue>();

    public Association(InputStream in, OutputStream out) {
        this.in = new DataInputStream(in);
        this.out = out;
    }

    public void sendAssociateRequest(Request request) throws IOException {
        this.request = request;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] {0, 1, 0, 0});
        b.write(title(request.calledTitle));
        b.write(title(request.callingTitle));
        b.write(new byte[32]);
        item(b, 0x10, ascii("1.2.840.10008.3.1.1.1"));
        for (int[] c : request.contexts) {
            ByteArrayOutputStream pc = new ByteArrayOutputStream();
            pc.write(new byte[] {(byte) c[0], 0, 0, 0});
            item(pc, 0x30, ascii(UID.getUIDEntry(c[1]).getValue()));
            for (int i = 2; i < c.length; i++)
                item(pc, 0x40, ascii(UID.getUIDEntry(c[i]).getValue()));
            item(b, 0x20, pc.toByteArray());
        }
        ByteArrayOutputStream user = new ByteArrayOutputStream();
        item(user, 0x51, new byte[] {0, 0, (byte) (MAX_PDU_LENGTH >> 8), 0});
        item(user, 0x52, ascii(VersionAndConstants.implementationClassUID));
        item(b, 0x50, user.toByteArray());
        pdu(0x01, b.toByteArray());
    }

    /** Reads the A-ASSOCIATE-AC, -RJ or an A-ABORT. */
    public Response receiveAssociateResponse() throws IOException {
        byte[] p = readPdu();
        if (p[0] == 3)
            return new Reject();
        if (p[0] == 7)
            return new Abort();
        if (p[0] != 2)
            throw new IOException("unexpected PDU type " + p[0] + " during association");
        ack = new Acknowledge();
        for (int i = 6 + 68; i + 4 <= p.length; i += 4 + u16(p, i + 2)) {
            if (p[i] == 0x21) {
                int id = p[i + 4] & 0xff;
                ack.results.put(id, p[i + 6] & 0xff);
                ack.transferSyntaxes.put(id, ascii(p, i + 12, u16(p, i + 10)));
            } else if (p[i] == 0x50) {
                for (int j = i + 4; j < i + 4 + u16(p, i + 2); j += 4 + u16(p, j + 2))
                    if (p[j] == 0x51)
                        ack.maxPduLength = (u16(p, j + 4) << 16) | u16(p, j + 6);
            }
        }
        return ack;
    }

    /** Sends a command, then the data set if there is one, on the context of the abstract syntax. */
    public void send(int abstractSyntax, DicomObject command, DicomObject data) throws Exception {
        int id = request.contextId(abstractSyntax);
        sendPdvs(id, command.encode(TransferSyntax.ImplicitVRLittleEndian, true), true);
        if (data != null)
            sendPdvs(id, data.encode(ack.transferSyntaxes.get(id), false), false);
    }

    /** The next command set, or null when the peer aborts or asks for release instead. */
    public DicomObject receiveCommand() throws Exception {
        byte[] b = collect(true);
        return b == null ? null : DicomObject.decode(b, TransferSyntax.ImplicitVRLittleEndian);
    }

    /** The data set that follows a command, or null when the peer aborts or releases instead. */
    public DicomObject receiveData() throws Exception {
        byte[] b = collect(false);
        return b == null ? null : DicomObject.decode(b, ack.transferSyntaxes.get(lastContextId));
    }

    public void sendReleaseRequest() throws IOException {
        pdu(0x05, new byte[4]);
    }

    /** Waits for the A-RELEASE-RP, skipping P-DATA still under way. */
    public void receiveReleaseResponse() throws IOException {
        byte[] p;
        while ((p = readPdu())[0] == 4)
            ;
        if (p[0] != 6)
            throw new IOException("release answered by PDU type " + p[0]);
    }

    private void sendPdvs(int id, byte[] value, boolean command) throws Exception {
        int max = (ack.maxPduLength == 0 ? Integer.MAX_VALUE : ack.maxPduLength) - 6;
        int off = 0;
        do {
            int n = Math.min(max, value.length - off);
            LinkedList<PresentationDataValue> l = new LinkedList<PresentationDataValue>();
            l.add(new PresentationDataValue((byte) id, Arrays.copyOfRange(value, off, off + n), command, off + n == value.length));
            out.write(new PDataPDU(l).getBytes());
            off += n;
        } while (off < value.length);
        out.flush();
    }

    private byte[] collect(boolean command) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        while (true) {
            if (pending.isEmpty()) {
                byte[] p = readPdu();
                if (p[0] != 4)
                    return null;
                for (Object v : new PDataPDU(p).getPDVList())
                    pending.add((PresentationDataValue) v);
                continue;
            }
            PresentationDataValue v = pending.removeFirst();
            lastContextId = v.getPresentationContextID() & 0xff;
            if (v.isCommand() != command)
                throw new IOException(command ? "data set where a command was expected" : "command where a data set was expected");
            b.write(v.getValue());
            if (v.isLastFragment())
                return b.toByteArray();
        }
    }

    private byte[] readPdu() throws IOException {
        byte[] h = new byte[6];
        in.readFully(h);
        int n = (u16(h, 2) << 16) | u16(h, 4);
        byte[] p = Arrays.copyOf(h, 6 + n);
        in.readFully(p, 6, n);
        return p;
    }

    private void pdu(int type, byte[] body) throws IOException {
        int n = body.length;
        out.write(new byte[] {(byte) type, 0, (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        out.write(body);
        out.flush();
    }

    private static void item(ByteArrayOutputStream b, int type, byte[] value) throws IOException {
        b.write(new byte[] {(byte) type, 0, (byte) (value.length >> 8), (byte) value.length});
        b.write(value);
    }

    private static byte[] title(String t) {
        byte[] b = new byte[16];
        Arrays.fill(b, (byte) ' ');
        byte[] a = ascii(t == null ? "" : t);
        System.arraycopy(a, 0, b, 0, Math.min(16, a.length));
        return b;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static String ascii(byte[] b, int off, int n) {
        return new String(b, off, n, StandardCharsets.US_ASCII).trim().replace("\0", "");
    }

    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
    }
}
