package com.velmera.dyflexis;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import keystore.AndroidKeyStoreProvider;

/**
 * Launches the real MainActivity under Robolectric, as Android would, and plays the web page's
 * part: calls are posted to the bridge's "androidBridge" interface and answers are read from what
 * the bridge evaluates in the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected Bridge bridge;
    private int callbackId;

    @Before
    public void launch() {
        AndroidKeyStoreProvider.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
    }

    @After
    public void close() {
        // EventBus is static: a started activity left behind would keep receiving events.
        controller.pause().stop().destroy();
    }

    /** Posts a plugin call as the page does; returns the bridge's last answer. */
    protected JSObject call(String pluginId, String method, String options) throws JSONException {
        WebView webView = bridge.getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        idle();
        return answer();
    }

    /** The bridge's last answer to the page (null if none): window.Capacitor.fromNative's argument. */
    protected JSObject answer() throws JSONException {
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        return js == null ? null : new JSObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
    }

    /** Runs what the plugin thread and the main thread have queued. */
    protected static void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
