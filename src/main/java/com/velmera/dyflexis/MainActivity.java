/*
 * Hosts the Capacitor bridge, registers the location and key-store plugins, and brokers
 * fine-location permission requests over the default EventBus. A LocationNeededEvent from the
 * location plugin makes it ask the system for the permission, and the system's answer is relayed
 * back as an InteractedWithLocationEvent. It is subscribed only between onStart and onStop, so
 * events posted outside that window reach no handler here.
 */
package com.velmera.dyflexis;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.BridgeActivity;
import com.velmera.dyflexis.plugins.location.DfsLocationPlugin;
import com.velmera.dyflexis.plugins.location.events.InteractedWithLocationEvent;
import com.velmera.dyflexis.plugins.location.events.LocationNeededEvent;
import com.velmera.dyflexis.plugins.secure.EncryptedKeyStorePlugin;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BridgeActivity {

    private final static int FINE_LOCATION_PERMISSION_CODE = 100;
    private final static int MANAGE_APP_ALL_FILES_ACCESS_PERMISSION_CODE = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerPlugin(DfsLocationPlugin.class);
        registerPlugin(EncryptedKeyStorePlugin.class);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Requests only when the permission is currently denied; if it is already held no dialog
     * appears, onRequestPermissionsResult never runs and no InteractedWithLocationEvent follows.
     */
    public void checkPermission(String permission, int requestCode) {
        if (checkSelfPermission(permission)
                == PackageManager.PERMISSION_DENIED) {

            // Requesting the permission
            ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the fine-location request code is handled, and the event is posted whether or not
        // the permission was granted; the listener reads the current state itself.
        switch (requestCode) {
            case FINE_LOCATION_PERMISSION_CODE:
                EventBus.getDefault().post(new InteractedWithLocationEvent());
                break;
        }
    }

    /**
     * MAIN thread mode delivers this on the UI thread even though the plugin call that posts it
     * may run on another thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationNeededEventHandler(LocationNeededEvent data) {
        checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, FINE_LOCATION_PERMISSION_CODE);
    }
}
