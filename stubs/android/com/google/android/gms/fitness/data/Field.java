/*
 * Stand-in for Google Fit (part of Google Play services, a sign-in service not to be had here):
 * the history is kept in memory. Only the members that the app calls; see README.md, "stubs/".
 */
package com.google.android.gms.fitness.data;

public final class Field {
    public static final Field FIELD_STEPS = new Field("steps");
    public static final Field FIELD_BPM = new Field("bpm");
    public static final Field FIELD_ACTIVITY = new Field("activity");

    private final String mName;

    private Field(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
