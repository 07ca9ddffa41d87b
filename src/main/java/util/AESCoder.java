package util;

import android.provider.Settings;
import android.util.Base64;

import com.lornevan.tcg.root.MaApplication;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a key derived from the device's ANDROID_ID, so the same input always gives the same
 * text on this device (stored auto-connect passwords are compared as text).
 */
public class AESCoder {

    public static String encrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, deviceKey());
        return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
    }

    private static SecretKeySpec deviceKey() throws Exception {
        String androidId = Settings.Secure.getString(MaApplication.appContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(androidId).getBytes("UTF-8"));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
