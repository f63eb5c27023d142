/*
 * A React Native module named "HealthFitManager" that starts, binds and stops HealthFitService and
 * handles the service's callbacks. startService starts the service and binds once. On connection,
 * the module registers itself as the callback and asks the service to connect. A connection
 * failure either stops the service (the silent sign-in case) or launches a resolution in the
 * current activity. The result of that resolution comes back through onActivityResult and either
 * reconnects or stops. clearData sets a flag that the service can read through disableFit(), and
 * onDisableFitFinished clears it.
 */
package com.galdador.android.liquidlife.healthdata;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.galdador.android.liquidlife.MyService;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.common.ConnectionResult;

public class HealthFitManager extends ReactContextBaseJavaModule
        implements HealthFitService.Callback, ActivityEventListener {

    public static final String EVENT_HEALTH_FIT = "onHealthFitFailed";

    private static final String TAG = HealthFitManager.class.getSimpleName();
    /**
     * Matched in onActivityResult to pick out the result of the resolution started in
     * onFitConnectionFailed.
     */
    private static final int REQ_FIT_CONNECTION = 2000;

    private HealthFitService mService;
    /**
     * Becomes true only in onServiceConnected, not when bindService is called.
     */
    private boolean mBound = false;

    /**
     * A pending clear request set by clearData while unbound. It is returned by disableFit() and
     * reset in onDisableFitFinished.
     */
    private boolean disableFit = false;
    /**
     * The value last passed to startService, starting as true. When it is true and the failure is
     * SIGN_IN_REQUIRED, the service is stopped without asking the user.
     */
    private boolean silent = true;
    /**
     * One-shot: set by startServiceWithNotify and cleared after the next connection failure,
     * whether or not an activity was present.
     */
    private boolean notify = false;

    public HealthFitManager(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return "HealthFitManager";
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "onServiceConnected");
            HealthFitService.LocalBinder myBinder = (HealthFitService.LocalBinder) iBinder;
            mService = myBinder.getService();
            mBound = true;
            // Setting the callback first means any callback the service makes while connecting
            // already reaches this module.
            mService.setCallback(HealthFitManager.this);
            mService.connect();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected");
            // mService keeps its old reference here, and only mBound is reset.
            mBound = false;
        }
    };


    @ReactMethod
    public void startService(boolean silent) {
        Log.d(TAG, "startService mBound: " + mBound);
        this.silent = silent;
        ReactApplicationContext context = getReactApplicationContext();
        Intent i = new Intent(context, HealthFitService.class);
        // Starting the service as well as binding it keeps it running after an unbind until it is
        // stopped.
        MyService.startService(context, i);

        // The start intent is sent on every call, but binding happens only while unbound.
        if (mBound == false) {
            context.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @ReactMethod
    public void startServiceWithNotify(boolean silent) {
        Log.d(TAG, "startServiceWithNotify");
        notify = true;
        startService(silent);
    }

    @ReactMethod
    public void stopService(){
        // The public stop clears data, while the internal failure paths pass false.
        stopService(true);
    }

    @ReactMethod
    public void updateUserStepCount(int stepCount){
    }

    @ReactMethod
    public void updateUserHeartRate(int heartRate){
    }

    @ReactMethod
    public void updateUserWeight(int weight){
    }

    @ReactMethod
    public void saveUserProfile(String gender, double heightCM, double weightKG) {
    }

    private void stopService(boolean clearData) {
        Log.d(TAG, "stopService mBound: " + mBound + ", clearData: " + clearData);
        ReactApplicationContext context = getReactApplicationContext();
        if (mBound) {
            context.unbindService(mConnection);
            mBound = false;
        }

        Intent i = new Intent(context, HealthFitService.class);
        // Stopping is requested with an intent that carries EXTRA_STOP and EXTRA_CLEAR, sent
        // through the same start call.
        i.putExtra(HealthFitService.EXTRA_STOP, true);
        i.putExtra(HealthFitService.EXTRA_CLEAR, clearData);
        MyService.startService(context, i);
    }

    @ReactMethod
    public void clearData() {
        Log.d(TAG, "clearData");
        if (mBound) {
            mService.disableFit();
        } else {
            // When unbound, the flag is left for the service to read through disableFit() after
            // the new binding connects.
            disableFit = true;
            ReactApplicationContext context = getReactApplicationContext();
            Intent i = new Intent(context, HealthFitService.class);
            context.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onFitConnectionFailed(ConnectionResult result) {
        Activity activity = getCurrentActivity();
        Log.d(TAG, "onFitConnectionFailed " + activity + ", silent: " + silent + ", notify: " + notify);
        if (activity != null) {
            try {
                // SIGN_IN_REQUIRED with silent set stops the service and keeps its data. Any other
                // error code, or silent being false, starts the resolution UI instead.
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED && silent) {
                    Log.d(TAG, "onFitConnectionFailed in SIGN_IN_REQUIRED and silent, stopSelf");
                    stopService(false);
                } else {
                    Log.d(TAG, "onFitConnectionFailed startResolutionForResult");
                    result.startResolutionForResult(activity, REQ_FIT_CONNECTION);
                }
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "startResolutionForResult error", e);
            }

            // The JS failure event is sent only when an activity exists and notify is set.
            if (notify) {
                ReactApplicationContext context = getReactApplicationContext();
                if (context != null && context.hasActiveCatalystInstance()) {
                    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit(EVENT_HEALTH_FIT, null);
                }
            }
        }

        if (notify) {
            notify = false;
        }
    }

    @Override
    public boolean disableFit() {
        return disableFit;
    }

    @Override
    public void onDisableFitFinished() {
        // The flag is cleared before stopping, so a later bind does not disable Fit again.
        disableFit = false;
        stopService();
    }

    @Override
    public void unbindSelf() {
        try {
            ReactApplicationContext context = getReactApplicationContext();
            // Any failure of unbindService is caught, and mBound is reset only if the unbind
            // succeeds.
            context.unbindService(mConnection);
            mBound = false;
        } catch (Exception e) {
            Log.e(TAG, "unbindSelf error");
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult result: " + resultCode + ", mBound: " + mBound);

        // A result that arrives while unbound is ignored. RESULT_OK reconnects, and any other
        // result stops the service without clearing data.
        if (requestCode == REQ_FIT_CONNECTION && mBound) {
            Log.d(TAG, "REQ_FIT_CONNECTION result: " + resultCode);

            if (resultCode == Activity.RESULT_OK) {
                mService.connect();
            } else {
                stopService(false);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
