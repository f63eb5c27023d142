package com.galdador.android.liquidlife;

import android.content.BroadcastReceiver;

/**
 * A receiver that names the actions it listens for, so that MyService can register it.
 */
public abstract class MyBroadcastReceiver extends BroadcastReceiver {
    public MyBroadcastReceiver() {
        super();
    }

    public abstract String[] actions();
}
