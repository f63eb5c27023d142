/*
 * Runs one scripted session end to end instead of asserting: two stub servers are started and
 * their URLs put into system properties, the app is started, and module methods are then called by
 * JS name while callbacks, promises and events are printed. Each call goes through call(), which
 * waits on the bridge via AndroidHost.finish, and runFor pauses give background work time between
 * steps. It ends by stopping the sync jobs before the servers.
 */
package com.galdador.android.liquidlife;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.Band;
import stubs.CloudServer;
import stubs.GomoreServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android starts MainApplication and MainActivity from the manifest, then the JS UI's
 * part is played: a few module methods are called by their JS names and what comes back is
 * printed. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        CloudServer cloud = new CloudServer();
        GomoreServer gomore = new GomoreServer();
        // Set before the activity is built, so the app's start already sees the stub server URLs.
        System.setProperty("liquidlife.server", cloud.url());
        System.setProperty("gomore.server", gomore.url());
        System.out.println("== Cloud replacement at " + cloud.url() + ", Gomore replacement at " + gomore.url());
        System.out.println("== Android starts " + AndroidHost.app().getClass().getName());
        // A phone with Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AndroidHost.run();
        System.out.println("== " + activity.getClass().getSimpleName() + " is up");
        ReactContext react = ((MainApplication) AndroidHost.app()).getReactContext();
        // Prints every event sent toward JS from here on; events sent during the start itself are
        // not printed.
        react.addJSEventListener((name, data) -> System.out.println("   event " + name + " " + data));
        System.out.println("== Modules by JS name: " + react.getNativeModules().keySet());

        call(react, "BleManager", "isBTEnable", callback("isBTEnable"));
        call(react, "BleManager", "getConnectState", callback("getConnectState"));
        call(react, "BleManager", "is24Hour", callback("is24Hour"));
        Band band = new Band(AndroidHost.app());
        call(react, "BleManager", "startScan", 1, callback("startScan"));
        AndroidHost.runFor(1500);
        call(react, "BleManager", "pairDevice", Band.ADDRESS, 19900501, 1, 170, 65, 0, 8000, 2000, 60, 5000,
                1, "Asia/Taipei", "Taipei", 1, 1, callback("pairDevice"));
        // Time for pairing to run on its own threads; no result is awaited here.
        AndroidHost.runFor(6000);
        // A live record of type 0 whose payload is 4321 as four bytes from Band.le.
        band.sendLive(0, Band.le(4321, 4));
        AndroidHost.runFor(500);
        // The goal goes over as text, with an error callback before the success one.
        call(react, "MessageListenerModule", "setStepsGoal", "8000", callback("error"), callback("setStepsGoal"));
        call(react, "MessageListenerModule", "isEnableNotification", promise("isEnableNotification"));
        call(react, "LocationInfoManager", "isLocationEnabled", callback("isLocationEnabled"));
        call(react, "SyncManager", "isTokenExpire", callback("isTokenExpire"));
        call(react, "GomoreManager", "getGpsCorrectionNative", callback("getGpsCorrectionNative"));
        call(react, "AnalyticsManager", "sendTag", "steps", 7, "news-1", 1.5);
        AndroidHost.runFor(500);

        // The JS side's login gets a token from the cloud, then hands it over.
        String token = cloud.issueToken(42);
        WritableNativeMap profile = Js.profile();
        // loginNative gets user 42 together with the token the cloud issued for that same id.
        call(react, "SyncManager", "loginNative", 42, token, profile);
        call(react, "SyncManager", "updateProfile", profile, true);
        // A timestamp one minute ago in seconds: at 1,700,000,060,000 ms this is 1,700,000,060 -
        // 60 = 1,700,000,000.
        call(react, "BleManager", "saveHealthData", (int) (System.currentTimeMillis() / 1000) - 60, 1, 1234);
        call(react, "SyncManager", "startScheduleJob");
        // startScheduleJob only schedules; runJobs hands the pending jobs to their JobService and
        // runFor gives their work two seconds.
        AndroidHost.runJobs();
        AndroidHost.runFor(2000);
        System.out.println("== The cloud holds profile " + cloud.user(42).profile + " and records " + cloud.user(42).records.values());
        // Stopped and awaited before the servers go down, so no sync job outlives this run.
        AndroidHost.stopJobs();
        cloud.stop();
        gomore.stop();
        System.out.println("== Done");
    }

    private static void call(ReactContext react, String module, String method, Object... args) throws Exception {
        // Printing the args uses the toString overrides below, so callbacks and promises show as
        // plain words.
        System.out.println("-> " + module + "." + method + Arrays.toString(args));
        // finish rethrows what the module threw, so a failing call ends the run.
        AndroidHost.finish(react.invoke(module, method, args));
    }

    private static Callback callback(String name) {
        return new Callback() {
            @Override
            public void invoke(Object... args) {
                System.out.println("   callback " + name + " " + Arrays.toString(args));
            }

            @Override
            public String toString() {
                return "callback";
            }
        };
    }

    private static Promise promise(String name) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println("   resolve " + name + " " + value);
            }

            @Override
            public void reject(Throwable throwable) {
                System.out.println("   reject " + name + " " + throwable);
            }

            @Override
            public String toString() {
                return "promise";
            }
        };
    }
}
