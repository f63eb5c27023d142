package com.galdador.android.liquidlife;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.galdador.android.liquidlife.util.HealthCurrentManager;

/**
 * The application. It holds the React context that the modules and receivers send their events
 * through, and whether MainActivity is in the foreground.
 */
public class MainApplication extends Application {
    private static boolean activityVisible = false;

    private ReactContext mReactContext = null;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * Creates the React context with every module of the app's package, once.
     */
    public ReactContext startReactContext() {
        if (mReactContext == null) {
            ReactApplicationContext reactContext = new ReactApplicationContext(this);
            mReactContext = reactContext;
            reactContext.registerNativeModules(new MainReactPackage().createNativeModules(reactContext));
        }
        return mReactContext;
    }

    public void setReactContext(ReactApplicationContext reactContext) {
        mReactContext = reactContext;
    }

    public ReactContext getReactContext() {
        return mReactContext;
    }

    public HealthCurrentManager getHealthCurrentManager() {
        return HealthCurrentManager.getInstance(this);
    }
}
