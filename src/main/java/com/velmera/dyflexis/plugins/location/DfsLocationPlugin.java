/*
 * Exposes location to JavaScript as the DfsLocation Capacitor plugin: permission state, a GPS-on
 * check, current position with mock-location rejection, and links to settings. Positions come from
 * a cached location when one fits the requested maximumAge, otherwise from a fresh fix, and
 * resolve as coords with latitude and longitude only. Permission requests bypass Capacitor: a
 * LocationNeededEvent goes to the activity over EventBus, and the activity's
 * InteractedWithLocationEvent comes back to trigger a locationPermissionEvent notification. Every
 * method uses the DfsLocation created in load, so it relies on load running first.
 */
package com.velmera.dyflexis.plugins.location;

import android.Manifest;
import android.location.Location;

import com.capacitorjs.plugins.geolocation.LocationResultCallback;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.velmera.dyflexis.plugins.location.events.InteractedWithLocationEvent;
import com.velmera.dyflexis.plugins.location.events.LocationNeededEvent;
import com.velmera.dyflexis.plugins.location.exceptions.LocationServiceDisabledException;
import com.velmera.dyflexis.plugins.location.exceptions.MockLocationDetectedException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@CapacitorPlugin(
        name = "DfsLocation",
        permissions = {
                @Permission(
                        strings = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION },
                        alias = DfsLocationPlugin.LOCATION
                ),
                @Permission(
                        strings = {Manifest.permission.ACCESS_COARSE_LOCATION},
                        alias = DfsLocationPlugin.COARSE_LOCATION
                )
        }
)
public class DfsLocationPlugin extends Plugin {
    static final String COARSE_LOCATION = "coarseLocation";
    static final String LOCATION = "location";
    static final Boolean HIGH_ACCURACY = true;

    private DfsLocation implementation;

    // Registration spans handleOnStart to handleOnStop, so the activity's reply is only turned
    // into a notification while the host is started.
    @Override
    public void handleOnStart() {
        EventBus.getDefault().register(this);
    }

    @Override
    public void handleOnStop() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void load() {
        implementation = new DfsLocation(getContext());
    }

    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        getPosition(call);
    }

    @PluginMethod
    public void getCurrentLocationPermission(PluginCall call) {
        // With GPS off the call is rejected before any permission is read, so no permission state
        // is returned while the service is disabled.
        if (!implementation.isLocationEnabled()) {
            call.reject(new LocationServiceDisabledException().getMessage());
            return;
        }

        call.resolve(getCurrentLocationPermissionInternal());
    }

    // Example: fine denied and coarse granted gives {location: denied, coarseLocation: granted};
    // the location key reflects the fine permission alone.
    private JSObject getCurrentLocationPermissionInternal() {
        boolean hasFine = implementation.checkFineLocation();
        boolean hasCoarse = implementation.checkCoarseLocation();

        JSObject ret = new JSObject();
        ret.put(LOCATION, hasFine ? "granted" : "denied");
        ret.put(COARSE_LOCATION, hasCoarse ? "granted" : "denied");
        return ret;
    }

    @PluginMethod
    public void openSettingsPage(PluginCall call) {
        implementation.openSettingsPage();
        call.resolve();
    }

    @PluginMethod
    public void openAppSettingsPage(PluginCall call) {
        implementation.openAppSettingsPage();
        call.resolve();
    }

    @PermissionCallback
    private void completeCurrentPosition(PluginCall call) {
        // The timeout falls back to 10000 when the call omits it, and this path always asks for a
        // fresh fix rather than a cached one.
        int timeout = call.getInt("timeout", 10000);
        implementation.sendLocation(HIGH_ACCURACY, timeout, true, new LocationResultCallback() {

            @Override
            public void success(Location result) {
                preprocessAndroidLocation(call, result);
            }

            @Override
            public void error(String message) {
                call.reject(message);
            }
        });
    }

    private void getPosition(PluginCall call) {
        int timeout = call.getInt("timeout", 10000);
        // maximumAge defaults to 0; a non-null result from getLastLocation is used directly and no
        // new fix is requested.
        int maximumAge = call.getInt("maximumAge", 0);
        Location lastLocation = implementation.getLastLocation(maximumAge);

        if (lastLocation != null) {
            preprocessAndroidLocation(call, lastLocation);
        }
        else {
            implementation.sendLocation(HIGH_ACCURACY, timeout, true, new LocationResultCallback() {

                @Override
                public void success(Location result) {
                    preprocessAndroidLocation(call, result);
                }

                @Override
                public void error(String message) {
                    call.reject(message);
                }
            });
        }
    }

    private void preprocessAndroidLocation(PluginCall call, Location location) {
        // Mock-provider locations are rejected with the MockLocationDetectedException message
        // instead of resolving.
        if (!location.isFromMockProvider()) {
            call.resolve(getJSObjectForLocation(location));
        }
        else {
            call.reject(new MockLocationDetectedException().getMessage());
        }
    }

    // Only latitude and longitude are returned, e.g. {coords: {latitude: 52.1, longitude: 5.3}};
    // accuracy, altitude and time are dropped.
    private JSObject getJSObjectForLocation(Location location) {
        JSObject ret = new JSObject();
        JSObject coords = new JSObject();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        ret.put("coords", coords);
        return ret;
    }

    // Replaces the Capacitor permission flow. The call resolves once the request is made; the
    // outcome reaches JavaScript as a locationPermissionEvent notification.
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // Resolving right after posting means the promise carries no result; if MainActivity is
        // not registered at that moment the event reaches no subscriber and no notification
        // follows.
        EventBus.getDefault().post(new LocationNeededEvent());
        call.resolve();
    }

    // Default posting thread mode runs this on the thread that posted, which is the activity's
    // permission-result callback.
    @Subscribe
    public void onInteractedWithLocationEventHandler(InteractedWithLocationEvent data) {
        // send current permission information as the permission popup has been shown
        notifyListeners("locationPermissionEvent", getCurrentLocationPermissionInternal());
    }
}
