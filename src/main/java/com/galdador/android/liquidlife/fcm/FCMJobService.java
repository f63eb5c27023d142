package com.galdador.android.liquidlife.fcm;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * The long-running work that FCMMessagingService schedules for a push message. There is none yet,
 * so a job ends as soon as it starts.
 */
public class FCMJobService extends JobService {
    private static final String TAG = "FCMJobService";

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(TAG, "Performing long running task in scheduled job: " + jobParameters.getTag());
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
