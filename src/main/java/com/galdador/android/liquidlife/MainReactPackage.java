/*
 * Builds the native modules that MainApplication registers on its React context when it first
 * creates it; every module gets that same context, and list order is registration order.
 */
package com.galdador.android.liquidlife;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.galdador.android.liquidlife.analytics.AnalyticsManager;
import com.galdador.android.liquidlife.ble.BleManager;
import com.galdador.android.liquidlife.file.FileHelperManager;
import com.galdador.android.liquidlife.gomore.GomoreManager;
import com.galdador.android.liquidlife.healthdata.HealthDataManager;
import com.galdador.android.liquidlife.healthdata.HealthFitManager;
import com.galdador.android.liquidlife.location.LocationInfoManager;
import com.galdador.android.liquidlife.sync.SyncManager;
import com.galdador.android.liquidlife.tentica.NativeShareManager;
import com.galdador.android.message.MessageListenerModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's native modules, as the JS side reaches them by name.
 */
public class MainReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call constructs new module instances; MainApplication calls this only from
        // startReactContext, while its context is still null.
        List<NativeModule> modules = new ArrayList<>();
        // First, so that the receivers it registers relay what the other modules start.
        modules.add(new MessageListenerModule(reactContext));
        modules.add(new BleManager(reactContext));
        modules.add(new SyncManager(reactContext));
        modules.add(new GomoreManager(reactContext));
        modules.add(new HealthDataManager(reactContext));
        modules.add(new HealthFitManager(reactContext));
        modules.add(new LocationInfoManager(reactContext));
        modules.add(new NativeShareManager(reactContext));
        modules.add(new AnalyticsManager(reactContext));
        modules.add(new FileHelperManager(reactContext));
        // The caller registers this list as is, so a module left out of it can't be reached from
        // JS by its name.
        return modules;
    }
}
