package protocol.message;

/**
 * Receives the packets a channel hands on (e.g. the mouse-location channel).
 */
public interface MessageHandler {
    void handle(ProtocolMessage message);
}
