/*
 * Runs commands one at a time on its own thread. setCommand stores a command only when none is
 * pending and then wakes run. run executes the command while holding the thread's monitor, then
 * clears the slot, which makes the worker idle again. terminate clears the loop flag and passes in
 * a no-op command, so a waiting run wakes, runs the no-op, and leaves the loop.
 */
package com.galdador.android.liquidlife.ble;

import android.os.RemoteException;
import android.util.Log;

import com.galdador.android.liquidlife.ble.command.Command;

public class WorkerThread extends Thread {
    private static final String TAG = "BLE-WorkerThread";
    private Command mCommand;
    private boolean isContinue = true;

    public WorkerThread() {
        Log.d(TAG, "[" + this.getId() + "]New workerThread ");
    }

    /**
     * The worker counts as idle from the moment run clears the slot until a new command is set.
     */
    boolean isIdle() {
        return mCommand == null;
    }

    /**
     * A command set while another is pending is ignored, so callers check isIdle first.
     */
    void setCommand(Command command) {
        Log.d(TAG, "["+this.getId()+"]set command: " + command);
        synchronized (this) {
            if (isIdle()) {
                mCommand = command;
                notify();
            }
        }
    }

    Command getCommand() {
        return mCommand;
    }

    @Override
    public void run() {
        Log.d(TAG, "[" + this.getId() + "]WorkerThread run");
        // The flag is read once per pass, so a pass that has started always finishes its command.
        while (isContinue){
            synchronized (this) {
                try {
                    // The monitor is released while waiting so setCommand can enter. It is held
                    // again during execute(), so setCommand blocks until the command finishes. A
                    // command set before this wait is begun is run without waiting.
                    while (mCommand == null) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    // A RemoteException is printed and the loop goes on. The slot is still cleared
                    // below, so one failing command does not stall the worker.
                    mCommand.execute();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mCommand = null;
            }
        }
    }

    /**
     * The loop ends after the pass that follows this call.
     */
    void terminate() {
        Log.d(TAG, "[" + this.getId() + "]WorkerThread terminat");
        isContinue = false;
        setCommand(new Command() {
            @Override
            public void execute() {
                Log.d(TAG, "[" + WorkerThread.this.getId() + "]WorkerThread terminated");
            }
        });
    }
}
