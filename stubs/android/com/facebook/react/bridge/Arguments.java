/*
 * Stand-in for React Native's bridge (not runnable on a JVM: its maps are native code).
 * Only the members that the app calls; see README.md, "stubs/".
 */
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}
