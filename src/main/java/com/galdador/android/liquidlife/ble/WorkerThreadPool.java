/*
 * Queues commands for a single WorkerThread behind one lazily created shared instance. service
 * adds each command to a FIFO queue under the manager thread's monitor and notifies the manager.
 * The manager waits while the queue is empty and otherwise sleeps 100 ms between checks. It hands
 * the head of the queue to the worker only when the worker is idle, so commands run one at a time
 * in arrival order.
 */
package com.galdador.android.liquidlife.ble;

import android.util.Log;

import com.galdador.android.liquidlife.ble.command.Command;

import java.util.LinkedList;
import java.util.Queue;

public class WorkerThreadPool {
    private final static String TAG = "WorkerThreadPool";
    /**
     * The time in milliseconds between checks while commands are waiting.
     */
    private static final int POLLING_THREAD_PERIOD = 100;
    private static WorkerThreadPool sInstance = null;
    /**
     * Loops forever. Its own Thread object serves as the lock that guards the queue.
     */
    private final Thread mThreadPoolManager = new Thread(new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    if (mWaitingQueue.size() == 0) {
                        synchronized (mThreadPoolManager) {
                            try {
                                Log.d(TAG, "WorkerThreadPool-wait");
                                // Checked again under the lock, so an add since the check above
                                // is not waited past.
                                if (mWaitingQueue.size() == 0) {
                                    mThreadPoolManager.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // A command that arrives at an empty queue skips this sleep, because a
                        // woken manager goes straight to the hand-off. Later commands wait in 100
                        // ms steps. For example, a second command queued behind a 250 ms command
                        // is handed over at about the third check.
                        Thread.sleep(POLLING_THREAD_PERIOD);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (mWaitingQueue.size() > 0) {
                    // If the worker is busy, the command stays at the head of the queue and is
                    // retried on the next pass.
                    if (mWorkThread.isIdle()) {
                        Log.d(TAG, "WorkerThreadPool-workerThreads.size():" + mWaitingQueue.size());
                        Command command;
                        synchronized (mThreadPoolManager) {
                            command = mWaitingQueue.poll();
                        }
                        mWorkThread.setCommand(command);
                    }
                }
            }
        }
    });
    private final Queue<Command> mWaitingQueue = new LinkedList<>();
    private final WorkerThread mWorkThread;

    /**
     * The first call creates the pool and starts both threads. Neither thread is stopped anywhere
     * in this class.
     */
    public static WorkerThreadPool getInstance() {
        if (null == sInstance) {
            sInstance = new WorkerThreadPool();
        }

        return sInstance;
    }

    private WorkerThreadPool() {
        mWorkThread = new WorkerThread();
        mWorkThread.start();
        mThreadPoolManager.start();
    }

    /**
     * The queue is only touched under the manager's lock, and each add notifies, since the manager
     * may have emptied the queue and gone to wait after the size was read here.
     */
    public synchronized void service(Command command) {
        Log.d(TAG, "WorkerThreadPool-service");
        // Both branches add and notify in the same way. The size check only decides whether
        // "notify" is logged.
        if (mWaitingQueue.size() == 0) {
            Log.d(TAG, "WorkerThreadPool-notify");
            synchronized (mThreadPoolManager) {
                mWaitingQueue.add(command);
                mThreadPoolManager.notify();
            }
        } else {
            synchronized (mThreadPoolManager) {
                mWaitingQueue.add(command);
                mThreadPoolManager.notify();
            }
        }
    }
}
