/*
 * Base for background sync jobs. run checks that a stored access token exists and is not marked
 * expired, calls the subclass's handleJob, and then notifies the callback so the scheduler can
 * finish the job. Subclasses build requests with getCommonHeaders, which throws
 * EmptyTokenException when the token is empty. They pass server replies to
 * checkIsTokenExpireByResponse, which marks the token expired and informs the JavaScript side.
 */
package com.galdador.android.liquidlife.sync;

import android.app.job.JobParameters;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.android.liquidlife.MainApplication;
import com.galdador.android.liquidlife.util.SharedPrefHelper;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class BasicJobTask implements Runnable {
    public interface Callback {
        void onTaskFinished(final JobParameters jobParameters);
    }

    protected final String TAG = getClass().getSimpleName();
    protected static final String CONTENT_TYPE = "application/json";

    protected Context mContext;

    private JobParameters mJobParams;
    /**
     * Null when the one-argument constructor is used, in which case onTaskFinished does nothing.
     */
    private Callback mCallback;

    protected boolean success;

    public BasicJobTask(Context context) {
        mContext = context;
    }

    public BasicJobTask(Context context, final JobParameters jobParameters, final Callback callback) {
        mContext = context;
        mJobParams = jobParameters;
        mCallback = callback;
    }

    protected abstract void handleJob() throws InterruptedIOException;

    protected void onTaskFinished() {
        if (mCallback != null) {
            mCallback.onTaskFinished(mJobParams);
        }
    }

    @Override
    public void run() {
        // onTaskFinished is reached whether the job ran, was skipped because of the token, or
        // ended in one of the two caught exceptions.
        if (tokenValidate()) {
            try {
                handleJob();
            } catch (InterruptedIOException e) {
                Log.e(TAG, "Job has InterruptedIOException", e);
            } catch (EmptyTokenException e) {
                Log.e(TAG, "Receive empty token when sending request to server", e);
            }
        } else {
            Log.w(TAG, "token is empty or expired, skip the job!!");
        }

        onTaskFinished();
    }

    protected boolean tokenValidate() {
        String token = SharedPrefHelper.getString(mContext, SharedPrefHelper.KEY_TOKEN, "");
        int isExpire = SharedPrefHelper.getInt(mContext, SharedPrefHelper.KEY_TOKEN_EXPIRE, 0);
        Log.i(TAG, "tokenValidate: " + isExpire);
        // A token counts as valid only when it is non-empty and the expire flag is 0; the flag
        // defaults to 0 when it was never stored.
        return !TextUtils.isEmpty(token) && isExpire == 0;
    }

    protected void checkIsTokenExpireByResponse(final JSONObject respObj) {
        int errorCode = respObj.optInt("errorCode", 0);
        // errorCode 901 is treated as token expiry. Because of the tokenValidate guard, only the
        // first such response sets the flag and emits the event, and later ones find the flag
        // already at 1.
        if (errorCode == 901) {
            Log.e(TAG, "token expire...");
            if (tokenValidate()) {
                SharedPrefHelper.saveInt(mContext, SharedPrefHelper.KEY_TOKEN_EXPIRE, 1);

                ReactContext reactContext = ((MainApplication)mContext.getApplicationContext()).getReactContext();
                // The event is emitted only while a React context with a live JS instance exists;
                // otherwise the stored flag is the only record.
                if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit(SyncManager.EVENT_TOKEN_EXPIRE, true);
                }
            }
        }
    }

    protected Map<String, String> getCommonHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("accept", CONTENT_TYPE);
        String token = SharedPrefHelper.getString(mContext, SharedPrefHelper.KEY_TOKEN, "");
        headers.put("liquid-life-access-token", token);

        // The map is filled before this check, but an empty token throws instead of returning it.
        // run catches the exception, which must be unchecked because this method declares none.
        if(TextUtils.isEmpty(token)) {
            throw new EmptyTokenException("TOKEN EMPTY in " + getClass().getSimpleName());
        }

        return headers;
    }
}
