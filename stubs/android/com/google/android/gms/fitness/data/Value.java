/*
 * Stand-in for Google Fit (part of Google Play services, a sign-in service not to be had here):
 * the history is kept in memory. Only the members that the app calls; see README.md, "stubs/".
 */
package com.google.android.gms.fitness.data;

public final class Value {
    private float mValue;
    private String mActivity;

    public int asInt() {
        return (int) mValue;
    }

    public float asFloat() {
        return mValue;
    }

    public void setInt(int value) {
        mValue = value;
    }

    public void setFloat(float value) {
        mValue = value;
    }

    public void setActivity(String activity) {
        mActivity = activity;
    }

    @Override
    public String toString() {
        return mActivity != null ? mActivity : String.valueOf(mValue);
    }
}
