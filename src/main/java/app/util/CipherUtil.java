package app.util;

import java.security.GeneralSecurityException;

/**
 * Decryption of the "s" field of the VIP-check reply.
 *
 * The reply is encrypted by the vendor's server with an algorithm and key this tree does not
 * hold, and no decoder for the product's hidden data is written here. decrypt therefore always
 * fails, and the caller's VIP check counts such a reply as not VIP (mode 1): it never grants VIP.
 */
public final class CipherUtil {

    private CipherUtil() {
    }

    public static String decrypt(String data) throws GeneralSecurityException {
        throw new GeneralSecurityException("VIP reply cipher is not available");
    }
}
