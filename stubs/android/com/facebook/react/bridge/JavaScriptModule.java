/*
 * Stand-in for React Native's bridge (not runnable on a JVM: its maps are native code).
 * Only the members that the app calls; see README.md, "stubs/".
 */
package com.facebook.react.bridge;

/** An event emitter of the JS side: what is emitted goes to the context's JS listener. */
public interface JavaScriptModule {
    void emit(String eventName, Object data);
}
