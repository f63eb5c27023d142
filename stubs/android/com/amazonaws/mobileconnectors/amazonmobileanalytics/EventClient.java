/*
 * Stand-in for AWS Mobile Analytics (a cloud service, not to be had here): it records the events
 * and sessions instead of sending them. Only the members that the app calls; see README.md,
 * "stubs/".
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.List;

public class EventClient {
    private final List<AnalyticsEvent> mRecorded = new ArrayList<>();

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        mRecorded.add(event);
    }

    public synchronized void submitEvents() {
        mRecorded.clear();
    }

    /** The events recorded and not yet submitted. */
    public synchronized List<AnalyticsEvent> getRecordedEvents() {
        return new ArrayList<>(mRecorded);
    }
}
