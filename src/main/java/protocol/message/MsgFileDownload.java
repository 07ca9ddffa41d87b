/*
 * Parses one file chunk pushed by the computer and turns the same object into its reply. The
 * constructor copies the request's command, sub reserved, payload and sequence, then reads the
 * chunk's fields out of the payload. setResult puts the outcome in the sub reserved field. writeTo
 * sends back only the leading part of the payload.
 */
package protocol.message;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A chunk of a file pushed by the PC (command 123). Payload:
 * int nameLength, name (UTF-8), long totalSize, long offset, int dataLength, data.
 * The reply carries the result in the sub reserved field and the payload without the data.
 */
public class MsgFileDownload extends ProtocolMessage {
    private final String fileName;
    private final long totalSize;
    private final long offset;
    private final byte[] fileData;
    /**
     * Counts the payload bytes up to and including offset, which is 4 + name bytes + 8 + 8. For
     * example, a 5-byte name gives 25. The reply echoes only this prefix.
     */
    private final int descriptionLength;

    public MsgFileDownload(ProtocolMessage msg) throws IOException {
        super(msg.getCommand(), msg.getSubReserved(), msg.getPayload());
        // Copying reserved makes the reply echo the request's sequence number.
        reserved = msg.getReserved();
        if (payload == null) {
            throw new IOException("File message without payload.");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        // A payload shorter than its declared lengths ends in EOFException, which is an
        // IOException.
        byte[] name = new byte[in.readInt()];
        in.readFully(name);
        fileName = new String(name, "UTF-8");
        totalSize = in.readLong();
        offset = in.readLong();
        // This is measured before dataLength is read, so the reply leaves out both the length int
        // and the data.
        descriptionLength = payload.length - in.available();
        fileData = new byte[in.readInt()];
        in.readFully(fileData);
    }

    public String getFileName() {
        return fileName;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getOffset() {
        return offset;
    }

    public byte[] getFileData() {
        return fileData;
    }

    public void setResult(int result) {
        subReserved = result;
    }

    @Override
    protected int getPacketSize() {
        // With a 25-byte prefix this is 12 + 8 + 25 = 45 bytes, and the header's length field is
        // 33.
        return HEADER_LENGTH + BODY_FIXED_LENGTH + descriptionLength;
    }

    @Override
    protected void writeTo(ByteBuffer buffer) {
        writeHeader(buffer, descriptionLength);
        buffer.put(payload, 0, descriptionLength);
    }

    @Override
    public String toString() {
        return "MsgFileDownload[command=" + command + ", file=" + fileName + ", total=" + totalSize
                + ", offset=" + offset + ", data=" + fileData.length + ", result=" + subReserved + "]";
    }
}
