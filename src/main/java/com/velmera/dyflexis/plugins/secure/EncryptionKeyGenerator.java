/*
 * Returns the app's single AES secret key from the Android keystore, creating it under a fixed
 * alias the first time. Generation is tried only when the alias is absent. If the alias already
 * exists, or if generation throws, the key is read back from the keystore, and null means no
 * usable key was found.
 */
package com.velmera.dyflexis.plugins.secure;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;

import javax.crypto.KeyGenerator;

public class EncryptionKeyGenerator {
    public static final String KEY_ALIAS = "KEY_ALIAS";
    public static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    static SecurityKey generateSecretKey(KeyStore keyStore) {
        try {
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                final KeyGenerator keyGenerator = KeyGenerator
                        .getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);

                // The key uses GCM with no padding, and randomized encryption makes the keystore
                // pick the IV itself, which SecurityKey.encrypt then reads back from the cipher.
                keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .build());

                return new SecurityKey(keyGenerator.generateKey());
            }
        } catch (NoSuchAlgorithmException | KeyStoreException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        try {
            // A missing entry yields null, and so does a lookup error caught below.
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
            return secretKeyEntry != null ? new SecurityKey(secretKeyEntry.getSecretKey()) : null;
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableEntryException e) {
            e.printStackTrace();
        }

        return null;
    }
}
