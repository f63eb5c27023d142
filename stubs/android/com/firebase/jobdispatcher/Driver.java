/*
 * Stand-in for Firebase JobDispatcher (runs jobs through Google Play services, not to be had
 * here): a scheduled job starts its JobService, which runs it. Only the members that the app
 * calls; see README.md, "stubs/".
 */
package com.firebase.jobdispatcher;

public interface Driver {
    int schedule(Job job);
}
