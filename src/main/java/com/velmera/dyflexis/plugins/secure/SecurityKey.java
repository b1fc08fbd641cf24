/*
 * Wraps a keystore AES key to encrypt and decrypt strings with AES-GCM. encrypt produces URL-safe
 * Base64 text of the IV followed by the ciphertext and tag, and decrypt expects exactly that
 * layout with a 12-byte IV at the front. Both return null for null input or for any caught crypto
 * failure.
 */
package com.velmera.dyflexis.plugins.secure;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

class SecurityKey {
    private static final String AES_GCM_NO_PADDING = "AES/GCM/NoPadding";

    private final SecretKey secretKey;

    SecurityKey(SecretKey secretKey) {
        this.secretKey = secretKey;
    }

    String encrypt(String unencryptedValue) {
        if(unencryptedValue == null) {
            return null;
        }

        try {
            Cipher cipher = Cipher.getInstance(AES_GCM_NO_PADDING);
            // No IV is supplied, so the cipher generates a fresh one on each call, as the key
            // requires randomized encryption.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, cipher.getParameters());

            // In GCM the output is the ciphertext followed by the 16-byte tag, so 5 plaintext
            // bytes give 21 output bytes.
            byte[] encryptedValue = cipher.doFinal(unencryptedValue.getBytes());

            //getIV() should always return non null, if it does not, something went wrong and this class should not be used
            byte[] iv = cipher.getIV();

            // The buffer holds the IV and then the ciphertext; a 12-byte IV and 21 ciphertext
            // bytes make 33 bytes.
            byte[] encryptedValueWithIV = new byte[encryptedValue.length + iv.length];

            //copy IV at the beginning of encryptedValueWithIV
            System.arraycopy(iv, 0, encryptedValueWithIV, 0, iv.length);

            //copy encryptedValue after IV in encryptedValueWithIV
            System.arraycopy(encryptedValue, 0, encryptedValueWithIV, iv.length, encryptedValue.length);

            return Base64.encodeToString(encryptedValueWithIV, Base64.URL_SAFE);
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException
                | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }

        return null;
    }

    String decrypt(String encryptedValueWithIV) {
        if(encryptedValueWithIV == null) {
            return null;
        }

        try {
            byte[] decodedValue = Base64.decode(encryptedValueWithIV, Base64.URL_SAFE);

            Cipher cipher = Cipher.getInstance(AES_GCM_NO_PADDING);
            //GCM tag length for AES is 16 bytes => 128 bits
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, decodedValue, 0, 12));

            //skip 12 first bytes which contain the IV for decrypted value
            byte[] decryptedValue = cipher.doFinal(decodedValue, 12, decodedValue.length - 12);
            // This is reached only if the tag check passed. A wrong key or altered bytes make
            // doFinal throw AEADBadTagException, which is caught below as a BadPaddingException
            // and gives null.
            return new String(decryptedValue);
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException
                | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }

        return null;
    }
}
