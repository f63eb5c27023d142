/*
 * Stand-in for Google Fit (part of Google Play services, a sign-in service not to be had here):
 * the history is kept in memory. Only the members that the app calls; see README.md, "stubs/".
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
    /** Source types whose points are summed, per bucket, into the matching aggregate type. */
    public final List<DataType[]> aggregates;
    public final List<DataType> reads;
    public final long bucketMillis;
    public final long startMillis;
    public final long endMillis;

    private DataReadRequest(Builder builder) {
        aggregates = builder.mAggregates;
        reads = builder.mReads;
        bucketMillis = builder.mBucketMillis;
        startMillis = builder.mStartMillis;
        endMillis = builder.mEndMillis;
    }

    public static final class Builder {
        private final List<DataType[]> mAggregates = new ArrayList<>();
        private final List<DataType> mReads = new ArrayList<>();
        private long mBucketMillis;
        private long mStartMillis;
        private long mEndMillis;

        public Builder aggregate(DataType input, DataType output) {
            mAggregates.add(new DataType[]{input, output});
            return this;
        }

        public Builder aggregate(DataSource input, DataType output) {
            return aggregate(input.getDataType(), output);
        }

        public Builder read(DataType dataType) {
            mReads.add(dataType);
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            mBucketMillis = unit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            mStartMillis = unit.toMillis(start);
            mEndMillis = unit.toMillis(end);
            return this;
        }

        public DataReadRequest build() {
            return new DataReadRequest(this);
        }
    }
}
