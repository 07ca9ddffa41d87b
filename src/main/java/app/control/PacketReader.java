/*
 * Builds ProtocolMessages either from a blocking SocketChannel or from one whole byte array. Both
 * paths read the fixed-size header first, take the body length from it, and hand exactly that many
 * body bytes to readExtra. Each message is logged only while NetworkConfig.running is set.
 */
package app.control;

import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import app.service.NetworkConfig;
import protocol.message.ProtocolMessage;

/**
 * Reads ProtocolMessage packets: the 12-byte header, then the length it gives.
 */
public class PacketReader {

    /**
     * A read may return fewer bytes than requested, so this loops until the buffer is full. A
     * return of -1 means the peer closed the connection and becomes an EOFException. The final
     * flip makes the buffer readable from position 0.
     */
    private static void readFully(SocketChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                throw new EOFException("End of stream.");
            }
        }
        buffer.flip();
    }

    public static ProtocolMessage readPacket(String logTag, SocketChannel channel) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(ProtocolMessage.HEADER_LENGTH);
        readFully(channel, header);
        ProtocolMessage msg = new ProtocolMessage();
        msg.readHeader(header);

        // A body length of 0 gives an empty buffer, which readFully completes without reading.
        ByteBuffer data = ByteBuffer.allocate(msg.getLength());
        readFully(channel, data);
        msg.readExtra(data);
        if (NetworkConfig.running) {
            Log.i(logTag, "read " + msg);
        }
        return msg;
    }

    public static ProtocolMessage parsePacket(String logTag, byte[] packet) throws IOException {
        if (packet.length < ProtocolMessage.HEADER_LENGTH) {
            throw new EOFException("Packet shorter than its header: " + packet.length);
        }
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        ProtocolMessage msg = new ProtocolMessage();
        msg.readHeader(buffer);
        // Bytes after the stated body length are ignored. For example, with a 12-byte header, a
        // body length of 8 and a 30-byte packet, 18 bytes remain, 18 ≥ 8 holds, and the last 10
        // bytes are never read.
        if (buffer.remaining() < msg.getLength()) {
            throw new EOFException("Packet length " + msg.getLength() + ", only " + buffer.remaining() + " bytes.");
        }
        // slice() starts right after the header and shares the packet's bytes, so readExtra sees
        // only the body without a copy.
        ByteBuffer data = buffer.slice();
        data.limit(msg.getLength());
        msg.readExtra(data);
        if (NetworkConfig.running) {
            Log.i(logTag, "parse " + msg);
        }
        return msg;
    }
}
