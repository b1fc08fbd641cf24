/*
 * Drives the DfsLocation plugin through the bridge as the web page would, feeding GPS fixes into
 * Robolectric's LocationManager shadow and acting out the permission dialog on the activity. Each
 * test posts calls with call(), which returns whatever the bridge last evaluated, or null when
 * nothing has been evaluated yet. A call that answers later is read with answer() after the next
 * fix or permission result. The tests cover cached, stale and mock fixes, permission state, the
 * permission request and its listener event, and the two settings pages.
 */
package com.velmera.dyflexis.plugins.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.velmera.dyflexis.AppTestCase;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

public class DfsLocationPluginTest extends AppTestCase {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    private ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Stamps the fix with the current wall-clock and elapsed-realtime times so its age counts from
     * now; idle() then delivers it to any listener queued on the loopers.
     */
    private void gpsFix(double latitude, double longitude, boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setMock(mock);
        locationManager().simulateLocation(location);
        idle();
    }

    private JSObject call(String method, String options) throws JSONException {
        return call("DfsLocation", method, options);
    }

    /**
     * Fails the test if the answer reports success; otherwise returns the message of its error
     * object.
     */
    private static String errorOf(JSObject answer) throws JSONException {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSObject("error").getString("message");
    }

    @Test
    public void cachedFixAnswersItsCoordinates() throws JSONException {
        gpsFix(52.09, 5.12, false);
        // A maximumAge of 60000 ms covers the fix fed in just above, so the coordinates come from
        // that fix.
        JSObject coords = call("getCurrentPosition", "{\"maximumAge\":60000}").getJSObject("data").getJSObject("coords");
        assertEquals(52.09, coords.getDouble("latitude"), 1e-9);
        assertEquals(5.12, coords.getDouble("longitude"), 1e-9);
    }

    @Test
    public void tooOldFixWaitsForAFreshOneThenStopsUpdates() throws JSONException {
        gpsFix(1, 1, false);
        // Advancing the main looper's clock by 10 s makes the fix 10 s old, which is past the 5000
        // ms maximumAge asked for below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Null shows the plugin has not answered with the old fix; the clock does not advance
        // further, so the 3000 ms timeout does not run out before the fresh fix arrives.
        assertNull(call("getCurrentPosition", "{\"maximumAge\":5000,\"timeout\":3000}"));

        gpsFix(52.09, 5.12, false);
        assertEquals(52.09, answer().getJSObject("data").getJSObject("coords").getDouble("latitude"), 1e-9);
        // Once the fresh fix has answered the call, no GPS request is left registered.
        assertTrue(locationManager().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void mockFixIsRejected() throws JSONException {
        gpsFix(52.09, 5.12, true);
        assertEquals("Mock location detected", errorOf(call("getCurrentPosition", "{\"maximumAge\":60000}")));
    }

    @Test
    public void permissionStateFollowsTheGrants() throws JSONException {
        // Only coarse is granted, so "location", the fine permission, reads denied while
        // "coarseLocation" reads granted.
        shadowOf(activity.getApplication()).grantPermissions(COARSE);
        JSObject state = call("getCurrentLocationPermission", "{}").getJSObject("data");
        assertEquals("denied", state.getString("location"));
        assertEquals("granted", state.getString("coarseLocation"));
    }

    @Test
    public void permissionStateIsRejectedWithGpsOff() throws JSONException {
        // With the GPS provider off, the plugin rejects the call instead of reporting the
        // permission state.
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("Location service disabled", errorOf(call("getCurrentLocationPermission", "{}")));
    }

    /** Plays the system's permission dialog: the user's answer, then the result to the activity. */
    private JSObject answerPermissionDialog(boolean grant) throws JSONException {
        // The plugin must have asked for fine location first, with request code 100; the result
        // below is sent with that same code so it reaches the plugin.
        assertEquals(FINE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        if (grant) {
            // Granting in the shadow application is what later permission checks read; the grant
            // array passed to the activity alone would not change them.
            shadowOf(activity.getApplication()).grantPermissions(FINE, COARSE);
        }
        activity.onRequestPermissionsResult(100, new String[] { FINE },
                new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        idle();
        // The last evaluated answer is the newest message to the page, here the listener's event.
        return answer().getJSObject("data");
    }

    @Test
    public void permissionRequestNotifiesTheListenerWithTheAnswer() throws JSONException {
        call("addListener", "{\"eventName\":\"locationPermissionEvent\"}");
        call("requestPermissions", "{}");
        assertEquals("denied", answerPermissionDialog(false).getString("location"));

        // The second request comes after a denial and goes through the dialog again.
        call("requestPermissions", "{}");
        JSObject event = answerPermissionDialog(true);
        assertEquals("granted", event.getString("location"));
        assertEquals("granted", event.getString("coarseLocation"));
        // The last answer went to callback 1, the addListener call, since the counter starts at
        // zero in each test instance; so the granted state came as the listener event.
        assertEquals("1", answer().getString("callbackId"));
    }

    @Test
    public void permissionRequestAsksNothingWhenAlreadyGranted() throws JSONException {
        shadowOf(activity.getApplication()).grantPermissions(FINE);
        call("addListener", "{\"eventName\":\"locationPermissionEvent\"}");
        assertTrue(call("requestPermissions", "{}").getBoolean("success"));
        // Null shows that no dialog was requested at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void settingsPageOpens() throws JSONException {
        assertTrue(call("openSettingsPage", "{}").getBoolean("success"));
        // getNextStartedActivity returns the intent the plugin started.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void appSettingsPageOpensForThisApp() throws JSONException {
        assertTrue(call("openAppSettingsPage", "{}").getBoolean("success"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The package URI carries com.velmera.eijsync, which differs from the Java package of this
        // test.
        assertEquals("package:com.velmera.eijsync", intent.getDataString());
    }
}
