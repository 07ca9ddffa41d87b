package app.output;

import protocol.message.ProtocolMessage;

/**
 * Receives the result of a request that is produced asynchronously (e.g. a screenshot).
 * data is null when the request failed.
 */
public interface OutputSink {
    void outputData(ProtocolMessage request, byte[] data);
}
