/*
 * Adds three things to the Capacitor geolocation base: a GPS-on check, shortcuts to the system
 * location and app-details settings screens, and checks of the fine and coarse location
 * permissions. All of them go through the context given at construction.
 */
package com.velmera.dyflexis.plugins.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import com.capacitorjs.plugins.geolocation.Geolocation;

/**
 * Location helper that extends the Capacitor geolocation implementation
 * with GPS, settings and permission checks.
 */
public class DfsLocation extends Geolocation {
    private final Context context;

    public DfsLocation(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Reports only the GPS provider; any exception from the lookup, including a missing location
     * service, leaves the result false.
     */
    public Boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        return gps_enabled;
    }

    public void openSettingsPage() {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public void openAppSettingsPage() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI tells the details screen which app to show, here this one.
        Uri uri = Uri.parse("package:" + context.getPackageName());
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Each check reads the current grant state without prompting; granted maps to true, anything
     * else to false.
     */
    public boolean checkFineLocation() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkCoarseLocation() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }
}
