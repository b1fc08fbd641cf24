/*
 * Checks that starting MainActivity brings up the bridge with both plugins and registers the
 * activity on the default EventBus, and that stopping it unregisters it.
 */
package com.velmera.dyflexis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

public class MainActivityTest extends AppTestCase {
    @Test
    public void startBringsUpTheBridgeWithBothPlugins() {
        assertNotNull(bridge.getWebView());
        assertNotNull(bridge.getPlugin("DfsLocation"));
        assertNotNull(bridge.getPlugin("EncryptedKeyStore"));
        assertTrue(EventBus.getDefault().isRegistered(activity));

        controller.pause().stop();
        assertFalse(EventBus.getDefault().isRegistered(activity));
        // Started again so that the teardown's pause, stop and destroy begin from a started
        // activity.
        controller.start();
    }
}
