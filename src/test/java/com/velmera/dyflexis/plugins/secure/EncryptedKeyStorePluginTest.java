/*
 * Exercises the EncryptedKeyStore plugin through the bridge, over the in-memory key store that
 * AppTestCase installs before each test. Each test checks both the answers and what is stored in
 * the dyflexisApp shared preferences. The tests cover read-back, keys never set, stored text that
 * differs on each write, tampered values, a key store that can make no key, and a get with no key.
 */
package com.velmera.dyflexis.plugins.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.velmera.dyflexis.AppTestCase;

import org.json.JSONException;
import org.junit.Test;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import keystore.AndroidKeyStoreProvider;

public class EncryptedKeyStorePluginTest extends AppTestCase {
    private void set(String key, String value) throws JSONException {
        assertTrue(call("EncryptedKeyStore", "set", "{\"key\":\"" + key + "\",\"value\":\"" + value + "\"}")
                .getBoolean("success"));
    }

    private String get(String key) throws JSONException {
        // get answers under data.value; a value that is missing or cannot be read comes back as an
        // empty string, as the tests below expect.
        return call("EncryptedKeyStore", "get", "{\"key\":\"" + key + "\"}").getJSObject("data").getString("value");
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("dyflexisApp", Context.MODE_PRIVATE);
    }

    @Test
    public void storedSecretsReadBack() throws JSONException {
        set("token", "s3cret");
        set("pin", "1234");
        assertEquals("s3cret", get("token"));
        assertEquals("1234", get("pin"));
    }

    @Test
    public void keyNeverSetReadsEmpty() throws JSONException {
        assertEquals("", get("missing"));
    }

    @Test
    public void valueIsStoredEncryptedWithAFreshIvEachTime() throws JSONException {
        set("token", "s3cret");
        // The stored string sits in the preferences under the same name as the key.
        String first = prefs().getString("token", null);
        set("token", "s3cret");
        String second = prefs().getString("token", null);
        assertFalse(first.contains("s3cret"));
        // Two writes of the same secret leave different stored strings, yet both read back to the
        // secret.
        assertNotEquals(first, second);
        assertEquals("s3cret", get("token"));
    }

    @Test
    public void alteredValueReadsEmpty() throws JSONException {
        set("token", "s3cret");
        char[] stored = prefs().getString("token", null).toCharArray();
        // Changing one character makes the stored value no longer decrypt; the conditional always
        // picks a letter different from the one already there, and the stored string must be
        // longer than 20 characters.
        stored[20] = stored[20] == 'A' ? 'B' : 'A';
        prefs().edit().putString("token", new String(stored)).commit();
        assertEquals("", get("token"));
    }

    @Test
    public void setIsRejectedAndKeepsTheStoredValueWhenNoKeyCanBeHad() throws Exception {
        set("token", "s3cret");
        String stored = prefs().getString("token", null);
        // The key store has lost its key and can make no new one.
        KeyStore keyStore = KeyStore.getInstance(EncryptionKeyGenerator.ANDROID_KEY_STORE);
        keyStore.load(null);
        // Deleting the entry alone would let the plugin generate a new key, so the provider is
        // also replaced by one that offers only the KeyStore service and no AES KeyGenerator.
        keyStore.deleteEntry(EncryptionKeyGenerator.KEY_ALIAS);
        Security.removeProvider(EncryptionKeyGenerator.ANDROID_KEY_STORE);
        Security.addProvider(new Provider(EncryptionKeyGenerator.ANDROID_KEY_STORE, 1.0, "no key generator") {{
            // The replacement uses the stub's Store, which reads the same static key map that now
            // lacks the alias.
            put("KeyStore." + EncryptionKeyGenerator.ANDROID_KEY_STORE, AndroidKeyStoreProvider.Store.class.getName());
        }});

        assertFalse(call("EncryptedKeyStore", "set", "{\"key\":\"token\",\"value\":\"other\"}").getBoolean("success"));
        // The failed set leaves the earlier stored string untouched.
        assertEquals(stored, prefs().getString("token", null));
    }

    @Test
    public void getWithoutKeyThrows() {
        EncryptedKeyStorePlugin plugin = (EncryptedKeyStorePlugin) bridge.getPlugin("EncryptedKeyStore").getInstance();
        // The call has no options and no message handler, and get without a key is expected to
        // throw rather than answer.
        PluginCall call = new PluginCall(null, "EncryptedKeyStore", "1", "get", new JSObject());
        assertThrows(RuntimeException.class, () -> plugin.get(call));
    }
}
