/*
 * Loads per-catalog API credentials from string resources and hands them out as tokens. init()
 * must run first: for each CREDENTIAL it reads a key resource named <name>_en, decrypts the
 * <name>_k and <name>_s resources with it, and stores the results in a shared static map under
 * those resource names. getToken() reads the same two entries back, and isInitialized() reports
 * whether at least one credential loaded fully.
 */
package com.uservoice.uservoicesdk.credentials;

import android.content.Context;
import android.content.res.Resources;
import android.util.Base64;

import com.uservoice.uservoicesdk.bean.Token;
import com.uservoice.uservoicesdk.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Get credentials
 */
public class Credentials {
    private static final String TAG = Credentials.class.getSimpleName();
    /**
     * Set once any credential finishes loading and never reset, so a later init() with missing
     * resources leaves it true.
     */
    private static boolean mIsInitialized = false;
    private static Map<String, String> mKSMap = null;

    public enum CREDENTIAL {
        ZENUI,
        CSC
    }

    public static void init(Context context) {

        // Each call replaces the map, dropping entries from an earlier init().
        mKSMap = new HashMap<String, String>();

        Resources res = context.getResources();
        String packageName = context.getPackageName();
        for (CREDENTIAL store : CREDENTIAL.values()) {
            String tempName = store.name().toLowerCase();
            String resName = null;
            try {
                resName = new StringBuilder(tempName).append("_en").toString();
                // getIdentifier gives 0 for a missing name and getString then throws
                // NotFoundException; entries stored before that point stay in the map.
                String tempEncryptedKey = res.getString(res.getIdentifier(resName, "string", packageName));
                resName = new StringBuilder(tempName).append("_k").toString();
                String encryptedString = res.getString(res.getIdentifier(resName, "string", packageName));
                // The stored value is null when decrypt fails.
                mKSMap.put(resName, decrypt(tempEncryptedKey, encryptedString));
                resName = new StringBuilder(tempName).append("_s").toString();
                encryptedString = res.getString(res.getIdentifier(resName, "string", packageName));
                mKSMap.put(resName, decrypt(tempEncryptedKey, encryptedString));
                mIsInitialized = true;
            } catch (Resources.NotFoundException e) {
                // A credential without matching string resources ends up here.
                LogUtils.d(TAG, e.toString(), resName);
            }
        }
    }

    public static boolean isInitialized() {
        return mIsInitialized;
    }

    public static void assertCredentialsInitialized() {
        if (!mIsInitialized) {
            LogUtils.w(TAG, "Credentials are not initialized yet!");
        }
    }

    /**
     * Remember to assertCredentialsInitialized() before calling getToken().
     */
    protected final static Token getToken(CREDENTIAL zenui) {
        Token tempToken = null;
        String tempName = zenui.name().toLowerCase();
        try {
            // A missing map entry makes toString() throw, so the catch yields an empty Token
            // instead of passing the exception on.
            tempToken = new Token(mKSMap.get(new StringBuilder(tempName).append("_k").toString()).toString(),
                    mKSMap.get(new StringBuilder(tempName).append("_s").toString()).toString());
        } catch (Exception e) {
            LogUtils.w(TAG, e);
            tempToken = new Token("", "");
        }
        return tempToken;
    }

    private static final SecretKeySpec generateKey(String autoEncryptKey) {
        // Pad or cut the key to 16 bytes for AES-128!
        final int AESKEYSIZE = 16;
        if (autoEncryptKey.length() < AESKEYSIZE) {
            for (int i = autoEncryptKey.length(); i < AESKEYSIZE; i++) {
                // Pads with i % 10 digits: a 3-character key gains 3456789012345 to reach 16
                // characters.
                autoEncryptKey += (i % 10);
            }
        }

        autoEncryptKey = autoEncryptKey.substring(0, AESKEYSIZE);

        SecretKeySpec skeySpec = new SecretKeySpec(autoEncryptKey.getBytes(), "AES");
        return skeySpec;
    }

    private static String decrypt(String key, String encrypted) {
        String decrypted = "";
        try {

            Cipher dcipher = Cipher.getInstance("AES");
            dcipher.init(Cipher.DECRYPT_MODE, generateKey(key));
            // The ciphertext is Base64 without line wraps; any decode or cipher failure lands in
            // the catch and returns null.
            byte[] dec16 = Base64.decode(encrypted, Base64.NO_WRAP);
            byte[] decrypted_sec = dcipher.doFinal(dec16);
            decrypted = new String(decrypted_sec);
            return decrypted;
        } catch (Exception e) {
            LogUtils.w(TAG, "decrypt", e);
        }
        return null;
    }
}
