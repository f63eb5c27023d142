/*
 * Stand-in for Firebase JobDispatcher (runs jobs through Google Play services, not to be had
 * here): a scheduled job starts its JobService, which runs it. Only the members that the app
 * calls; see README.md, "stubs/".
 */
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    public static final int SCHEDULE_RESULT_SUCCESS = 0;

    private final Driver mDriver;

    public FirebaseJobDispatcher(Driver driver) {
        mDriver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public int schedule(Job job) {
        return mDriver.schedule(job);
    }
}
