/*
 * Data-free signal posted after a fine-location permission request answers.
 */
package com.velmera.dyflexis.plugins.location.events;

public class InteractedWithLocationEvent {
    public InteractedWithLocationEvent() {}
}
