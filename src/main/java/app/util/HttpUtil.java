package app.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP(S) POSTs of a text body, returning the reply text.
 *
 * The pay server's base address (scheme://host[:port]) is read at every call from the system
 * property {@link #PAY_SERVER_PROPERTY}. When it is set, urls on the pay server's paths are sent
 * to that address instead of the host written in the code; when unset, the url is used as is.
 */
public final class HttpUtil {
    private static final String TAG = "HttpUtil";

    /** e.g. "http://127.0.0.1:8080" */
    public static final String PAY_SERVER_PROPERTY = "pay.server.base";

    /** Paths served by the pay server. */
    private static final String[] PAY_SERVER_PATHS = { "/google.googleUnitl/", "/api." };

    private HttpUtil() {
    }

    /**
     * POSTs body (null sends an empty body) as a form request.
     * @return the reply text, or null when the server answers with a non-2xx code
     */
    public static String postForm(String url, String body, int timeoutMs) throws Exception {
        return post(url, body, "application/x-www-form-urlencoded; charset=UTF-8", timeoutMs);
    }

    /**
     * POSTs body (null sends an empty body) as JSON.
     * @return the reply text, or null when the server answers with a non-2xx code
     */
    public static String postJson(String url, String body, int timeoutMs) throws Exception {
        return post(url, body, "application/json; charset=UTF-8", timeoutMs);
    }

    /**
     * Replaces scheme, host and port of a pay-server url by the configured base address.
     */
    static String resolveUrl(String url) {
        String base = System.getProperty(PAY_SERVER_PROPERTY);
        if (base == null || base.trim().isEmpty()) {
            return url;
        }
        try {
            URL u = new URL(url);
            String path = u.getFile();
            for (String payPath : PAY_SERVER_PATHS) {
                if (path.startsWith(payPath)) {
                    base = base.trim();
                    if (base.endsWith("/")) {
                        base = base.substring(0, base.length() - 1);
                    }
                    return base + path;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "resolveUrl:", e);
        }
        return url;
    }

    private static String post(String url, String body, String contentType, int timeoutMs) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(resolveUrl(url)).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);

            byte[] data = (body == null) ? new byte[0] : body.getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(data);
                out.flush();
            } finally {
                out.close();
            }

            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.e(TAG, "post " + url + ": response code " + code);
                return null;
            }

            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                return buffer.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
