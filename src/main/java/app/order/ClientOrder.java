package app.order;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase order as the PC sends it (uid, order_id, env, product) plus what billing adds
 * (Google order id, token, state, product texts) and the failure record. Kept as JSON, so
 * toString() gives text that ClientOrder(String) reads back and keys the PC sent are kept.
 * Two ids are distinct: getPrimaryKey() is the numeric uid, getUserId() a String slot.
 */
public class ClientOrder {
    /** failure type: the purchase could not be consumed. */
    public static final int FAILURE_TYPE_CONSUME = 1;
    /** failure type: the pay server did not accept the order. */
    public static final int FAILURE_TYPE_SERVER = 2;
    /** pay-server status for an order it already holds. */
    public static final int CLIENT_ORDER_DUP_ORDER_ERROR = 1002;
    /** server status used when the pay server gave no answer. */
    public static final int CLIENT_ORDER_SERVER_UNKNOWN = -1;

    private final JSONObject json;

    public ClientOrder(String jsonString) throws JSONException {
        json = new JSONObject(jsonString);
    }

    public ClientOrder(long primaryKey, String productId, String orderId, String userId, String userName,
                       int errorCode, String errorMessage, String googleOrderId, String googleProductId,
                       long purchaseTime, String purchaseToken, int serverType, String productDescription,
                       String productPrice, int purchaseState, String productTitle, String productName) {
        json = new JSONObject();
        try {
            json.put("uid", primaryKey);
            json.put("product_id", productId);
            json.put("order_id", orderId);
            json.put("user_id", userId);
            json.put("user_name", userName);
            json.put("error_code", errorCode);
            json.put("error_message", errorMessage);
            json.put("google_order_id", googleOrderId);
            json.put("google_product_id", googleProductId);
            json.put("purchase_time", purchaseTime);
            json.put("google_purchase_token", purchaseToken);
            json.put("env", serverType);
            json.put("product_description", productDescription);
            json.put("product_price", productPrice);
            json.put("purchase_state", purchaseState);
            json.put("product_title", productTitle);
            json.put("product_name", productName);
        } catch (JSONException e) {
            // put() only throws for non-finite numbers.
        }
    }

    private void set(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // put() only throws for non-finite numbers.
        }
    }

    public long getPrimaryKey() {
        return json.optLong("uid", 0);
    }

    public String getProductId() {
        return json.optString("product_id", "");
    }

    public String getOrderId() {
        return json.optString("order_id", "");
    }

    public String getUserId() {
        return json.optString("user_id", "");
    }

    public String getUserName() {
        return json.optString("user_name", "");
    }

    /** 1 selects the test pay server, anything else the live one. */
    public int getServerType() {
        return json.optInt("env", 0);
    }

    public String getGoogleOrderId() {
        return json.optString("google_order_id", "");
    }

    public String getPurchaseToken() {
        return json.optString("google_purchase_token", "");
    }

    public String getProductDescription() {
        return json.optString("product_description", "");
    }

    public String getProductPrice() {
        return json.optString("product_price", "");
    }

    public String getProductTitle() {
        return json.optString("product_title", "");
    }

    public String getProductName() {
        return json.optString("product_name", "");
    }

    public String getServerMessage() {
        return json.optString("server_message", "");
    }

    public void setProductDescription(String productDescription) {
        set("product_description", productDescription);
    }

    public void setProductTitle(String productTitle) {
        set("product_title", productTitle);
    }

    public void setProductPrice(String productPrice) {
        set("product_price", productPrice);
    }

    public void setProductName(String productName) {
        set("product_name", productName);
    }

    public void setErrorCode(int errorCode) {
        set("error_code", errorCode);
    }

    public void setErrorMessage(String errorMessage) {
        set("error_message", errorMessage);
    }

    public void setFailureType(int failureType) {
        set("failure_type", failureType);
    }

    public void setServerStatus(int serverStatus) {
        set("server_status", serverStatus);
    }

    public void setServerMessage(String serverMessage) {
        set("server_message", serverMessage);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
