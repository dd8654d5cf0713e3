/*
 * Encrypts and decrypts strings with AES under the fixed key in mKey, returning Base64 text
 * without line breaks. selfDecode reverses selfEncode only when both use the same key and the same
 * default-charset conversion, and either method prints the stack trace and returns null on any
 * failure.
 */
package com.teltario.zenlink.utils;

import android.annotation.SuppressLint;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AESUtils {

    /**
     * Its default-charset bytes become the AES key, which must be 16, 24 or 32 bytes long or
     * cipher init throws and the method returns null.
     */
    private static String mKey = "PLACEHOLDER_KEY!";


    @SuppressLint("GetInstance")
    public static String selfEncode(String value) {

        SecretKeySpec skeySpec = new SecretKeySpec(mKey.getBytes(), "AES");

        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

            byte[] encrypted = cipher.doFinal(value.getBytes());

            return Base64.encodeToString(encrypted, Base64.NO_WRAP);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressLint("GetInstance")
    public static String selfDecode(String value) {

        SecretKeySpec skeySpec = new SecretKeySpec(mKey.getBytes(), "AES");

        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            byte[] original = cipher.doFinal(Base64.decode(value,Base64.NO_WRAP));
            String basicStr = new String(original);
            return basicStr;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
