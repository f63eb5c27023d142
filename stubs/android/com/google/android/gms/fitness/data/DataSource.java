/*
 * Stand-in for Google Fit (part of Google Play services, a sign-in service not to be had here):
 * the history is kept in memory. Only the members that the app calls; see README.md, "stubs/".
 */
package com.google.android.gms.fitness.data;

public final class DataSource {
    public static final int TYPE_RAW = 0;

    private final DataType mDataType;

    private DataSource(DataType dataType) {
        mDataType = dataType;
    }

    public DataType getDataType() {
        return mDataType;
    }

    public static final class Builder {
        private DataType mDataType;

        public Builder setAppPackageName(String packageName) {
            return this;
        }

        public Builder setDataType(DataType dataType) {
            mDataType = dataType;
            return this;
        }

        public Builder setStreamName(String streamName) {
            return this;
        }

        public Builder setType(int type) {
            return this;
        }

        public DataSource build() {
            return new DataSource(mDataType);
        }
    }
}
