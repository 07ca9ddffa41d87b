package app.order;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step report of a purchase. StepSendThread posts toString() to the pay server.
 * code: 1 ok, 2 finish/result, a negative value is the error code sent to the PC.
 */
public class PurchaseOrder {
    private final long uid;
    private final String orderId;
    private final int code;
    private final String message;
    private final int step;
    private final String stepText;

    public PurchaseOrder(long uid, String orderId, int code, String message, int step, String stepText) {
        this.uid = uid;
        this.orderId = orderId;
        this.code = code;
        this.message = message;
        this.step = step;
        this.stepText = stepText;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("order_id", orderId);
            json.put("code", code);
            json.put("message", message);
            json.put("step", step);
            json.put("step_text", stepText);
        } catch (JSONException e) {
            // put() only throws for non-finite numbers, which none of the fields are.
        }
        return json.toString();
    }
}
