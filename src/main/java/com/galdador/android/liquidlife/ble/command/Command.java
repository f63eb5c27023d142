/*
 * Contract for the save commands: execute does the command's work and may throw RemoteException.
 */
package com.galdador.android.liquidlife.ble.command;

import android.os.RemoteException;

public interface Command {
    void execute() throws RemoteException;
}
