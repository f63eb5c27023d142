/*
 * Runs this app's JobScheduler jobs on a fixed pool of five threads, choosing the task class by
 * job id. onStartJob submits the task and records its Future by id, and onStopJob cancels that
 * Future. Each task is given this service as its callback, and onTaskFinished drops the record and
 * tells JobScheduler the job is done. The pool exists from onCreate until onDestroy shuts it down.
 */
package com.galdador.android.liquidlife.sync;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class SyncJobService extends JobService implements BasicJobTask.Callback {
    private static final String TAG =  SyncJobService.class.getSimpleName();

    /**
     * Up to five tasks run at once; further ones wait in the pool's queue.
     */
    private static final int POOL_SIZE = 5;

    private ExecutorService mPool;
    /**
     * Futures of started tasks by job id, so onStopJob can cancel the right one.
     */
    private SparseArray<Future<?>> mMap;

    @Override
    public void onCreate() {
        super.onCreate();
        mPool = Executors.newFixedThreadPool(POOL_SIZE);
        mMap = new SparseArray<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPool.shutdown();
        Log.d(TAG, "onDestroy");
    }

    /**
     * Always returns true: the job stays active until jobFinished is called, either from
     * onTaskFinished or from the rejection path below.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        final int jobId = params.getJobId();
        Future<?> job = null;
        Log.d(TAG, "onStartJob: " + jobId);
        try {
            if (jobId == 1) {
                job = mPool.submit(new UploadRecordTask(getApplicationContext(), params, this));
            } else if (jobId == 2) {
                job = mPool.submit(new UploadCurrentTask(getApplicationContext(), params, this));
            } else if (jobId == 3) {
                job = mPool.submit(new DownloadRecordTask(getApplicationContext(), params, this));
            } else if (jobId == EditProfileTask.JOB_ID) {
                job = mPool.submit(new EditProfileTask(getApplicationContext(), params, this));
            } else if (jobId == 5) {
                job = mPool.submit(new UploadWorkoutTask(getApplicationContext(), params, this));
            } else if (jobId == 6) {
                job = mPool.submit(new DownloadWorkoutListTask(getApplicationContext(), params, this));
            } else if (jobId == 7) {
                job = mPool.submit(new DownloadWorkoutTask(getApplicationContext(), params, this));
            } else if (jobId == 8) {
                job = mPool.submit(new UpdatedFCMTokenTask(getApplicationContext(), params, this));
            } else if(jobId == 9) {
                job = mPool.submit(new UploadGoalTask(getApplicationContext(), params, this));
            } else if(jobId == 10) {
                job = mPool.submit(new UploadLogReportTask(getApplicationContext(), params, this));
            } else {
                // Every id not matched above, including unknown ones, runs
                // UploadDeviceSettingTask.
                job = mPool.submit(new UploadDeviceSettingTask(getApplicationContext(), params, this));
            }
            if (job != null) {
                mMap.append(jobId, job);
            }
        } catch (RejectedExecutionException e) {
            // A shut-down pool rejects new tasks; the job is then ended after one second with no
            // retry, posted to the looper of the calling thread.
            Log.w(TAG, "start job exception: ", e);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    jobFinished(params, false);
                }
            }, 1000L);
        }
        return true;
    }

    /**
     * cancel(true) interrupts the task's thread; returning false asks JobScheduler not to
     * reschedule the stopped job.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        int jobId = params.getJobId();
        Log.d(TAG, "onStopJob: " + jobId);
        Future<?> job = mMap.get(jobId);
        if (job != null) {
            job.cancel(true);
        }
        return false;
    }

    /**
     * Passing false to jobFinished asks for no retry from JobScheduler; any retry is left to the
     * task, as EditProfileTask does by scheduling a new job.
     */
    @Override
    public void onTaskFinished(JobParameters params) {
        int jobId = params.getJobId();
        mMap.remove(jobId);
        jobFinished(params, false);
    }

}
