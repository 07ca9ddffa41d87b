package protocol.message;

/**
 * A ProtocolMessage carrying a large payload (e.g. screenshot image data).
 */
public class ExtendedMessage extends ProtocolMessage {

    public ExtendedMessage(int command, int subReserved, byte[] payload) {
        super(command, subReserved, payload);
    }
}
