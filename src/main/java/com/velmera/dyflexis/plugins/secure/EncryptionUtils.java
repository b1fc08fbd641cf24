/*
 * Static entry points that load the keystore, get or create the AES key through
 * EncryptionKeyGenerator, and hand the string to SecurityKey. Each call reloads the keystore and
 * looks up the key again, and both methods return null when no key can be obtained.
 */
package com.velmera.dyflexis.plugins.secure;

import android.content.Context;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class EncryptionUtils {
    public static String encrypt(Context context, String value) {
        SecurityKey securityKey = getSecurityKey(context);
        return securityKey != null ? securityKey.encrypt(value) : null;
    }

    public static String decrypt(Context context, String encryptedValue) {
        SecurityKey securityKey = getSecurityKey(context);
        return securityKey != null ? securityKey.decrypt(encryptedValue) : null;
    }

    private static SecurityKey getSecurityKey(Context context) {
        return EncryptionKeyGenerator.generateSecretKey(getKeyStore());
    }

    /**
     * On a load failure the error is printed and the instance is still returned, or null if
     * getInstance itself failed.
     */
    private static KeyStore getKeyStore() {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(EncryptionKeyGenerator.ANDROID_KEY_STORE);
            //null parameter loads keystore with default parameters
            keyStore.load(null);
        } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
            e.printStackTrace();
        }
        return keyStore;
    }
}
