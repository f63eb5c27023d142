/*
 * Stand-in for React Native's bridge (not runnable on a JVM: its maps are native code).
 * Only the members that the app calls; see README.md, "stubs/".
 */
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putBoolean(String key, boolean value);

    void putDouble(String key, double value);

    void putInt(String key, int value);

    void putString(String key, String value);

    void putArray(String key, WritableArray value);
}
