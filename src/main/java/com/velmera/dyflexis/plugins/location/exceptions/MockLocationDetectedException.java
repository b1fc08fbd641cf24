/*
 * Checked exception raised when a mocked location is detected.
 */
package com.velmera.dyflexis.plugins.location.exceptions;

public class MockLocationDetectedException extends Exception {
    public MockLocationDetectedException(){
        super("Mock location detected");
    }
}
