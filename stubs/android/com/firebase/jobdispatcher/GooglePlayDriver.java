/*
 * Stand-in for Firebase JobDispatcher (runs jobs through Google Play services, not to be had
 * here): a scheduled job starts its JobService, which runs it. Only the members that the app
 * calls; see README.md, "stubs/".
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver implements Driver {
    private final Context mContext;

    public GooglePlayDriver(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public int schedule(Job job) {
        Intent intent = new Intent(mContext, job.getService());
        intent.putExtra(JobService.EXTRA_TAG, job.getTag());
        mContext.startService(intent);
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }
}
