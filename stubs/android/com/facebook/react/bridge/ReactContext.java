/*
 * Stand-in for React Native's bridge (not runnable on a JVM: its maps are native code).
 * Only the members that the app calls; see README.md, "stubs/".
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Holds the native modules and hands every emitted event to the JS listener (the start prints
 * them). invoke() calls a module's @ReactMethod by its JS names, as the bridge does.
 */
public class ReactContext extends ContextWrapper {
    public interface JSEventListener {
        void onEvent(String eventName, Object data);
    }

    private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
    private final List<LifecycleEventListener> mLifecycleListeners = new CopyOnWriteArrayList<>();
    private final List<ActivityEventListener> mActivityListeners = new CopyOnWriteArrayList<>();
    private final List<JSEventListener> mJSListeners = new CopyOnWriteArrayList<>();
    private final ExecutorService mNativeModulesThread = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "mqt_native_modules"));
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void registerNativeModules(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            mModules.put(module.getName(), module);
        }
    }

    public Map<String, NativeModule> getNativeModules() {
        return mModules;
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : mModules.values()) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    /**
     * The bridge's call of a module method by its JS names. As in React Native, it runs on the
     * native modules thread, not on the main thread.
     */
    public Future<Object> invoke(String moduleName, String methodName, Object... args) {
        NativeModule module = mModules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + moduleName);
        }
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterCount() == args.length) {
                return mNativeModulesThread.submit(() -> method.invoke(module, args));
            }
        }
        throw new IllegalArgumentException("No method " + moduleName + "." + methodName);
    }

    /**
     * In this stub the value is always true; in React Native it reports whether a live Catalyst
     * instance exists.
     */
    public boolean hasActiveCatalystInstance() {
        return true;
    }

    public void addJSEventListener(JSEventListener listener) {
        mJSListeners.add(listener);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // In this stub the proxy only hands emit calls to the registered JS listeners and returns
        // null for every other method, with nothing sent to a JS runtime.
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> {
                    if (method.getName().equals("emit")) {
                        for (JSEventListener listener : mJSListeners) {
                            listener.onEvent((String) args[0], args[1]);
                        }
                    }
                    return null;
                }));
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleListeners.add(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityListeners.add(listener);
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        for (LifecycleEventListener listener : mLifecycleListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : mLifecycleListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : mLifecycleListeners) {
            listener.onHostDestroy();
        }
        mCurrentActivity = null;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : new ArrayList<>(mActivityListeners)) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
        // With no current activity this stub returns false, whereas React Native asserts that an
        // activity is present.
        if (mCurrentActivity == null) {
            return false;
        }
        mCurrentActivity.startActivityForResult(intent, code, bundle);
        return true;
    }
}
