/*
 * Stand-in for Google Fit (part of Google Play services, a sign-in service not to be had here):
 * the history is kept in memory. Only the members that the app calls; see README.md, "stubs/".
 */
package com.google.android.gms.fitness.data;

import java.util.List;

public final class Bucket {
    private final List<DataSet> mDataSets;

    public Bucket(List<DataSet> dataSets) {
        mDataSets = dataSets;
    }

    public List<DataSet> getDataSets() {
        return mDataSets;
    }
}
