package protocol.message;

/**
 * A Message2 carrying a large payload (e.g. screenshot image data).
 */
public class ExtendedMessage extends Message2 {

    public ExtendedMessage(int command, int subReserved, byte[] payload) {
        super(command, subReserved, payload);
    }
}
