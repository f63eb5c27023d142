/*
 * Stand-in for AWS Mobile Analytics (a cloud service, not to be had here): it records the events
 * and sessions instead of sending them. Only the members that the app calls; see README.md,
 * "stubs/".
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsEvent {
    private final String mEventType;
    private final Map<String, String> mAttributes = new LinkedHashMap<>();
    private final Map<String, Double> mMetrics = new LinkedHashMap<>();

    AnalyticsEvent(String eventType) {
        mEventType = eventType;
    }

    public AnalyticsEvent withAttribute(String name, String value) {
        mAttributes.put(name, value);
        return this;
    }

    public AnalyticsEvent withMetric(String name, Double value) {
        mMetrics.put(name, value);
        return this;
    }

    public String getEventType() {
        return mEventType;
    }

    @Override
    public String toString() {
        return mEventType + " " + mAttributes + " " + mMetrics;
    }
}
