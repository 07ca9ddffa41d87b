package app.listener;

/**
 * Receives the pay server's answer to a submitted order.
 */
public interface PaymentListener {

    /**
     * @param parameter      the body that was posted (the order JSON)
     * @param clientResponse the server's reply, or null when both attempts failed
     */
    void addOrderResult(String parameter, String clientResponse);
}
