package app.listener;

/**
 * Receives the pay server's answer to a posted error report.
 */
public interface OrderCallback {

    /**
     * @param parameter      the body that was posted
     * @param clientResponse the server's reply, or null when both attempts failed
     */
    void addErrorMessageResult(String parameter, String clientResponse);
}
