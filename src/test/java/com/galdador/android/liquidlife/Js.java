package com.galdador.android.liquidlife;

import android.bluetooth.BluetoothAdapter;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.Band;

import static org.robolectric.Shadows.shadowOf;

/** The JS side as the tests play it: calls modules by name and keeps the events it is sent. */
public final class Js {
    public final ReactContext react;
    public final List<Object[]> events = new java.util.concurrent.CopyOnWriteArrayList<>();

    private Js(ReactContext react) {
        this.react = react;
        react.addJSEventListener((name, data) -> events.add(new Object[]{name, data}));
    }

    /** Starts the app as Android does, on a phone with Bluetooth on. */
    public static Js start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        AndroidHost.run();
        return new Js(((MainApplication) AndroidHost.app()).getReactContext());
    }

    /** The profile the JS side hands over at login. */
    public static WritableNativeMap profile() {
        WritableNativeMap profile = new WritableNativeMap();
        profile.putString("userName", "Ann");
        profile.putString("birthday", "1990/05/01");
        profile.putString("gender", "F");
        profile.putInt("character", 1);
        profile.putString("unit", "M");
        profile.putDouble("height", 165);
        profile.putDouble("weight", 58.5);
        profile.putString("countryCode", "US");
        return profile;
    }

    /** Pairs the band stand-in as the JS side does, and waits for the pairing to succeed. */
    public Band pairBand() throws Exception {
        Band band = new Band(AndroidHost.app());
        call("BleManager", "pairDevice", Band.ADDRESS, 19900501, 1, 170, 65, 0, 8000, 2000, 60, 5000,
                1, "Asia/Taipei", "Taipei", 1, 1, new Result());
        AndroidHost.await("paired", 20000, () -> events("onPairedDevice").stream()
                .anyMatch(e -> e.get("pairdevice_state").equals(0)));
        AndroidHost.runFor(1000);
        return band;
    }

    public void call(String module, String method, Object... args) throws Exception {
        AndroidHost.finish(react.invoke(module, method, args));
    }

    public int count(String name) {
        int count = 0;
        for (Object[] event : events) {
            if (event[0].equals(name)) {
                count++;
            }
        }
        return count;
    }

    /** The data of the events of that name, oldest first. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> events(String name) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object[] event : events) {
            if (event[0].equals(name)) {
                found.add((Map<String, Object>) event[1]);
            }
        }
        return found;
    }

    /** A callback or promise that keeps what it is given. */
    public static final class Result implements Callback, Promise {
        public Object[] args;
        public Object value;
        public Throwable error;

        @Override
        public void invoke(Object... args) {
            this.args = args;
            this.value = args.length > 0 ? args[0] : null;
        }

        @Override
        public void resolve(Object value) {
            this.value = value;
        }

        @Override
        public void reject(Throwable throwable) {
            this.error = throwable;
        }
    }
}
