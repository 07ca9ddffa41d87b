package app.control;

import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import app.service.NetworkConfig;
import protocol.message.Message2;

/**
 * Reads Message2 packets: the 12-byte header, then the length it gives.
 */
public class PacketReader {

    private static void readFully(SocketChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                throw new EOFException("End of stream.");
            }
        }
        buffer.flip();
    }

    public static Message2 readPacket(String logTag, SocketChannel channel) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(Message2.HEADER_LENGTH);
        readFully(channel, header);
        Message2 msg = new Message2();
        msg.readHeader(header);

        ByteBuffer data = ByteBuffer.allocate(msg.getLength());
        readFully(channel, data);
        msg.readExtra(data);
        if (NetworkConfig.running) {
            Log.i(logTag, "read " + msg);
        }
        return msg;
    }

    public static Message2 parsePacket(String logTag, byte[] packet) throws IOException {
        if (packet.length < Message2.HEADER_LENGTH) {
            throw new EOFException("Packet shorter than its header: " + packet.length);
        }
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        Message2 msg = new Message2();
        msg.readHeader(buffer);
        if (buffer.remaining() < msg.getLength()) {
            throw new EOFException("Packet length " + msg.getLength() + ", only " + buffer.remaining() + " bytes.");
        }
        ByteBuffer data = buffer.slice();
        data.limit(msg.getLength());
        msg.readExtra(data);
        if (NetworkConfig.running) {
            Log.i(logTag, "parse " + msg);
        }
        return msg;
    }
}
