package app.control;

import java.io.IOException;

/**
 * Exception thrown when we find an invalid packet format.
 */
public class InvalidMessageFormatException extends IOException {
    public InvalidMessageFormatException(int tag, int version) {
        super("Invalid message format for tag:" + tag + " and version:" + version);
    }
}
