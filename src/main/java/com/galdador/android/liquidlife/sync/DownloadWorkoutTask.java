/*
 * Fetches and unpacks the archive of each workout returned by the local workout query, using a
 * fixed pool of five threads, and marks each unpacked workout in the database. The job thread
 * submits one runnable per workout, then waits on the task's monitor. It wakes when the done
 * counter, raised by each runnable whether it succeeded or not, reaches the workout count.
 * Afterwards the pool is shut down. If not all succeeded and tokenValidate() allows, the same job
 * is scheduled again in 5 to 10 minutes, and that run queries the workouts again.
 */
package com.galdador.android.liquidlife.sync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.galdador.android.liquidlife.ble.CustomizeType;
import com.galdador.android.liquidlife.db.BLEDBConstants;
import com.galdador.android.liquidlife.util.RequestHelper;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadWorkoutTask extends BasicJobTask {
    public static final int JOB_ID = 7;

    private static final int POOL_SIZE = 5;

    private ExecutorService mPool;
    /**
     * Set before any runnable is submitted. Actions before ExecutorService.execute happen-before
     * the task runs, so pool threads comparing mDoneCount with it see this value.
     */
    private int mWorkoutSize = 0;
    /**
     * These counters are written by pool threads, under this task's lock, and read by the job
     * thread.
     */
    private volatile int mSuccessCount = 0;
    /**
     * Raised by each runnable through checkIsWorkDone, whether the download succeeded, was
     * rejected by the path check or threw an Exception.
     */
    private volatile int mDoneCount = 0;

    public DownloadWorkoutTask(Context context, JobParameters params, Callback callback) {
        super(context, params, callback);
        mPool = Executors.newFixedThreadPool(POOL_SIZE);
    }

    @Override
    protected void handleJob() throws InterruptedIOException {
        Log.d(TAG, "START");
        ArrayList<CustomizeType.WorkoutStruct> workoutdata = BLEDBConstants.WorkoutData.getWorkoutList(mContext, null, null, null, new Integer[] {1}, 0);
        mWorkoutSize = workoutdata.size();
        mSuccessCount = 0;

        boolean started = false;
        // With no network or no workouts nothing is queued and no wait happens. With no workouts,
        // 0 successes equal size 0, so no retry is scheduled. With no network and three workouts,
        // 0 < 3 schedules a retry if tokenValidate() is true.
        if (RequestHelper.isNetworkAvailable(mContext) && mWorkoutSize != 0) {
            for (CustomizeType.WorkoutStruct workout : workoutdata) {
                mPool.execute(new DownloadRunnable(workout));
            }
            started = true;
        }

        if (started) {
            synchronized (this) {
                try {
                    Log.d(TAG, "wait for download thread pool to completed!");
                    // downloads may already be done before this thread starts waiting
                    while (mDoneCount < mWorkoutSize) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    Log.d(TAG, "Thread wait err: ", e);
                    // shutdownNow interrupts running downloads and drops queued ones. The
                    // interruption is rethrown as InterruptedIOException, the type handleJob
                    // declares.
                    mPool.shutdownNow();
                    throw new InterruptedIOException("shutdown due to cancel DownloadWorkoutTask!!");
                }
            }
        }
        // Every download is done here, so the pool's threads can end.
        mPool.shutdown();

        Log.d(TAG, "Download for " + mWorkoutSize + " workout data, success: " + mSuccessCount);
        if (mSuccessCount < mWorkoutSize && tokenValidate()) {
            Log.d(TAG, "re-schedule after 5~10 min");
            JobScheduler jobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(mContext, SyncJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(300000)
                    .setOverrideDeadline(600000)
                    .setPersisted(true)
                    .build());
        }

        Log.d(TAG, "END");
    }

    /**
     * Runs the file download with no minimum delay and a 1000 ms deadline. It carries no extras
     * because handleJob reads its work from the database.
     */
    public static JobInfo getJobConfig(Context context) {
        return new JobInfo.Builder(JOB_ID, new ComponentName(context, SyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(0)
                .setOverrideDeadline(1000)
                .setPersisted(true)
                .build();
    }

    /**
     * Canonical paths resolve ".." and symlinks. The added separator keeps a sibling such as
     * files/Activity2 from counting as inside files/Activity, and it makes the base folder itself
     * count as outside.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    private void checkIsWorkDone() {
        synchronized (this) {
            mDoneCount++;
            // The check is for equality, so notify fires once, on the last completion, and wakes
            // the job thread waiting in handleJob.
            if (mDoneCount == mWorkoutSize) {
                Log.d(TAG, "download thread pool completed!");
                notify();
            }
        }
    }

    private class DownloadRunnable implements Runnable {
        private CustomizeType.WorkoutStruct mWorkout;

        public DownloadRunnable(CustomizeType.WorkoutStruct workout) {
            this.mWorkout = workout;
        }

        @Override
        public void run() {
            try {
                // Example: type "Run", start 100 and end 200 give <filesDir>/Activity/run/100_200.
                // A type containing "../" can resolve outside Activity and is then skipped.
                String destFolder = mContext.getFilesDir() + "/Activity/" +
                        mWorkout.getType().toLowerCase(Locale.US) + "/" +
                        mWorkout.getStartTime() + "_" + mWorkout.getEndTime();

                if (!isInsideFolder(new File(mContext.getFilesDir(), "Activity"), new File(destFolder))) {
                    Log.e(TAG, "invalid workout folder for type: " + mWorkout.getType());
                } else {
                    boolean success = RequestHelper.unzipFile(TAG, mWorkout.getFileUrl(), destFolder);
                    Log.d(TAG, "Download " + mWorkout.getFileUrl() + ", success: " + success);
                    // Only a successful unzip marks the workout in the database and counts as a
                    // success; a failed workout is left for the retry run.
                    if (success) {
                        BLEDBConstants.WorkoutData.updateStatus(mContext, mWorkout, null, 1);
                        synchronized (DownloadWorkoutTask.this) {
                            mSuccessCount++;
                        }
                    }
                }

            } catch (Exception e) {
                // Any Exception, including an IOException from the path check, is logged. The
                // runnable then still reaches checkIsWorkDone, so the job thread's count is not
                // left short.
                Log.e(TAG, "unzip err: ", e);
            }

            checkIsWorkDone();
        }
    }

}
