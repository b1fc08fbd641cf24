/*
 * Checked exception signalling that the device location service is turned off.
 */
package com.velmera.dyflexis.plugins.location.exceptions;

public class LocationServiceDisabledException extends Exception {
    public LocationServiceDisabledException() {
        super("Location service disabled");
    }
}
