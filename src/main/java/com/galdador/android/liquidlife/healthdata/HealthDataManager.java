/*
 * A React Native module named "HealthManager" that lets JS bind to HealthDataService, save its
 * pending step samples and ask whether the device has a step counter. startService binds with
 * auto-create. When the connection arrives, onServiceConnected gets the service from its binder,
 * registers the step counter listener and sets mIsBound. stopService unbinds only while mIsBound
 * is set. saveHealthData and isSupportSensorStepCount both depend on the service reference that
 * onServiceConnected stores.
 */
package com.galdador.android.liquidlife.healthdata;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Map;

import javax.annotation.Nullable;

public class HealthDataManager extends ReactContextBaseJavaModule implements ServiceConnection {

    private final static String TAG = "HealthDataModule";

    private HealthDataService mHealthDataService;
    private ReactApplicationContext mContext;
    /**
     * Set only when a connection completes, not when bindService is called, so stopService does
     * nothing if it runs before the connection arrives.
     */
    private boolean mIsBound = false;

    public HealthDataManager(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext =  reactContext;
    }

    @Override
    public String getName() {
        return "HealthManager";
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        return super.getConstants();
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The cast holds because HealthDataService.onBind returns its ServiceBinder.
        HealthDataService.ServiceBinder binder = (HealthDataService.ServiceBinder) service;
        mHealthDataService = binder.getService();
        mHealthDataService.registerStepCountSensor();
        mIsBound = true;
        Log.d(TAG, "onServiceConnected");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // The service reference is set before mIsBound becomes true, so this guard also keeps the
        // call off a null reference.
        if (mIsBound) {
            mHealthDataService.unregisterStepCountSensor();
        }
        mIsBound = false;
        Log.d(TAG, "onServiceDisconnected");
    }

    @ReactMethod
    public void startService(){
        Intent healthDataIntent = new Intent(mContext, HealthDataService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, and its onCreate then starts
        // the 15-minute batching.
        mContext.bindService(healthDataIntent, this, Context.BIND_AUTO_CREATE);
    }

    @ReactMethod
    public void stopService(){
        try{
            if (mIsBound) {
                // onServiceDisconnected is not called for a normal unbind, so the sensor listener
                // stays registered here until the service's onDestroy unregisters it.
                mContext.unbindService(this);
                mIsBound = false;
            }
        }catch (IllegalArgumentException e) {
            // unbindService throws IllegalArgumentException for a connection it does not know, and
            // this is logged rather than passed to JS.
            Log.d(TAG, e.getMessage());
        }

    }

    @ReactMethod
    public void saveHealthData(){
        // Needs a completed connection. mHealthDataService is null until onServiceConnected runs,
        // so an earlier call saves nothing, and isSupportSensorStepCount answers false.
        if (mHealthDataService != null) {
            mHealthDataService.processExerciseData();
        }
    }

    // Synchronous, so that JS receives the returned value.
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isSupportSensorStepCount(){
        return mHealthDataService != null && mHealthDataService.isSupportSensorStepCount();
    }
}
