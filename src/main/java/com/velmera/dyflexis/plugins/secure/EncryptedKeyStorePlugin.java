/*
 * Capacitor plugin whose set and get calls store string values under a caller-chosen key in the
 * app's private shared preferences, encrypted through EncryptionUtils with a key held in the
 * Android keystore. load must run before either call, because it opens the preferences object that
 * both methods share.
 */
package com.velmera.dyflexis.plugins.secure;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "EncryptedKeyStore")
public class EncryptedKeyStorePlugin extends Plugin {
    private SharedPreferences sharedPreferences;

    @Override
    public void load() {
        super.load();
        sharedPreferences = this.getContext().getSharedPreferences("dyflexisApp", Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void set(PluginCall call) {
        String key = call.getString("key");
        String unencryptedValue = call.getString("value");

        // A missing key or value throws an unchecked exception rather than rejecting the call.
        if(key == null || unencryptedValue == null) {
            throw new RuntimeException();
        }

        String encryptedValue = EncryptionUtils.encrypt(this.getContext(), unencryptedValue);
        if(encryptedValue == null) {
            call.reject("Encryption failed");
            return;
        }
        // apply writes asynchronously, so resolve does not wait for the disk write to finish.
        sharedPreferences.edit().putString(key, encryptedValue).apply();

        call.resolve();
    }

    @PluginMethod
    public void get(PluginCall call) {
        String key = call.getString("key");
        if(key == null) {
            throw new RuntimeException();
        }

        String encryptedValue = sharedPreferences.getString(key, null);
        String unencryptedValue = EncryptionUtils.decrypt(this.getContext(), encryptedValue);
        // A key that was never stored arrives here as null, and so does a failed decryption; both
        // come back to the caller as an empty string.
        if(unencryptedValue==null){
            unencryptedValue="";
        }

        JSObject result = new JSObject();
        result.put("value", unencryptedValue);

        call.resolve(result);
    }
}
