/*
 * Stand-in for Google Fit (part of Google Play services, a sign-in service not to be had here):
 * the history is kept in memory. Only the members that the app calls; see README.md, "stubs/".
 */
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public final class DataSet {
    private final DataType mDataType;
    private final List<DataPoint> mDataPoints = new ArrayList<>();

    private DataSet(DataType dataType) {
        mDataType = dataType;
    }

    public static DataSet create(DataSource dataSource) {
        return new DataSet(dataSource.getDataType());
    }

    public static DataSet create(DataType dataType) {
        return new DataSet(dataType);
    }

    public DataType getDataType() {
        return mDataType;
    }

    public DataPoint createDataPoint() {
        return new DataPoint(mDataType);
    }

    public void add(DataPoint dataPoint) {
        mDataPoints.add(dataPoint);
    }

    public List<DataPoint> getDataPoints() {
        return mDataPoints;
    }
}
