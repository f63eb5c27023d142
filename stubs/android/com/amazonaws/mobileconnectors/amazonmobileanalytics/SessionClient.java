/*
 * Stand-in for AWS Mobile Analytics (a cloud service, not to be had here): it records the events
 * and sessions instead of sending them. Only the members that the app calls; see README.md,
 * "stubs/".
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class SessionClient {
    public synchronized void resumeSession() {
    }

    public synchronized void pauseSession() {
    }
}
