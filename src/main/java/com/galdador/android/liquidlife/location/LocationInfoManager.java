/*
 * React Native module that lets JavaScript check whether location is enabled and open the system
 * location settings screen; both calls use the React application context stored at construction.
 */
package com.galdador.android.liquidlife.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class LocationInfoManager extends ReactContextBaseJavaModule {
    private static final String TAG = "LocationInfoManager";
    private ReactApplicationContext mContext;

    public LocationInfoManager(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript finds the module by this name, so changing it changes how the JS side must
        // refer to it.
        return "LocationInfoManager";
    }

    @ReactMethod
    public void launchLocationSettings() {

        Log.d(TAG, "launchLocationSettings!");

        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        // Needed because the activity is started from an application context rather than from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        mContext.startActivity(intent);
    }

    @ReactMethod
    public void isLocationEnabled(Callback successCallback) {
        Log.d(TAG, "checkLocationSettings!");

        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        // Reports true if either the GPS or the network provider is enabled and false when both
        // are off, and sends the result through the callback rather than a return value.
        boolean enabled = false;
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.d(TAG, "LocationManager.GPS_PROVIDER");
            enabled = true;
        } else if(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Log.d(TAG, "LocationManager.NETWORK_PROVIDER");
            enabled = true;
        }

        successCallback.invoke(enabled);
    }
}
