/*
 * Stand-in for Google Fit (part of Google Play services, a sign-in service not to be had here):
 * the history is kept in memory. Only the members that the app calls; see README.md, "stubs/".
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;

import java.util.concurrent.TimeUnit;

public final class DataUpdateRequest {
    public final DataSet dataSet;
    public final long startMillis;
    public final long endMillis;

    private DataUpdateRequest(Builder builder) {
        dataSet = builder.mDataSet;
        startMillis = builder.mStartMillis;
        endMillis = builder.mEndMillis;
    }

    public static final class Builder {
        private DataSet mDataSet;
        private long mStartMillis;
        private long mEndMillis;

        public Builder setDataSet(DataSet dataSet) {
            mDataSet = dataSet;
            return this;
        }

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            mStartMillis = unit.toMillis(start);
            mEndMillis = unit.toMillis(end);
            return this;
        }

        public DataUpdateRequest build() {
            return new DataUpdateRequest(this);
        }
    }
}
