/*
 * Stand-in for React Native's bridge (not runnable on a JVM: its maps are native code).
 * Only the members that the app calls; see README.md, "stubs/".
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

/** An array of plain Java values. */
public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
    @Override
    public int getInt(int index) {
        return ((Number) get(index)).intValue();
    }

    @Override
    public String getString(int index) {
        return (String) get(index);
    }

    @Override
    public void pushInt(int value) {
        add(value);
    }

    @Override
    public void pushString(String value) {
        add(value);
    }

    @Override
    public void pushMap(WritableMap value) {
        add(value);
    }
}
