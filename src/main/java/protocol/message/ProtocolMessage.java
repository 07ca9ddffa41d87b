package protocol.message;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.command.ByteBufferPool;
import app.control.InvalidMessageFormatException;
import app.service.NetworkConfig;

/**
 * A packet of the control channel (RCMS), big-endian:
 * <pre>
 *  0  int    magic "RCMS" (NetworkConfig.magicValue)
 *  4  short  version (NetworkConfig.protocolVersion)
 *  6  short  reserved: request sequence, echoed in the reply
 *  8  int    length of everything after this 12-byte header
 * 12  int    command
 * 16  int    sub reserved
 * 20  ...    payload
 * </pre>
 */
public class ProtocolMessage {
    public static final int HEADER_LENGTH = 12;
    /** command and sub reserved */
    public static final int BODY_FIXED_LENGTH = 8;

    protected int command;
    protected int subReserved;
    protected int reserved;
    protected int length;
    protected byte[] payload;

    public ProtocolMessage() {
    }

    public ProtocolMessage(int command, int subReserved, byte[] payload) {
        this.command = command;
        this.subReserved = subReserved;
        this.payload = payload;
        this.length = BODY_FIXED_LENGTH + (payload == null ? 0 : payload.length);
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public int getSubReserved() {
        return subReserved;
    }

    public int getReserved() {
        return reserved;
    }

    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

    /** Bytes following the 12-byte header. */
    public int getLength() {
        return length;
    }

    public byte[] getPayload() {
        return payload;
    }

    /** Reads the 12-byte header. */
    public void readHeader(ByteBuffer buffer) throws IOException {
        int magic = buffer.getInt();
        short version = buffer.getShort();
        if (magic != NetworkConfig.magicValue || version != NetworkConfig.protocolVersion) {
            throw new InvalidMessageFormatException(magic, version);
        }
        reserved = buffer.getShort() & 0xFFFF;
        length = buffer.getInt();
        // no packet is larger than a shared-memory slot (10 MiB)
        if (length < BODY_FIXED_LENGTH || length > 1024 * 1024 * 10) {
            throw new IOException("Invalid message length: " + length);
        }
    }

    /** Reads the {@link #getLength()} bytes that follow the header. */
    public void readExtra(ByteBuffer buffer) {
        command = buffer.getInt();
        subReserved = buffer.getInt();
        payload = new byte[buffer.remaining()];
        buffer.get(payload);
    }

    protected void writeTo(ByteBuffer buffer) {
        writeHeader(buffer, payload == null ? 0 : payload.length);
        if (payload != null) {
            buffer.put(payload);
        }
    }

    protected void writeHeader(ByteBuffer buffer, int payloadLength) {
        buffer.putInt(NetworkConfig.magicValue);
        buffer.putShort((short) NetworkConfig.protocolVersion);
        buffer.putShort((short) reserved);
        buffer.putInt(BODY_FIXED_LENGTH + payloadLength);
        buffer.putInt(command);
        buffer.putInt(subReserved);
    }

    protected int getPacketSize() {
        return HEADER_LENGTH + BODY_FIXED_LENGTH + (payload == null ? 0 : payload.length);
    }

    /** The serialised packet, ready to write; give it back with {@link #recycleBuffer}. */
    public ByteBuffer toBuffer() {
        int size = getPacketSize();
        ByteBuffer buffer;
        if (size <= ByteBufferPool.BUFFER_SIZE) {
            buffer = ByteBufferPool.getInstance().obtain();
        } else {
            buffer = ByteBuffer.allocate(size);
        }
        writeTo(buffer);
        buffer.flip();
        return buffer;
    }

    public void recycleBuffer(ByteBuffer buffer) {
        if (buffer != null) {
            ByteBufferPool.getInstance().release(buffer);
        }
    }

    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(getPacketSize());
        writeTo(buffer);
        return buffer.array();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[command=" + command + ", subReserved=" + subReserved
                + ", reserved=" + reserved + ", length=" + length
                + ", payload=" + (payload == null ? 0 : payload.length) + "]";
    }
}
