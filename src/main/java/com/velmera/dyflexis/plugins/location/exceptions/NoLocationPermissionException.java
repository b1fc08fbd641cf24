/*
 * Checked exception for lacking permission to read the location.
 */
package com.velmera.dyflexis.plugins.location.exceptions;

public class NoLocationPermissionException extends Exception {
    public NoLocationPermissionException() {
        super("No permission to retrieve location");
    }
}
