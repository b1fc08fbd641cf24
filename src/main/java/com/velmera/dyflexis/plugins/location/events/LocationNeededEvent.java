/*
 * Data-free signal asking the activity to request fine-location permission.
 */
package com.velmera.dyflexis.plugins.location.events;

public class LocationNeededEvent {
    public LocationNeededEvent() {}
}
