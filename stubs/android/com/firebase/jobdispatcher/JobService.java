/*
 * Stand-in for Firebase JobDispatcher (runs jobs through Google Play services, not to be had
 * here): a scheduled job starts its JobService, which runs it. Only the members that the app
 * calls; see README.md, "stubs/".
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        JobParameters params = new JobParameters() {
            @Override
            public String getTag() {
                return intent != null ? intent.getStringExtra(EXTRA_TAG) : null;
            }
        };
        if (!onStartJob(params)) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
