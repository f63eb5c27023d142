/*
 * Runs an Android service that keeps one GATT client link to a paired wearable, accepts commands
 * through the AIDL stub mBinder, and reports results as broadcasts and saved commands. Binder
 * calls build byte frames and pass them to writeCharacteristic or setCharacteristicNotification.
 * Those post to the GattThread handler, where addToTxQueue and processTxQueue issue one GATT
 * request at a time, and each read, write or descriptor callback starts the next. A connection
 * runs connect, onConnectionStateChange, discoverServices, onServicesDiscovered, an optional bond
 * wait, then initServiceSetting. onCharacteristicChangeCB parses incoming notifications.
 * mConnectionState, mBluetoothGatt and several wait/notify locks are shared across binder,
 * Bluetooth-callback and GattThread threads.
 */
package com.galdador.android.liquidlife.ble;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import com.galdador.android.liquidlife.MainApplication;
import com.galdador.android.liquidlife.MyBroadcastReceiver;
import com.galdador.android.liquidlife.MyService;
import com.galdador.android.liquidlife.ble.command.Command;
import com.galdador.android.liquidlife.ble.command.SaveHaloLogCommand;
import com.galdador.android.liquidlife.ble.command.SaveHealthBatchDataCommand;
import com.galdador.android.liquidlife.ble.command.SaveRawHRDataCommand;
import com.galdador.android.liquidlife.ble.command.SaveRawStepDataCommand;
import com.galdador.android.liquidlife.db.BLEDBConstants;
import com.galdador.android.liquidlife.db.SPDbTool;
import com.galdador.android.liquidlife.healthdata.HealthFitWriter;
import com.galdador.android.liquidlife.util.SharedPrefHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * Instance state is reached from binder threads, the Bluetooth callback thread and GattThread.
 * Synchronized methods lock the service instance. The connect, close and rediscovery runnables
 * create or close the GATT object while holding mGattObjectLock.
 */
public class BLEService extends Service {
    private static final String TAG = "BLEService";

    /**
     * Maps a notification ID to the content the watch may later ask for on the notification
     * control point. writeNotificationData fills it and removeNotificationData deletes from it,
     * and forgetDevice and clearDeviceInfo empty it. It is static, so it is shared by every
     * instance of the service in the process. syncDataWithWatch walks it to announce each stored
     * entry again.
     */
    private static final Map<Integer, CustomizeType.NotificationStruct> NOTIFICATION_SAMPLE_HASH = new ConcurrentHashMap<>();
    private final boolean isQueue = true;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothGatt mBluetoothGatt;
    /**
     * Holds the stored device address. isPaired reloads it from shared preferences on every call,
     * so a null here means no device is paired.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothManager mBluetoothManager;
    private BluetoothDevice mDevice;
    private Context mContext;
    /**
     * Guards the single automatic reconnect in onConnectionStateChange. Every deliberate
     * disconnect or close sets it to true before calling disconnect, so that the resulting
     * disconnect callback does not reconnect. The connectGatt runnable sets it to false just
     * before it opens a fresh client.
     */
    private boolean isAutoConnect = false;
    /**
     * Handler on the GattThread looper. Queued GATT requests, connects, disconnects and closes all
     * run here in the order they were posted. connect() calls removeCallbacksAndMessages(null) on
     * it, which drops all pending work.
     */
    private Handler mThreadHandler;
    private WorkerThreadPool mThreadPool;
    private int mTestHealthCount = 0;
    private int mRawStepCount = 0;
    private int mRawHRCount = 0;
    /**
     * Label passed by setRawDataInfo when raw step streaming is enabled. It travels with every
     * save command for that stream and is reset to "" when the stream is flushed with status 1.
     */
    private String mRawStepIndex;
    private String mRawHRIndex;
    private byte[] mHealthBatchData;
    /**
     * Collects log-report text from SYSTEM_NOTIFICATION chunks. getLogReport and startLogReport
     * empty it before requesting, and syncLogToServerTask empties it after saving.
     */
    private String mLogReport = "";
    private String mLogFileName = "";
    /**
     * Fair semaphore with one permit. forgetDevice and clearDeviceInfo hold it while they null
     * mDevice and the address, and mPairingReceiver holds it while it checks those same fields, so
     * the receiver never sees them half-cleared.
     */
    final Semaphore mSemaphore = new Semaphore(1, true);
    private HandlerThread mSemaphoreThread;
    /**
     * Buffers raw step samples until processRawStepData hands them to a save command. Access is
     * synchronized on the list itself.
     */
    private final ArrayList<CustomizeType.RawStepStruct> mRawStepDataList = new ArrayList<>();
    /**
     * Buffers raw heart-rate samples the same way; processRawHRData synchronizes on this list.
     */
    private final ArrayList<CustomizeType.RawHRStruct> mRawHRDataList = new ArrayList<>();
    private HandlerThread mSecondThread;
    private HealthFitWriter fitWriter;

    /**
     * Written from the GATT callback and from onStartCommand without a lock. Callers compare it
     * with < and >=, so the numeric order of the BleConstants state values matters. Most request
     * builders also require it to equal STATE_SERVICE_DISCOVERED exactly.
     */
    int mConnectionState = BleConstants.STATE_DISCONNECTED;
    private static final Object mTZLock = new Object();
    /**
     * forgetDevice and clearDeviceInfo wait up to 10 s on this lock after sending a reset or
     * setup-fail command. onCharacteristicWrite notifies it when that write is acknowledged.
     */
    private static final Object mResetLock = new Object();
    /**
     * onServiceDiscoveredCB waits up to 15 s on this lock after createBond. mBondingReceiver
     * notifies it when the device reaches BOND_BONDED.
     */
    private static final Object mBondingLock = new Object();
    /**
     * Serializes creating, disconnecting and closing mBluetoothGatt among the runnables posted to
     * mThreadHandler.
     */
    private static final Object mGattObjectLock = new Object();
    /**
     * getLogReport and startLogReport wait on this lock. It is notified when a log-report chunk
     * containing the 0xff terminator arrives.
     */
    private static final Object mLogReportLock = new Object();
    private int mTestNotificationCount = 0;

    /**
     * When true, the end-of-batch marker in HEALTH_BATCH_NOTIFICATION broadcasts
     * ACTION_BLE_HEALTHBATCHSERVICE_CHANGE with stopped=true. Both the DFU start event and the
     * binder set it.
     */
    private boolean mFotaEnabled = false;

    /**
     * Default time-zone ID captured by setTimeService. It is stored with the first time zone once
     * the watch acknowledges an add at index 0.
     */
    private String mTimeZone;
    private final String firstTzDisplayName = "Local";
    /**
     * Upper bound, in bytes, on the display name setTimeZoneInfo will send. Longer names make it
     * return without writing anything.
     */
    private final int timezoneDisplayNameLimit = 9;

    /**
     * processTxQueue handles only SubscribeCharacteristic and WriteCharacteristic. A
     * ReadCharacteristic item reaches the default branch, is reported as not started, and the next
     * item runs.
     */
    private enum TxQueueItemType {
        SubscribeCharacteristic,
        ReadCharacteristic,
        WriteCharacteristic
    }

    /**
     * One pending GATT request. enabled is read only for subscribe items and dataToWrite only for
     * write items.
     */
    private class TxQueueItem {
        BluetoothGattCharacteristic characteristic;
        byte[] dataToWrite;
        boolean enabled;
        public TxQueueItemType type;
    }

    /**
     * FIFO of requests waiting for the single outstanding GATT operation slot.
     * onServiceDiscoveredCB and forgetDevice clear it.
     */
    private Queue<TxQueueItem> txQueue = new ConcurrentLinkedQueue<TxQueueItem>();
    /**
     * True while a started request is still waiting for its GATT callback. New items then only
     * enqueue, and the callback drains the queue by calling processTxQueue. onServiceDiscoveredCB
     * resets it.
     */
    private boolean txQueueProcessing = false;

    /**
     * Does nothing unless the KEY_DEBUG preference equals 1. Otherwise it inserts one row into the
     * log table through the content resolver. Because it is static synchronized, every caller in
     * the process is serialized on the class.
     */
    public static synchronized void insertLog(Context context, String logType,
                                              int epochtime, String types, String raw, String desc) {
        boolean enableLog = ((SharedPrefHelper.getInt(context, SharedPrefHelper.KEY_DEBUG, 0) == 1));
        if (!enableLog) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("logType", logType);
        values.put("epochtime", epochtime);
        values.put("types", types);
        values.put("raw", raw);
        values.put("desc", desc);
        context.getContentResolver().insert(BLEDBConstants.LogTable.CONTENT_URI, values);
    }

    /**
     * Enqueues a notify or unsubscribe request. It runs after every item queued before it.
     */
    public void queueSetNotificationForCharacteristic (BluetoothGattCharacteristic ch, boolean enabled) {
        TxQueueItem txQueueItem = new TxQueueItem();
        txQueueItem.characteristic = ch;
        txQueueItem.enabled = enabled;
        txQueueItem.type = TxQueueItemType.SubscribeCharacteristic;
        addToTxQueue(txQueueItem);
    }

    public void queueWriteDataToCharacteristic (BluetoothGattCharacteristic ch, byte[] dataToWrite) {
        TxQueueItem txQueueItem = new TxQueueItem();
        txQueueItem.characteristic = ch;
        txQueueItem.dataToWrite = dataToWrite;
        txQueueItem.type = TxQueueItemType.WriteCharacteristic;
        addToTxQueue(txQueueItem);
    }

    public void queueRequestCharacteristicValue (BluetoothGattCharacteristic ch) {
        TxQueueItem txQueueItem = new TxQueueItem();
        txQueueItem.characteristic = ch;
        txQueueItem.type = TxQueueItemType.ReadCharacteristic;
        addToTxQueue(txQueueItem);
    }

    /**
     * Starts processing only when the queue is idle. Otherwise the item waits until a read, write
     * or descriptor callback calls processTxQueue. Android GATT allows one request in flight, so
     * issuing directly here would make later requests fail.
     */
    private void addToTxQueue(TxQueueItem txQueueItem) {
        txQueue.add(txQueueItem);

        Log.d(TAG, "addToTxQueue size:" + txQueue.size() + "/txQueueProcessing=" + txQueueProcessing);

        if( !txQueueProcessing ) {
            processTxQueue();
        }
    }

    /**
     * Removes the head item and issues it. It is called from addToTxQueue and from the three
     * completion callbacks. Example: with a write whose issue fails (returns false) ahead of a
     * subscribe, the write is dropped, the method calls itself, the subscribe starts, and
     * processing then waits for onDescriptorWrite.
     */
    private void processTxQueue() {
        Log.d(TAG, "processTxQueue in" + " txQueue.size()=" + txQueue.size());
        // An empty queue clears the busy flag, so the next addToTxQueue starts processing again.
        if( txQueue.size() <= 0 ) {
            txQueueProcessing = false;
            Log.d(TAG, "processTxQueue txQueueProcessing = false");
            return;
        }
        txQueueProcessing = true;

        // poll can return null if the queue was cleared by another thread between the size check
        // and this call.
        TxQueueItem txQueueItem = txQueue.poll();
        if( txQueueItem == null) {
            Log.d(TAG, "processTxQueue txQueueItem = null");
            return;
        }

        boolean started = false;
        switch( txQueueItem.type ) {
            case WriteCharacteristic:
                Log.d(TAG, "processTxQueue WriteCharacteristic in");
                started = writeCharacteristicIn(txQueueItem.characteristic, txQueueItem.dataToWrite);
                Log.d(TAG, "processTxQueue WriteCharacteristic out");
                break;
            case SubscribeCharacteristic:
                Log.d(TAG, "processTxQueue setCharacteristicNotificationIn in");
                started = setCharacteristicNotificationIn(txQueueItem.characteristic, txQueueItem.enabled);
                Log.d(TAG, "processTxQueue setCharacteristicNotificationIn out");
                break;
            default:
                break;
        }
        Log.d(TAG, "processTxQueue out");
        // No GATT callback follows a request that was not started, so the next item is taken now.
        if (!started) {
            processTxQueue();
        }
    }

    /**
     * Turns on local notification routing, then writes the Client Characteristic Configuration
     * descriptor. Only the descriptor write's result is returned, and that result decides whether
     * processTxQueue waits for onDescriptorWrite. It requires at least the service-discovered
     * state.
     */
    private boolean setCharacteristicNotificationIn(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.d(TAG, "[setCharacteristicNotification] BluetoothAdapter not initialized");
            return false;
        }

        try {
            // Before service discovery the characteristic objects may not exist, so the request is
            // reported as not started and the queue moves on.
            if (mConnectionState < BleConstants.STATE_SERVICE_DISCOVERED) {
                Log.d(TAG, "[setCharacteristicNotification] return");
                return false;
            }

            boolean notifyState = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            String log = "notify-enable:" + enabled + "  ,notifyState isSuccess:" + notifyState;

            // Client Characteristic Configuration descriptor
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BleUUID.CLIENT_CHARACTERISTIC_CONFIG));
            // If the characteristic has no such descriptor, setValue throws a
            // NullPointerException. The catch below turns that into false, so the queue advances.
            if (enabled) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            boolean status = mBluetoothGatt.writeDescriptor(descriptor);
            Log.d(TAG, "[setCharacteristicNotification]-isSuccess:" + status + ", " + log + "  "
                    + BleUUID.UUIDTable.get(characteristic.getUuid().toString()));
            return status;
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.w(TAG, "setCharacteristicNotification-NullPointerException");
        }
        return false;
    }

    /**
     * Puts value into the characteristic and issues the write. A null or empty payload, a missing
     * adapter or GATT object, or a state below service-discovered all return false without
     * writing.
     */
    private boolean writeCharacteristicIn(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.d(TAG, "writeCharacteristic BluetoothAdapter not initialized");
            return false;
        }

        if (value == null || value.length <= 0) {
            Log.d(TAG, "writeCharacteristic value is null or length is 0");
            return false;
        }

        try {
            // Below service-discovered this falls through to return false, so processTxQueue drops
            // the item rather than waiting for a callback that will never come.
            if (mConnectionState >= BleConstants.STATE_SERVICE_DISCOVERED) {
                characteristic.setValue(value);
                boolean status = mBluetoothGatt.writeCharacteristic(characteristic);
                Log.d(TAG, "[writeCharacteristic]-isSuccess:" + status + "  "
                        + BleUUID.UUIDTable.get(characteristic.getUuid().toString())
                        + ", value:" + BleUtils.byteToHex(characteristic.getValue()));
                return status;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.w(TAG, "writeCharacteristic-NullPointerException");
        }
        return false;
    }

    /**
     * Builds a filter for the pairing-stage action only.
     */
    private static IntentFilter makePairingIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleConstants.ACTION_PAIRING_STAGE);
        return intentFilter;
    }

    /**
     * Receives pairing-stage broadcasts. It holds the semaphore only while it checks that a device
     * is set, then acts outside it. pairingSuccess and pairingFail may take the semaphore again
     * through clearDeviceInfo, so they must not run while it is held.
     */
    private final BroadcastReceiver mPairingReceiver = new MyBroadcastReceiver() {

        @Override
        public String[] actions() {
            return new String[]{
                    BleConstants.ACTION_PAIRING_STAGE
            };
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction may return null for an intent with no action, which would throw here.
            if (intent.getAction().equals(BleConstants.ACTION_PAIRING_STAGE)) {
                // -1 is the default when the extra is missing; it matches neither branch below, so
                // nothing happens.
                int state = intent.getIntExtra(BleConstants.EXTRA_DATA_PAIREDDEVICE_STATE, -1);

                try {
                    Log.d(TAG, "mPairingReceiver: ACTION_PAIRING_STAGE In:" + state);
                    // Blocks while forgetDevice or clearDeviceInfo is clearing state, so the null
                    // check below sees the result of that clearing.
                    mSemaphore.acquire();
                    Log.d(TAG, "mPairingReceiver: ACTION_PAIRING_STAGE Sync:" + state);

                    // The return exits from inside try, so the finally block still releases the
                    // permit.
                    if (mBluetoothDeviceAddress == null
                            || mDevice == null) {
                        Log.d(TAG, "mPairingReceiver: ACTION_PAIRING_STAGE return:" + state);
                        return;
                    }
                    Log.d(TAG, "mPairingReceiver: ACTION_PAIRING_STAGE Out:" + state);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    mSemaphore.release();
                }

                Log.d(TAG, "mPairingReceiver: ACTION_PAIRING_STAGE:" + state);
                // 0 counts as success. Values 21 through 26 inclusive count as failure. Any other
                // stage value is only logged.
                if (state == 0) {
                    pairingSuccess();
                } else if (state >= 21 && state <= 26) {
                    pairingFail(state);
                }
            }
        }
    };

    /**
     * Builds a filter for system bond-state changes.
     */
    private static IntentFilter makeBondingIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Ignores bond changes for any device whose address differs from mDevice. BONDED wakes
     * onServiceDiscoveredCB. NONE during pair step 1 while disconnected triggers connect, which is
     * how pairDevice resumes after it removes an old bond.
     */
    private final BroadcastReceiver mBondingReceiver = new MyBroadcastReceiver() {

        @Override
        public String[] actions() {
            return new String[]{
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED
            };
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Integer.MIN_VALUE stands for a missing extra. Such an intent matches no bond state
            // and reaches the final else, which only logs.
            int pre_state = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Integer.MIN_VALUE);
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
            int pairState = SPDbTool.PairStepSP.getPairStepSP(mContext);
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            Log.d(TAG, "[Bond] ACTION_BOND_STATE_CHANGED-status:" + state + ", pre_state:" + pre_state +  ", pairState:" + pairState);
            if (device != null && mDevice != null && device.getAddress() != null && mDevice.getAddress() != null && device.getAddress().equals(mDevice.getAddress())) {
                if (state == BluetoothDevice.BOND_BONDED) {
                    Log.d(TAG, "[Bond] ACTION_BOND_STATE_CHANGED-BOND_BONDED");
                    // notify wakes only a thread that is already waiting. If the bond completes
                    // before onServiceDiscoveredCB reaches wait, that wait runs its full 15 s.
                    synchronized (mBondingLock) {
                        Log.d(TAG, "[Bond] mBondingLock - notify");
                        mBondingLock.notify();
                    }
                } else if (state == BluetoothDevice.BOND_NONE) {
                    Log.d(TAG, "[Bond] ACTION_BOND_STATE_CHANGED-BOND_NONE state:" + getConnectState());
                    // Pair step 1 is written by pairDevice. The reconnect fires only when no link
                    // is up, which avoids a second connectGatt.
                    if (pairState == 1 && getConnectState() == BleConstants.STATE_DISCONNECTED) {
                        connect();
                    }
                }  else if (state == BluetoothDevice.BOND_BONDING) {
                    Log.d(TAG, "[Bond] ACTION_BOND_STATE_CHANGED-BOND_BONDING");
                } else {
                    Log.d(TAG, "[Bond] ACTION_BOND_STATE_CHANGED:" + state + " [Bond] pairState:" + pairState);
                }
            }
        }
    };

    /**
     * AIDL stub whose methods delegate one-to-one and run on binder threads. close maps to
     * closeGattClient, and getAppDataInfo and setAppDataInfo map to the APP-spelled methods.
     * setReminderDescription passes its type and index arguments into parameters named index and
     * offset.
     */
    private final IBLEService.Stub mBinder = new IBLEService.Stub() {

        @Override
        public boolean pairDevice(String address) throws RemoteException {
            return BLEService.this.pairDevice(address);
        }

        @Override
        public void forgetDevice() throws RemoteException {
            BLEService.this.forgetDevice();
        }

        @Override
        public void connect() throws RemoteException {
            BLEService.this.connect();
        }

        @Override
        public void disconnect() throws RemoteException {
            BLEService.this.disconnect();
        }

        @Override
        public void close() throws RemoteException {
            BLEService.this.closeGattClient();
        }

        @Override
        public int getConnectState() throws RemoteException {
            return BLEService.this.getConnectState();
        }

        @Override
        public void chkConnectState (String address) throws RemoteException {
            BLEService.this.chkConnectState(address);
        }

        @Override
        public void test() throws RemoteException {
            BLEService.this.test();
        }

        @Override
        public void setServiceNotification (int type, boolean enable) throws RemoteException {
            BLEService.this.setServiceNotification(type, enable);
        }

        @Override
        public void setSystemCommand (int command) throws RemoteException {
            BLEService.this.setSystemCommand(command);
        }

        @Override
        public void getAllSystemInfo () throws RemoteException {
            BLEService.this.getAllSystemInfo();
        }

        @Override
        public void testSystemCommand () throws RemoteException {
            BLEService.this.testSystemCommand();
        }

        @Override
        public void setTimeService() throws RemoteException {
            BLEService.this.setTimeService();
        }

        @Override
        public void setMultilingualService() throws RemoteException {
            BLEService.this.setMultilingualService();
        }

        @Override
        public void getAppDataInfo (int appdataID) throws RemoteException {
            BLEService.this.getAPPDataInfo(appdataID);
        }

        @Override
        public void setAppDataInfo (int appdataID, int value) throws RemoteException {
            BLEService.this.setAPPDataInfo(appdataID, value);
        }

        @Override
        public void getAlarmInfo (int index) throws RemoteException {
            BLEService.this.getAlarmInfo(index);
        }

        @Override
        public void setAlarmInfo (int type, int index, int epochTime, int repeat, int enable) throws RemoteException {
            BLEService.this.setAlarmInfo(type, index, epochTime, repeat, enable);
        }

        @Override
        public void getTimeZoneInfo (int index) throws RemoteException {
            BLEService.this.getTimeZoneInfo(index);
        }

        @Override
        public void setTimeZoneInfo (int type, int index, int UTCtime, int DSToffset, String tzDisplayName) throws RemoteException {
            BLEService.this.setTimeZoneInfo(type, index, UTCtime, DSToffset, tzDisplayName);
        }

        @Override
        public void getReminderInfo (int index) throws RemoteException {
            BLEService.this.getReminderInfo(index);
        }

        @Override
        public void setReminderInfo (int type, int index, int reminderType, int startTime, int endTime, int repeatPeriod, int enable) throws RemoteException {
            BLEService.this.setReminderInfo(type, index, reminderType, startTime, endTime, repeatPeriod, enable);
        }

        @Override
        public void setReminderDescription (int type, int index, String label) throws RemoteException {
            BLEService.this.setReminderDescription(type, index, label);
        }

        @Override
        public void testAppDataService() throws RemoteException {
            BLEService.this.testAppDataService();
        }

        @Override
        public void setHealthDataInfo (int type, boolean enable) throws RemoteException {
            BLEService.this.setHealthDataInfo(type, enable);
        }

        @Override
        public void setRawDataInfo (int type, boolean enable, String index) throws RemoteException {
            BLEService.this.setRawDataInfo(type, enable, index);
        }

        @Override
        public void testHealthDataService() throws RemoteException {
            BLEService.this.testHealthDataService();
        }

        @Override
        public void writeNotificationData(int notificationID, String title, String subtitle, String message, String message_size, String date, String pos_action_label, String nega_action_label, int count, int category) throws RemoteException {
            BLEService.this.writeNotificationData(notificationID, title, subtitle, message, message_size, date, pos_action_label, nega_action_label, count, category);
        }

        @Override
        public void removeNotificationData(int notificationID) throws RemoteException {
            BLEService.this.removeNotificationData(notificationID);
        }

        @Override
        public void setNotificationSourceInfo(int eventID, int eventFlag, int categoryID, int categoryCount, int notificationID) throws RemoteException {
            BLEService.this.setNotificationSourceInfo(eventID, eventFlag, categoryID, categoryCount, notificationID);
        }

        @Override
        public String getLogReport() throws RemoteException {
            return BLEService.this.getLogReport();
        }

        @Override
        public void startLogReport(String filename) throws RemoteException {
            BLEService.this.startLogReport(filename);
        }

        @Override
        public void testNotificationService() throws RemoteException {
            BLEService.this.testNotificationService();
        }

        @Override
        public int getTestConnectState(int type) throws RemoteException {
            return BLEService.this.getTestConnectState(type);
        }

        @Override
        public void setFotaEnabledState(boolean enabled) throws RemoteException {
            BLEService.this.setFotaEnabledState(enabled);
        }

        @Override
        public int getBondState () throws RemoteException {
            return BLEService.this.getBondState();
        }
    };

    /**
     * Runs on a Bluetooth callback thread. Work that can block, such as bonding waits and
     * rediscovery, is posted to mThreadHandler so this thread returns quickly.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            String intentAction;
            String deviceAddr =
                    SPDbTool.BLEAddressSP.getBLEAddressSP(mContext);
            BluetoothDevice gattDevice = gatt.getDevice();
            int pairState = SPDbTool.PairStepSP.getPairStepSP(mContext);
            // Mapped code from getBondState (0 bonded, 1 bonding, 2 otherwise, 3 no device). Here
            // it is used only in the log.
            int bondState = getBondState();

            Log.d(TAG, "[--Client--] onConnectionStateChange status : " + status
                    + ", newState -> " + newState + " Pair State:" + pairState + ", bond:" + bondState
                    + ", Thread id:" + Thread.currentThread().getId()
                    + ", versionName:1.02.0384");

            // A CONNECTED report with a non-success status matches neither branch and leaves the
            // state unchanged.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                mConnectionState = BleConstants.STATE_CONNECTED;
                intentAction = BleConstants.ACTION_GATT_CONNECTED;

                broadcastUpdate(intentAction);
                // Starts service discovery on GattThread; requests stay blocked until
                // onServicesDiscovered moves the state on.
                onStateChange_Connect();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = BleConstants.STATE_DISCONNECTED;

                // A stored address chooses "disconnected"; its absence, as after forgetDevice,
                // chooses "unpaired".
                if(isPaired()) {
                    intentAction = BleConstants.ACTION_GATT_DISCONNECTED;
                    broadcastUpdate(intentAction);
                } else {
                    intentAction = BleConstants.ACTION_BLE_UNPAIRED;
                    broadcastUpdate(intentAction);
                }
                // Flushes any half-collected raw step or heart-rate buffers, so samples are saved
                // even when the link drops mid-stream.
                onStateChange_Disconnect();
                // If Gatt is not null then start Auto Reconnection Gatt client
                if (mBluetoothGatt != null) {
                    if (isAutoConnect == false) {
                        if (mBluetoothGatt != null && mBluetoothGatt.connect()) {
                            isAutoConnect = true;
                            Log.d(TAG, "=========== Set Auto Connect Enable ==========");
                        }
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            Log.w(TAG, "[--Client--] onServicesDiscovered received: " + status);
            // Counts as success only if the status is success and every UUID in
            // ALLSUPPORTBLESERVICELIST was found. A partial service list goes to the else branch.
            if (status == BluetoothGatt.GATT_SUCCESS && isAllServicesDiscovered()) {
                mConnectionState = BleConstants.STATE_SERVICE_DISCOVERED;
                // Posting moves the bonding wait, which can be up to 15 s, and the setup writes
                // off the callback thread.
                mThreadHandler.post (new Runnable() {
                    @Override
                    public void run() {
                        broadcastUpdate(BleConstants.ACTION_GATT_SERVICES_DISCOVERED);
                        onServiceDiscoveredCB();
                    }
                });
            } else {
                int pairState = SPDbTool.PairStepSP.getPairStepSP(mContext);

                Log.d(TAG, "[--Client--] onServicesDiscovered lack of some service, status:" + status + ", pairState:" + pairState);
                // Rebuilds the link when services are missing. It forces a GATT cache refresh,
                // waits 3 s, disconnects, waits 1 s, closes, drops the client and calls connect.
                // The lock is held for about 4 s, which blocks the other connect and close
                // runnables for that time.
                mThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "[--Client--] lack service re-connectGatt In");

                        synchronized (mGattObjectLock) {
                            Log.d(TAG, "[--Client--] lack service re-connectGatt Sync");
                            refreshDeviceCache(true);
                            waitTimeout(3000);
                            if (mBluetoothGatt != null) {
                                try {
                                    // Setting the flag before disconnect keeps the disconnect
                                    // callback from reconnecting the client that is about to be
                                    // closed.
                                    isAutoConnect = true;
                                    mBluetoothGatt.disconnect();
                                    Thread.sleep(1000);
                                    mBluetoothGatt.close();
                                } catch (Exception e) {
                                    Log.e(TAG, "[--Client--] lack service closeGatt Exception: ", e);
                                }
                                mBluetoothGatt = null;
                            }
                            connect();
                        }
                        Log.d(TAG, "[--Client--] lack service re-connectGatt Out");
                    }
                });
            }
        }

        // Broadcasts the value only on success. In every case it advances the queue, so a failed
        // read does not stall later requests.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "===========>[onCharacteristicRead]-OK-"
                        + BleUUID.UUIDTable.get(characteristic.getUuid().toString()));
                broadcastUpdate (BleConstants.ACTION_GATT_ONCHARACTERISTICREAD,
                        status,
                        characteristic.getUuid().toString(),
                        BleUtils.byteToString(characteristic.getValue()));
            } else {
                Log.d(TAG, "XXXXXXXXXXXXX>[onCharacteristicRead] Fail status:" + status);
            }
            processTxQueue();
        }

        // Broadcasts every successful write and then inspects specific control-point writes. The
        // queue is advanced in every case, including failure.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG,"===========>[onCharacteristicWrite]-OK-Qsize:" + txQueue.size() + "/"
                        + BleUUID.UUIDTable.get(characteristic.getUuid().toString()));

                broadcastUpdate (BleConstants.ACTION_GATT_ONCHARACTERISTICWRITE,
                        status,
                        characteristic.getUuid().toString(),
                        BleUtils.byteToString(characteristic.getValue()));

                // Check some command in onCharacteristicWrite
                if (characteristic.getValue() != null) {
                    if (characteristic.getUuid().toString().equals
                            (BleUUID.SYSTEM_CONTROL_POINT)) {
                        // Only the two command codes named below wake a thread waiting on
                        // mResetLock. Other system commands end here after the broadcast.
                        int action = BluetoothLeDataParsing.parseSystemCommand(characteristic.getValue());

                        // SYSTEM_COMMAND_TRIGGER_FACTORY_RESET & SYSTEM_COMMAND_SETUP_FAIL
                        if (action == 0x3006 || action == 0x3002) {
                            // The waiter is forgetDevice or clearDeviceInfo, which wait up to 10
                            // s. If this notify comes first, the waiter simply times out.
                            synchronized (mResetLock) {
                                Log.d(TAG, "mResetLock - notify");
                                mResetLock.notify();
                            }
                        }
                    } else if (characteristic.getUuid().toString().equals
                            (BleUUID.HEALTH_CONTROL_POINT)) {
                        // The frames are the two-byte [type, enable] form written by
                        // setRawDataInfo. Enable 1 for type 4 or 5 starts a fresh buffer. Enable 0
                        // flushes the remaining samples with status 1 and clears the label.
                        // Example: {4, 0} ends the step stream.
                        byte[] bytes = characteristic.getValue();
                        // A write value shorter than two bytes does not match any branch; the
                        // length test comes first, so index 1 is never read out of range.
                        if (bytes.length == 2 && bytes[0] == 4 && bytes[1] == 1) {
                            mRawStepCount = 0;
                            mRawStepDataList.clear();
                        } else if (bytes.length == 2 && bytes[0] == 5 && bytes[1] == 1) {
                            mRawHRCount = 0;
                            mRawHRDataList.clear();
                        } else if (bytes.length == 2 && bytes[0] == 4 && bytes[1] == 0) {
                            processRawStepData(null, 1, mRawStepIndex);
                            mRawStepIndex = "";
                            mRawStepCount = 0;
                        } else if (bytes.length == 2 && bytes[0] == 5 && bytes[1] == 0) {
                            processRawHRData(null, 1, mRawHRIndex);
                            mRawHRIndex = "";
                            mRawHRCount = 0;
                        }
                    }
                }
                else {
                    Log.d(TAG, "[onCharacteristicWrite]-null-"
                            + BleUUID.UUIDTable.get(characteristic.getUuid().toString()) + ", value: invalid");
                }
            } else {
                Log.d(TAG,"XXXXXXXXXXXXX>[onCharacteristicWrit]-Fail-Qsize:" + txQueue.size());
            }
            processTxQueue();
        }

        // Every notification goes to onCharacteristicChangeCB on this callback thread, so parsing
        // must stay quick.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChangeCB(characteristic);

        }
        // Completes subscribe items from the queue. On success it broadcasts the characteristic
        // UUID with the descriptor value. The queue advances either way.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate (BleConstants.ACTION_GATT_ONDESCRIPTOTWRITE,
                        status,
                        descriptor.getCharacteristic().getUuid().toString(),
                        BleUtils.byteToString(descriptor.getValue()));

                Log.d(TAG,"=============>[onDescriptorWrite]-OK-Qsize:" + txQueue.size() + "/"
                        + BleUUID.UUIDTable.get(descriptor.getCharacteristic().getUuid().toString()));
            } else {
                Log.d(TAG,"XXXXXXXXXXXXX>[onDescriptorWrite]-Fail-Qsize:" + txQueue.size());
            }
            processTxQueue();
        }

        // Only logs. Nothing in this class requests an MTU change, and setNotificationData splits
        // frames at 20 bytes.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.d(TAG,"onMtuChanged status:"+status+", mtu:"+mtu);
        }
    };

    /**
     * Posts the enqueue to GattThread, so writes are added to the queue in call order on one
     * thread. valueCopy is the same array reference, not a copy, so callers must not change the
     * array after calling.
     */
    private synchronized void writeCharacteristic(final BluetoothGattCharacteristic characteristic, byte[] value) {
        final byte[] valueCopy = value;
        mThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                queueWriteDataToCharacteristic(characteristic, valueCopy);
            }
        });
    }

    /**
     * Same as writeCharacteristic, but it queues a subscribe or unsubscribe item.
     */
    private synchronized void setCharacteristicNotification (final BluetoothGattCharacteristic characteristic, final boolean enabled) {
        mThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                queueSetNotificationForCharacteristic(characteristic, enabled);
            }
        });
    }

    /**
     * Returns true at once if the device is already bonded and false if no device is set. From
     * KitKat on it uses the public createBond; earlier releases go through reflection. true only
     * means bonding started; completion arrives through mBondingReceiver.
     */
    private boolean createBond() {
        boolean result = false;
        Log.d(TAG, "createBond Thread id:" + Thread.currentThread().getId());

        if (mDevice == null) {
            return false;
        }
        if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            return true;
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            result = mDevice.createBond();
            Log.d(TAG, "createBond:" + result);
        } else {
            result = createBondApi18(mDevice);
            Log.d(TAG, "createBondApi18:" + result);
        }

        return result;
    }


    /**
     * Create bond between the remote device and local for the devices with API
     * <= 18
     *
     * @return Command execution status
     */
    private boolean createBondApi18(BluetoothDevice btDevice) {
        try {
            Method createBond = btDevice.getClass().getMethod("createBond");
            if (createBond != null) {
                return (Boolean) createBond.invoke(btDevice);
            }
        } catch (Exception e) {
            Log.w(TAG, "An exception occurred while creating bond", e);
        }
        return false;
    }

    /**
     * Removes the bond through the hidden removeBond method found by reflection. It reports true
     * once the call returns without an exception, whatever that method returned. The actual change
     * arrives later as a BOND_NONE broadcast.
     */
    private boolean removeBond() {
        boolean result = false;

        Log.d(TAG, "removeBond Thread id:" + Thread.currentThread().getId());
        if (mDevice == null) {
            Log.d(TAG, "device is null");
            return false;
        }

        // Already unbonded counts as success, so pairDevice and forgetDevice can call this without
        // checking first.
        if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
            return true;
        }

        try {
            Method removeBond = mDevice.getClass().getMethod("removeBond");
            if (removeBond != null) {
                removeBond.invoke(mDevice);
            }
            result = true;
        } catch (Exception e) {
            Log.w(TAG, "An exception occurred while removing bond information", e);
        }

        return result;
    }

    /**
     * Refreshes the cached GATT database when forced or when the device is not bonded.
     */
    private void refreshDeviceCache(boolean force) {
        if (!force) {
            // Requires a live mBluetoothGatt; a null one would throw before the try block is
            // reached.
            if (mBluetoothGatt
                    .getDevice().getBondState() != BluetoothDevice.BOND_NONE) {
                return;
            }
        }
        try {
            Method refresh = mBluetoothGatt.getClass().getMethod("refresh");
            if (refresh != null) {
                boolean success = (Boolean) refresh.invoke(mBluetoothGatt);
                Log.d(TAG, "Refreshing result: " + success);
            }
        } catch (Exception e) {
            Log.d(TAG, "An exception occurred while refreshing device", e);
        }
    }

    /**
     * Sends each notification to a parser chosen by characteristic UUID. Each branch checks a
     * minimum length first and drops shorter frames. The hex StringBuilder built below is reused
     * as raw text for logs and for app-data ID 7.
     */
    private void onCharacteristicChangeCB( BluetoothGattCharacteristic characteristic) {

        byte[] data = characteristic.getValue();
        if (data == null || data.length <= 0) {
            Log.d(TAG, "[onCharacteristicChanged] data is null");
            return;
        }

        StringBuilder stringBuilder = BleUtils.byteToStringBuilder(data);
        Log.d(TAG, "[onCharacteristicChanged] data length:" + data.length
                + ", stringBuilder:" + stringBuilder + ", uuid:" + characteristic.getUuid().toString());

        // System frames are a two-byte command followed by an optional value. Frames with exactly
        // two bytes are events without a value and take the else branch.
        if (characteristic.getUuid().toString().equals(BleUUID.SYSTEM_NOTIFICATION)) {
            if (data.length < 2) {
                Log.d(TAG, "[onCharacteristicChanged] SYSTEM_SERVICE data too short:" + data.length);
                return;
            }
            byte[] srcCommand = new byte[2];
            srcCommand[0] = data[0];
            srcCommand[1] = data[1];

            int commandInt = BytesProcess.byteTouint16(srcCommand);
            Log.d(TAG, "[onCharacteristicChanged] SYSTEM_SERVICE commandInt:" + commandInt);

            String result ="";
            // By default the result is the value decoded as UTF-8 text; the string-info commands
            // keep this form. Numeric commands overwrite it with the value from byteToint8.
            if (data.length > 2) {
                byte[] srcValue = new byte[data.length - 2];
                System.arraycopy(data, 2, srcValue, 0, data.length - 2);
                result = new String(srcValue, StandardCharsets.UTF_8);

                int valueInt = BytesProcess.byteToint8(srcValue);

                switch (commandInt) {
                    case BleConstants.SYSTEM_EVENT_SPORTMODE_RUNNING:
                    case BleConstants.SYSTEM_EVENT_SPORTMODE_CYCLING:
                        result = String.valueOf(valueInt);
                        Log.d(TAG, "SYSTEM EVENT SPORTMODE " + (commandInt == BleConstants.SYSTEM_EVENT_SPORTMODE_RUNNING ? "RUNNING" : "CYCLING") + ":" + result);
                        // An eight-byte sport payload is read as a four-byte value and a four-byte
                        // timestamp, and the result becomes "value timestamp" separated by a
                        // space. Other lengths keep the byteToint8 form.
                        if (srcValue.length == 8) {
                            byte[] eValueBytes = new byte[4];
                            System.arraycopy(srcValue, 0, eValueBytes, 0, 4);
                            int eValue = BytesProcess.byteToint32(srcValue);
                            byte[] epochBytes = new byte[4];
                            System.arraycopy(srcValue, 4, epochBytes, 0, 4);
                            int timestampIDInt = BytesProcess.byteTouint32(epochBytes);
                            result = eValue + " " + timestampIDInt;
                            Log.d(TAG, "sport event value: " + eValue + ", timestampIDInt: " + timestampIDInt);
                        }
                        break;
                    case BleConstants.SYSTEM_EVENT_QUESTIONNAIRE:
                        result = String.valueOf(valueInt);
                        Log.d(TAG, "SYSTEM EVENT QUESTIONNAIRE:" + result);
                        break;
                    case BleConstants.SYSTEM_EVENT_BP_RESULT:
                        result = String.valueOf(valueInt);
                        Log.d(TAG, "SYSTEM EVENT BP RESULT:" + result);
                        break;
                    case BleConstants.SYSTEM_COMMAND_GET_BATTERY_LEVEL:
                        Log.d(TAG, "SYSTEM_SERVICE BATTERY_LEVEL:" + valueInt);
                        result = String.valueOf(valueInt);
                        break;
                    case BleConstants.SYSTEM_COMMAND_GET_BATTERY_STATUS:
                        Log.d(TAG, "SYSTEM_SERVICE BATTERY_STATUE:" + valueInt);
                        result = String.valueOf(valueInt);
                        break;
                    case BleConstants.SYSTEM_COMMAND_GET_MANUFACTURE:
                        Log.d(TAG, "SYSTEM_SERVICE MANUFACTURE:" + result);
                        break;
                    case BleConstants.SYSTEM_COMMAND_GET_MODELNUMBER:
                        Log.d(TAG, "SYSTEM_SERVICE MODELNUMBER:" + result);
                        break;
                    case BleConstants.SYSTEM_COMMAND_GET_SERIALNUMBER_HIGH:
                        Log.d(TAG, "SYSTEM_SERVICE SERIALNUMBER_HIGH:" + result);
                        break;
                    case BleConstants.SYSTEM_COMMAND_GET_SERIALNUMBER_LOW:
                        Log.d(TAG, "SYSTEM_SERVICE SERIALNUMBER_LOW:" + result);
                        break;
                    case BleConstants.SYSTEM_COMMAND_GET_HARDWARE:
                        Log.d(TAG, "SYSTEM_SERVICE HARDWARE:" + result);
                        break;
                    case BleConstants.SYSTEM_COMMAND_GET_FIREWARE:
                        Log.d(TAG, "SYSTEM_SERVICE FIREWARE:" + result);
                        break;
                    case BleConstants.SYSTEM_COMMAND_GET_SOFTWARE:
                        Log.d(TAG, "SYSTEM_SERVICE SOFTWARE:" + result);
                        break;
                    case BleConstants.SYSTEM_COMMAND_GET_BOOTLOADER:
                        Log.d(TAG, "SYSTEM_SERVICE BOOTLOADER:" + result);
                        break;
                    case BleConstants.SYSTEM_COMMAND_GET_LOGREPORT:
                        // The report arrives in chunks. Each chunk's text runs up to its first
                        // 0xff byte. The first 0xff anywhere in the frame marks the end: the full
                        // report is broadcast and saved, the 15-minute fallback is cancelled, and
                        // waiters are woken. Example: the payload "ab" followed by 0xff appends
                        // "ab" and finishes.
                        int logEnd = 0;
                        while (logEnd < srcValue.length && srcValue[logEnd] != (byte) 0xff) logEnd++;
                        result = new String(srcValue, 0, logEnd, StandardCharsets.UTF_8);
                        Log.d(TAG, "SYSTEM_SERVICE LOGREPORT:" + result);
                        mLogReport += result;

                        // The scan covers the whole frame, so the two command bytes are checked
                        // for the terminator as well.
                        for (int i = 0; i < data.length; i++) {
                            if (data[i] == (byte) 0xff) {
                                broadcastSystemService(commandInt, mLogReport);
                                synchronized (mLogReportLock) {
                                    if (mLogReport.length() >= 0) {
                                        Log.d(TAG, "mLogReportLock - notify mLogReport = " + mLogReport);
                                        mThreadHandler.removeCallbacks(syncLogToServerTask);
                                        Command command = new SaveHaloLogCommand(mContext, mLogReport, "leapware");
                                        mThreadPool.service(command);
                                    }
                                    Log.d(TAG, "mLogReportLock - notify");
                                    mLogReportLock.notify();
                                }
                                break;
                            }
                        }
                        break;
                    case 0xffff:
                        Log.d(TAG, "SYSTEM_SERVICE 0xffff !!!");
                        break;
                    default:
                        Log.d(TAG, "SYSTEM_SERVICE default !!!");
                        break;
                }

                // Log reports are broadcast only when complete, above. Every other command's value
                // is stored through DeviceInfo and broadcast once per frame.
                if (commandInt != BleConstants.SYSTEM_COMMAND_GET_LOGREPORT) {
                    BLEDBConstants.DeviceInfo.updateDeviceInfoFromCP (mContext, commandInt, result);
                    broadcastSystemService(commandInt, result);
                }
            } else {
                if (commandInt == BleConstants.SYSTEM_EVENT_FORGET_DEVICE) {
                    // clear all Info
                    Log.d(TAG, "SYSTEM_EVENT_FORGET_DEVICE");
                    // Passing false skips sending SETUP_FAIL to the watch. Only local pairing
                    // state, the bond and the GATT client are cleared. Because the method is
                    // synchronized, this callback thread waits if another synchronized service
                    // method is running.
                    clearDeviceInfo(false);
                } else if (commandInt == BleConstants.SYSTEM_COMMAND_START_TO_DFU) {
                    Log.d(TAG, "SYSTEM EVENT START TO DFU");
                    // 1. Enable FOTA state so the end of the batch data gets reported.
                    setFotaEnabledState(true);
                    // 2. Re-subscribe to health batch notifications.
                    setServiceNotification(3, false);
                    // Both calls are queued on GattThread in this order, so the descriptor is
                    // written off and then on, which restarts the batch stream.
                    setServiceNotification(3, true);
                } else if (commandInt == BleConstants.SYSTEM_COMMAND_STOP_TO_DFU) {
                    Log.d(TAG, "SYSTEM EVENT STOP TO DFU");
                }
                // Command-only events are broadcast with an empty value and are not stored through
                // DeviceInfo.
                broadcastSystemService(commandInt, result);
            }

        } else if (characteristic.getUuid().toString().equals(BleUUID.APPDATA_NOTIFICATION)) {
            // App-data frames are [id, error code, length, payload]. The length byte must equal
            // the payload size and be non-zero. Otherwise the frame is broadcast as type 0 with an
            // empty value and an error code, the form used for set and remove replies.
            String result = "";
            if (data.length < 3) {
                Log.d(TAG, "*APPData Service* data too short:" + data.length);
                return;
            }
            int appDataIDInt = BytesProcess.byteToint8(data[0]);
            int errorCodeInt = BytesProcess.byteToint8(data[1]);
            int datalengthInt = BytesProcess.byteToint8(data[2]);

            Log.d(TAG, "*APPData Service* errorCodeInt:" + errorCodeInt
                    + ", dataLength: " + datalengthInt + " appDataIDInt: " + appDataIDInt);

            // Example: {2, 0, 1, 3} has 4 bytes and length 1, so 1 + 3 matches, and it decodes as
            // an alarm add acknowledgment for index 3.
            if (data.length != datalengthInt + 3 || datalengthInt == 0) {
                Log.d(TAG, "*APPData Service* appdata BLE_APPDATA_TYPE_SET_REMOVE");
                broadcastAppDataService(appDataIDInt, 0, errorCodeInt, result);
            } else {
                byte[] appdata = Arrays.copyOfRange(data, 3, data.length);
                Log.d(TAG, "*APPData Service* appdata:" + BleUtils.byteToHex(appdata));
                switch (appDataIDInt) {
                    case 0: {
                        long utc = BytesProcess.byteToLong(appdata);
                        result = String.valueOf(utc);
                        Log.d(TAG, "*APPData Service* APPDATA_ID_UTC:" + utc);
                    }
                    break;
                    case 1:
                        // A one-byte payload acknowledges an add and carries the index the watch
                        // assigned. Index 0 stores the first zone under the captured default ID
                        // with the label "Local". Any other index stores the second zone and first
                        // re-sends the local zone if none is stored.
                        if (appdata.length == 1) {
                            int index = BytesProcess.byteToint8(appdata);
                            result = JSONUtils.APPTimeZoneToJSON(true, index, -1, -1, "").toString();
                            Log.d(TAG, "*APPData Service* APPDATA_ID_TIMEZONE add:" + result);

                            if (index < 1) {
                                SPDbTool.FirstTimeZoneSP.setFirstTimeZoneSP(mContext, index, mTimeZone, firstTzDisplayName);
                            } else {
                                if (SPDbTool.FirstTimeZoneSP.getFirstTimeZoneSP(mContext) == null) {
                                    TimeZone localTimezone = TimeZone.getDefault();
                                    int localRawOffset = localTimezone.getRawOffset() / 1000;

                                    Date currentDate = Calendar.getInstance().getTime();
                                    int localDST = 0;
                                    if (localTimezone.inDaylightTime(currentDate)) {
                                        localDST = localTimezone.getDSTSavings() / 1000;
                                    }

                                    // Re-sends the current local offset and DST, both in seconds,
                                    // as a setting for index 0.
                                    setTimeZoneInfo(0, 0, localRawOffset, localDST, firstTzDisplayName);
                                    Log.d(TAG, "send first time zone again setTimeService-FirstTimezone : 0localRawOffset:" + localRawOffset + ", localDST:" + localDST);
                                }

                                Log.d(TAG, "Store second timezone to database.");

                                CustomizeType.TimeZoneStruct tz = SPDbTool.SecondTimeZoneSP.getSecondTimeZoneSP(mContext);

                                // Keeps the stored zone ID and name and records only the new
                                // index. Nothing is stored if no second zone was saved before.
                                if (tz != null) {
                                    String timezoneID = tz.getTimezone();
                                    String tzName = tz.getDisplayName();

                                    Log.d(TAG, "Store timezone ID: " + timezoneID + ", index: " + index + ", tzName:" + tzName);
                                    SPDbTool.SecondTimeZoneSP.setSecondTimeZoneSP(mContext, index, timezoneID, tzName);
                                }
                            }
                        } else if (appdata.length >= 9) {
                            int index = BytesProcess.byteToint8(appdata[0]);
                            byte[] timezone = Arrays.copyOfRange(appdata, 1, 5);
                            byte[] dstoffset = Arrays.copyOfRange(appdata, 5, 7);
                            byte[] displayname = Arrays.copyOfRange(appdata, 8, 8 + BytesProcess.byteToint8(appdata[7]));
                            int timezoneInt = BytesProcess.byteToint32(timezone);
                            int dstoffsetInt = BytesProcess.byteToint16(dstoffset);
                            String displayStr = new String(displayname, StandardCharsets.UTF_8);

                            result = JSONUtils.APPTimeZoneToJSON (false, index, timezoneInt, dstoffsetInt, displayStr).toString();
                            Log.d(TAG, "*APPData Service* APPDATA_ID_TIMEZONE get:" + result);

                        }
                        break;
                    case 2:

                        // Alarm replies are either a one-byte add acknowledgment, or index,
                        // four-byte epoch, repeat and enable, which is the layout setAlarmInfo
                        // type 0 sends.
                        if (appdata.length == 1) {
                            int index = BytesProcess.byteToint8(appdata);
                            result = JSONUtils.APPAlarmToJSON (true, index, -1, -1, -1).toString();
                            Log.d(TAG, "*APPData Service* APPDATA_ID_ALARM add:" + result);
                        } else if (appdata.length >= 7) {
                            int index = BytesProcess.byteToint8(appdata[0]);
                            byte[] epochTime = Arrays.copyOfRange(appdata, 1, 5);
                            byte repeat = appdata[5];
                            byte enable = appdata[6];
                            int epochTimeInt = BytesProcess.byteTouint32(epochTime);
                            int repeatInt = BytesProcess.byteTouint8(repeat);
                            int enableInt = BytesProcess.byteTouint8(enable);

                            result = JSONUtils.APPAlarmToJSON (false, index, epochTimeInt, repeatInt, enableInt).toString();
                            Log.d(TAG, "*APPData Service* APPDATA_ID_ALARM get:" + result);

                        }
                        break;
                    case 3: {
                        int age = BytesProcess.byteTouint32(appdata);
                        result = String.valueOf(age);
                        Log.d(TAG, "*APPData Service* APPDATA_ID_AGE:" + age);
                    }
                    break;
                    case 4: {
                        int gender = BytesProcess.byteToint8(appdata);
                        result = String.valueOf(gender);
                        Log.d(TAG, "*APPData Service* APPDATA_ID_GENDER:" + gender);
                    }
                    break;
                    case 5: {
                        int height = BytesProcess.byteToint8(appdata);
                        result = String.valueOf(height);
                        Log.d(TAG, "*APPData Service* APPDATA_ID_HEIGHT:" + height);
                    }
                    break;
                    case 6: {
                        int weight = BytesProcess.byteToint16(appdata);
                        result = String.valueOf(weight);
                        Log.d(TAG, "*APPData Service* APPDATA_ID_WEIGHT:" + weight);
                    }
                    break;
                    case 7:
                        // This ID reports the hex text of the whole notification frame, header
                        // included, not only the payload.
                        Log.d(TAG, "*APPData Service* APPDATA_ID_SOFTID:" + stringBuilder);
                        result = String.valueOf(stringBuilder);
                        break;
                    case 8: {
                        int unit = BytesProcess.byteToint8(appdata);
                        result = String.valueOf(unit);
                        Log.d(TAG, "*APPData Service* APPDATA_ID_UNIT:" + unit);
                    }
                    break;
                    case 9: {
                        int dailyGoal_steps = BytesProcess.byteTouint32(appdata);
                        result = String.valueOf(dailyGoal_steps);
                        Log.d(TAG, "*APPData Service* APPDATA_ID_DAILYGOAL_STEPS:" + dailyGoal_steps);
                    }
                    break;
                    case 10: {
                        int dailyGoal_calories = BytesProcess.byteTouint32(appdata);
                        result = String.valueOf(dailyGoal_calories);
                        Log.d(TAG, "*APPData Service* APPDATA_ID_DAILYGOAL_CALORIES:" + dailyGoal_calories);
                    }
                    break;
                    case 11: {
                        int dailyGoal_activitytime = BytesProcess.byteTouint32(appdata);
                        result = String.valueOf(dailyGoal_activitytime);
                        Log.d(TAG, "*APPData Service* APPDATA_ID_DAILYGOAL_ACTIVITYTIME:" + dailyGoal_activitytime);
                    }
                    break;
                    case 12: {
                        int dailyGoal_distance = BytesProcess.byteTouint32(appdata);
                        result = String.valueOf(dailyGoal_distance);
                        Log.d(TAG, "*APPData Service* APPDATA_ID_DAILYGOAL_DISTANCE:" + dailyGoal_distance);
                    }
                    break;
                    case 13: {
                        int shortCut = BytesProcess.byteToint8(appdata);
                        result = String.valueOf(shortCut);
                        Log.d(TAG, "*APPData Service* APPDATA_ID_SHORTCUT:" + shortCut);
                    }
                    break;
                    // Reminder get replies carry index, type, start, end and period as four-byte
                    // fields, then enable, for 15 bytes in total, matching setReminderInfo type 0.
                    // A one-byte payload is an add acknowledgment.
                    case 14:
                        if (appdata.length == 1) {
                            int index = BytesProcess.byteToint8(appdata);
                            result = JSONUtils.APPReminderToJSON(true, index, -1, -1, -1, -1, -1).toString();
                            Log.d(TAG, "*APPData Service* APPDATA_ID_REMINDER add:" + result);
                        } else if (appdata.length >= 15) {
                            int index = BytesProcess.byteToint8(appdata[0]);
                            byte reminderTypeByte = appdata[1];
                            byte[] startTimeBytes = Arrays.copyOfRange(appdata, 2, 6);
                            byte[] endTimeBytes = Arrays.copyOfRange(appdata, 6, 10);
                            byte[] repeatPeriodBytes = Arrays.copyOfRange(appdata, 10, 14);
                            byte enableByte = appdata[14];
                            int reminderTypeInt = BytesProcess.byteTouint8(reminderTypeByte);
                            int startTimeInt = BytesProcess.byteTouint32(startTimeBytes);
                            int endTimeInt = BytesProcess.byteTouint32(endTimeBytes);
                            int repeatPeriodInt = BytesProcess.byteTouint32(repeatPeriodBytes);
                            int enableInt = BytesProcess.byteTouint8(enableByte);

                            result = JSONUtils.APPReminderToJSON(false, index, reminderTypeInt, startTimeInt, endTimeInt, repeatPeriodInt, enableInt).toString();
                            Log.d(TAG, "*APPData Service* APPDATA_ID_REMINDER get:" + result);
                        }
                        break;
                    case 15: {
                        int stamina = BytesProcess.byteToint8(appdata);
                        result = String.valueOf(stamina);
                        Log.d(TAG, "*APPData Service* APPDATA_ID_STAMINA:" + stamina);

                    }
                    break;
                    case 16: {
                        int systemColor = BytesProcess.byteToint8(appdata);
                        result = String.valueOf(systemColor);
                        Log.d(TAG, "*APPData Service* APPDATA_ID_SYSTEM_COLOR get:" + result);
                    }
                    break;
                    case 17: {
                        int GPS_distance = BytesProcess.byteTouint32(appdata);
                        result = String.valueOf(GPS_distance);
                        Log.d(TAG, "*APPData Service* APPDATA_ID_GPS_DISTANCE:" + GPS_distance);
                    }
                    break;
                    case 18: {
                        int recovery_time = BytesProcess.byteTouint32(appdata);
                        result = String.valueOf(recovery_time);
                        Log.d(TAG, "*APPData Service* APPDATA_ID_RECOVERY_TIME:" + recovery_time);
                    }
                    break;
                    case 20: {
                        int watch_face = BytesProcess.byteToint8(appdata);
                        result = String.valueOf(watch_face);
                        Log.d(TAG, "*APPData Service* APPDATA_ID_WATCH_FACE get:" + result);
                    }
                    break;

                    case 22: {
                        int sbp1 = BytesProcess.byteToint8(appdata);
                        result = String.valueOf(sbp1);
                        Log.d(TAG, "*APPData Service* APPDATA_ID_SBP1 get:" + result);
                    }
                    break;
                    case 23: {
                        int dbp1 = BytesProcess.byteToint8(appdata);
                        result = String.valueOf(dbp1);
                        Log.d(TAG, "*APPData Service* APPDATA_ID_DBP1 get:" + result);
                    }
                    break;
                    case 24: {
                        int sbp2 = BytesProcess.byteToint8(appdata);
                        result = String.valueOf(sbp2);
                        Log.d(TAG, "*APPData Service* APPDATA_ID_SBP2 get:" + result);
                    }
                    break;
                    case 25: {
                        int dbp2 = BytesProcess.byteToint8(appdata);
                        result = String.valueOf(dbp2);
                        Log.d(TAG, "*APPData Service* APPDATA_ID_DBP2 get:" + result);
                    }
                    break;
                    case 26: {
                        int bp_mode = BytesProcess.byteToint16(appdata);
                        result = String.valueOf(bp_mode);
                        Log.d(TAG, "*APPData Service* APPDATA_ID_BP_MODE:" + result);
                    }
                    break;
                    case 28: {
                        int timeFormat = BytesProcess.byteToint8(appdata);
                        result = String.valueOf(timeFormat);
                        Log.d(TAG, "*APPData Service* APPDATA_ID_TIME_FORMAT:" + timeFormat);
                    }
                    break;

                    // The app-data ID comes from one byte, so 0xffff never matches here; unknown
                    // IDs reach the default case and are still broadcast with an empty result.
                    case 0xffff:
                        Log.d(TAG, "*APPData Service* APPDATA_SERVICE 0xffff !!!");
                        break;
                    default:
                        Log.d(TAG, "*APPData Service* APPDATA_SERVICE default !!!");
                        break;
                }

                // Type 1 marks a decoded get or add reply.
                broadcastAppDataService(appDataIDInt, 1, errorCodeInt, result);

            }
        }  else if (characteristic.getUuid().toString().equals(BleUUID.HEALTH_DATA_NOTIFICATION)) {
            // Health frames are [id, length, payload]. The length byte is logged but never
            // checked, and the payload is simply everything after the first two bytes.
            String result = "";

            if (data.length < 2) {
                Log.d(TAG, "*Health data* data too short:" + data.length);
                return;
            }
            int healthDataIDInt = BytesProcess.byteToint8(data[0]);
            int datalengthInt = BytesProcess.byteToint8(data[1]);

            Log.d(TAG, "*Health data* appDataIDInt:" + healthDataIDInt + ", datalengthInt: " + datalengthInt);
            byte[] healthdata = Arrays.copyOfRange(data, 2, data.length);

            // Steps are narrowed to int for the fit writer; counts above Integer.MAX_VALUE would
            // wrap.
            switch (healthDataIDInt) {
                case 0: {
                    long steps = BytesProcess.byteToLong(healthdata);
                    result = String.valueOf(steps);
                    insertLog(getBaseContext(), "TOTAL_COMMAND", (int) (System.currentTimeMillis() / 1000), "steps", stringBuilder.toString(), result);
                    Log.d(TAG, "*Health data* steps:" + steps);
                    fitWriter.updateUserStepCount((int) steps);
                }
                break;
                case 1: {
                    long calories = BytesProcess.byteToLong(healthdata);
                    result = String.valueOf(calories);
                    insertLog(getBaseContext(), "TOTAL_COMMAND", (int) (System.currentTimeMillis() / 1000), "calories", stringBuilder.toString(), result);
                    Log.d(TAG, "*Health data* calories:" + calories);
                }
                break;
                case 2: {
                    long time = BytesProcess.byteToLong(healthdata);
                    result = String.valueOf(time);
                    Log.d(TAG, "*Health data* time:" + time);
                }
                break;
                case 3: {
                    long distance = BytesProcess.byteToLong(healthdata);
                    result = String.valueOf(distance);
                    insertLog(getBaseContext(), "TOTAL_COMMAND", (int) (System.currentTimeMillis() / 1000), "distance", stringBuilder.toString(), result);
                    Log.d(TAG, "*Health data* distance:" + distance);
                }
                break;
                // A raw step sample is a four-byte time and signed four-byte x, y and z, 16 bytes
                // in all. Shorter frames are dropped. Samples are buffered for saving and not
                // broadcast, so result stays null.
                case 4: {
                    if (healthdata.length < 16) {
                        result = null;
                        break;
                    }
                    byte[] timeBytes = Arrays.copyOfRange(healthdata, 0, 4);
                    byte[] xBytes = Arrays.copyOfRange(healthdata, 4, 8);
                    byte[] yBytes = Arrays.copyOfRange(healthdata, 8, 12);
                    byte[] zBytes = Arrays.copyOfRange(healthdata, 12, 16);
                    int timeInt = BytesProcess.byteTouint32(timeBytes);
                    int xInt = BytesProcess.byteToint32(xBytes);
                    int yInt = BytesProcess.byteToint32(yBytes);
                    int zInt = BytesProcess.byteToint32(zBytes);
                    // Raw data is stored, not broadcast
                    result = null;
                    CustomizeType.RawStepStruct rawStepStruct = new CustomizeType.RawStepStruct(timeInt, xInt, yInt, zInt);
                    processRawStepData(rawStepStruct, 0, mRawStepIndex);
                    Log.d(TAG, "*Health data* HEALTHDATA_ID_RAWDATA_STEP:" + timeInt + ", xInt:" + xInt + ", yInt:" + yInt + ", zInt:" + zInt + ", mRawStepIndex:" + mRawStepIndex);
                }
                break;
                // A raw heart-rate sample is a four-byte time base and a signed four-byte optical
                // reading. Frames shorter than 8 bytes are dropped.
                case 5: {
                    if (healthdata.length < 8) {
                        result = null;
                        break;
                    }
                    byte[] timebaseBytes = Arrays.copyOfRange(healthdata, 0, 4);
                    byte[] ppgBytes = Arrays.copyOfRange(healthdata, 4, 8);
                    int timebaseInt = BytesProcess.byteTouint32(timebaseBytes);
                    int ppg1Int = BytesProcess.byteToint32(ppgBytes);
                    result = null;
                    CustomizeType.RawHRStruct rawHRStruct = new CustomizeType.RawHRStruct(timebaseInt, ppg1Int);
                    processRawHRData(rawHRStruct, 0, mRawHRIndex);
                    Log.d(TAG, "*Health data* HEALTHDATA_ID_RAWDATA_HEARTRATE:" + timebaseInt + ", ppg:" + ppg1Int + ", mRawHRIndex:" + mRawHRIndex);
                }
                break;
                case 6: {
                    int hr_measurment = BytesProcess.byteToint8(healthdata);
                    result = String.valueOf(hr_measurment);
                    insertLog(getBaseContext(), "TOTAL_COMMAND", (int) (System.currentTimeMillis() / 1000), "heartrate", stringBuilder.toString(), result);
                    Log.d(TAG, "*Health data* HEALTHDATA_ID_HEARTRATE_MEASUREMENT:" + hr_measurment);
                    fitWriter.updateHeartRate(hr_measurment);
                }
                break;
                // Blood pressure is reported as "sbp,dbp". broadcastHealthDataService sends ID 7
                // in the current-data intent, not the per-value intent.
                case 7: {
                    if (healthdata.length < 8) {
                        result = null;
                        break;
                    }
                    byte[] sbp = Arrays.copyOfRange(healthdata, 0, 4);
                    byte[] dbp = Arrays.copyOfRange(healthdata, 4, 8);
                    int sbpInt = BytesProcess.byteTouint32(sbp);
                    int dbpInt = BytesProcess.byteToint32(dbp);
                    result = String.valueOf(sbpInt) + "," + String.valueOf(dbpInt);
                    Log.d(TAG, "*Health data* HEALTHDATA_ID_BLOOD_PRESSURE:" + result);
                }
                break;
                case 8:
                    int uv_measurment = BytesProcess.byteToint8(healthdata);
                    result = String.valueOf(uv_measurment);
                    Log.d(TAG, "*Health data* HEALTHDATA_ID_UV:" + uv_measurment);
                    break;
                case 0xffff:
                    Log.d(TAG, "*Health data* 0xffff !!!");
                    break;
                default:
                    Log.d(TAG, "*Health data* default !!!");
                    break;

            }

            // A null result marks raw or too-short frames, which are never broadcast.
            if (result != null) {
                broadcastHealthDataService(healthDataIDInt, result);
            }

        } else if (characteristic.getUuid().toString().equals(BleUUID.HEALTH_BATCH_NOTIFICATION)) {
            // A batch frame holds one or more records. Each record is a four-byte epoch and a
            // two-byte flag, followed by one two-byte value for each set flag bit, in ascending
            // bit order. Frames shorter than 6 bytes are ignored.
            if (data != null && data.length >= 6) {
                int i = 0;

                do {
                    Log.d(TAG, "*Health Batch Data* hex value:" + BleUtils.byteToStringBuilder(data));

                    int epochTime = 0;
                    int valueInt = 0;
                    int flagInt = 0;
                    int types = 0;
                    int activityType = 0;

                    ArrayList<CustomizeType.HealthDataStruct> healthdataList = new ArrayList<>();
                    byte[] timestamp = Arrays.copyOfRange(data, i, i + 4);
                    byte[] flag = Arrays.copyOfRange(data, i + 4, i + 6);
                    epochTime = BytesProcess.byteTouint32(timestamp);
                    flagInt = BytesProcess.byteTouint16(flag);
                    // types is recreated for each record, so only this record's flag bits are
                    // reported to the health manager below.
                    types |= flagInt;
                    String typesForDebug = "";
                    String descForDebug = "";

                    Log.d(TAG, "Health Batch Data - Flag Parser i:" + i + ", timestampIDInt:" + epochTime + ", flagInt:" + flagInt);

                    // In Java, 0xFFFFFFFF is the int -1, so this matches an all-ones timestamp
                    // with an empty flag, the end-of-batch marker. The marker takes six bytes, and
                    // parsing continues after it.
                    if (epochTime == 0xFFFFFFFF && flagInt == 0x0000) {
                        Log.d(TAG, "Health Batch Data End");
                        // FOTA should happen after all batch data have been transfered from watch to phone.
                        if (mFotaEnabled) {
                            Log.d(TAG, "Batch data transfer to phone device done! Can start Fota update.");
                            broadcastHealthBatchService(true);
                        }
                        i += 6;
                    } else {
                        int count = 0;
                        int bit = 0;

                        // mask stays 1 while flagInt shifts right once per pass, so the test reads
                        // bit number `bit`, and the type is 2 to that power. Example: flag 0x0041
                        // has bits 0 and 6 set, giving type 1 then type 64 from the next four
                        // bytes, so the record is 10 bytes long.
                        for (int mask = 1; bit < 16; ++bit) {
                            if ((flagInt & mask) == 1) {
                                // A value that would run past the frame ends this record early.
                                // count then covers only the values actually read.
                                if (i + 6 + count * 2 + 2 > data.length) {
                                    break;
                                }
                                valueInt = BytesProcess.byteTouint16(Arrays.copyOfRange(data, i + 6 + count * 2, i + 6 + count * 2 + 2));
                                int ty = (int) Math.pow(2, bit);

                                typesForDebug += ty + ", ";

                                // Type 4096 is bit 12.
                                if (ty == 4096) {
                                    valueInt *= 100;  //need to * 100 to turn it back
                                }

                                CustomizeType.HealthDataStruct healthData = new CustomizeType.HealthDataStruct(epochTime, ty, valueInt);
                                Log.d(TAG, "Health Batch Data match j:" + bit + ", healthData:" + healthData.toString());
                                healthdataList.add(healthData);

                                descForDebug += "[type= " + ty + ", val: " + valueInt + "], ";

                                // The type-64 value is kept as the activity type and sent with the
                                // save command for the whole record.
                                if (ty == 64) {
                                    activityType = valueInt;
                                    Log.d(TAG, "Health Batch Data activityType: " + activityType);
                                }

                                ++count;
                            }

                            flagInt >>= 1;
                        }

                        // Moves past the six header bytes and two bytes per value read.
                        i += count * 2 + 6;
                    }

                    insertLog(getBaseContext(), "PARSE_BATCH", epochTime, typesForDebug, BleUtils.byteToStringBuilder(data).toString(), descForDebug);

                    // Saves run on the worker pool. The health manager and sync time are updated
                    // only when the record produced at least one value; the end marker produces
                    // none.
                    if (healthdataList.size() > 0) {
                        Command command = new SaveHealthBatchDataCommand(mContext, healthdataList, activityType);
                        mThreadPool.service(command);
                        // Notify model data change
                        ((MainApplication)getApplication()).getHealthCurrentManager().notifyHealthCurrentChanged(types);
                        CustomizeType.HealthCurrentData.saveSyncTime(mContext);
                    }
                    Log.d(TAG, "loop parsing: TotalPKG-L=" + data.length + "/ThisPKG-L:" + i);

                } while (data.length - i >= 6);
            }
        }  else if (characteristic.getUuid().toString().equals(BleUUID.NOTIFICATION_CONTROL_POINT)) {
            // Requests are [command, four-byte notification ID, ...]. An ID that has no stored
            // entry is answered with {4, id}. Command 0 requests attributes, command 1 reports an
            // action, and any other command gets {2, id}.
            Log.d(TAG, "*Notification Service* !!!");
            if (data.length < 5) {
                Log.d(TAG, "*Notification Service* data too short:" + data.length);
                return;
            }
            byte[] result = new byte[5];
            int notifyCommandIDInt = BytesProcess.byteToint8(data[0]);
            byte[] notifyID = Arrays.copyOfRange(data, 1, 5);
            int notifyIDInt = BytesProcess.byteTouint32(notifyID);
            CustomizeType.NotificationStruct notification = NOTIFICATION_SAMPLE_HASH.get(notifyIDInt);

            // Device cannot find current notification info
            if (!NOTIFICATION_SAMPLE_HASH.containsKey(notifyIDInt) || notification == null) {
                result[0] = 4;
                result[1] = notifyID[0];
                result[2] = notifyID[1];
                result[3] = notifyID[2];
                result[4] = notifyID[3];
                setNotificationData(result);
                return;
            }
            Log.d(TAG, "*Notification Service* notifyCommandIDInt:" + notifyCommandIDInt + ", notifyIDInt: " + notifyIDInt);

            // Get notification attributes
            if (notifyCommandIDInt == 0) {
                // Store attribute ID and limit length
                TreeMap<Byte, Integer> map = new TreeMap<>();
                byte[] attributeID = Arrays.copyOfRange(data, 5, data.length);
                int n = 0;
                Log.d(TAG, "*Notification Service* attributeID length:" + attributeID.length + ", hex:" + BleUtils.byteToStringBuilder(attributeID));

                // An ID found in ATTRIBUTEID_HASH is followed by a two-byte length limit. Any
                // other ID takes one byte and gets limit 0, meaning no truncation. If the limit
                // bytes run past the end, copyOfRange pads them with zeros.
                while (n < attributeID.length) {
                    if (BleConstants.ATTRIBUTEID_HASH.containsKey(attributeID[n])) {
                        byte[] limitlength = Arrays.copyOfRange(attributeID, n + 1, n + 3);
                        int lengthInt = BytesProcess.byteTouint16(limitlength);
                        map.put(attributeID[n], lengthInt);
                        n = n + 3;
                    } else {
                        map.put(attributeID[n], 0);
                        ++n;
                    }
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                try {
                    // Write header byte array
                    baos.write(0);
                    baos.write(notifyID);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                for (Byte b : map.keySet()) {
                    byte key = b;
                    String resultString = "";

                    // Attribute IDs outside 1 to 7 are still written to the reply, with an empty
                    // value.
                    switch (key) {
                        case 1:
                            resultString = notification.title;
                            Log.d(TAG, "NOTIFICATION_ATTRIBUTEID_TITLE:" + resultString + ", limit length:" + String.valueOf(map.get(key)));
                            break;
                        case 2:
                            resultString = notification.subtitle;
                            Log.d(TAG, "NOTIFICATION_ATTRIBUTEID_SUBTITLE:" + resultString + ", limit length:" + String.valueOf(map.get(key)));
                            break;
                        case 3:
                            resultString = notification.message;
                            Log.d(TAG, "NOTIFICATION_ATTRIBUTEID_MESSAGE:" + resultString + ", limit length:" + String.valueOf(map.get(key)));
                            break;
                        case 4:
                            resultString = notification.message_size;
                            Log.d(TAG, "NOTIFICATION_ATTRIBUTEID_MESSAGESIZE:" + resultString + ", limit length:" + String.valueOf(map.get(key)) + ", limit length:" + String.valueOf(map.get(key)));
                            break;
                        case 5:
                            resultString = notification.date;
                            Log.d(TAG, "NOTIFICATION_ATTRIBUTEID_DATE:" + resultString + ", limit length:" + String.valueOf(map.get(key)));
                            break;
                        case 6:
                            resultString = notification.pos_action_label;
                            Log.d(TAG, "NOTIFICATION_ATTRIBUTEID_POSITIVEACTIONLABEL:" + resultString + ", limit length:" + String.valueOf(map.get(key)));
                            break;
                        case 7:
                            resultString = notification.nega_action_label;
                            Log.d(TAG, "NOTIFICATION_ATTRIBUTEID_NEGATIVEACTIONLABEL:" + resultString + ", limit length:" + String.valueOf(map.get(key)));
                            break;
                        default:
                            Log.d(TAG, "NOTIFICATION_SERVICE default !!!");
                            break;
                    }
                    try {
                        // Write attribute ID and truncate if length is over limit length
                        baos.write(key);

                        int attr_length = map.get(key);
                        byte[] attrByteArray = resultString.getBytes("UTF-8");
                        Log.d(TAG, "*Notification Service* resultString hex:" + BleUtils.byteToStringBuilder(resultString.getBytes("UTF-8")));

                        // Truncates on a character boundary. Characters are counted until their
                        // UTF-8 bytes exceed the limit, then one fewer is sent. Example: limit 4
                        // and "a新b" gives 1, 4, then 5 bytes; count is 3 and temp is 1, so 4 bytes
                        // of "a新" are sent.
                        if (attr_length != 0 && attrByteArray.length > attr_length) {
                            int byte_count = 0;
                            int count = 0;
                            int temp = 0;

                            do {
                                temp = resultString.substring(count, count + 1).getBytes("UTF-8").length;
                                byte_count += temp;
                                ++count;
                            } while (byte_count <= attr_length);

                            Log.d(TAG, "*Notification Service* attribute byte_count:" + byte_count + ", count:"+ count);
                            baos.write(BytesProcess.int16ToByte(byte_count - temp));
                            baos.write(resultString.substring(0, count - 1).getBytes("UTF-8"));

                        } else {
                            // A value within its limit is sent whole, behind its two-byte length.
                            baos.write(BytesProcess.int16ToByte(attrByteArray.length));
                            baos.write(attrByteArray);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                byte[] output = baos.toByteArray();
                Log.d(TAG, "*Notification Service* attribute output:" + BleUtils.byteToStringBuilder(output));
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The reply may exceed 20 bytes; setNotificationData splits it into queued chunks.
                setNotificationData(output);
            } else if (notifyCommandIDInt == 1) {
                if (data.length > 5) {
                    int notifyActionIDInt = BytesProcess.byteToint8(data[5]);
                    Log.d(TAG, "*Notification Service* NOTIFICATION_COMMANDID_PERFORMACTION:" + String.valueOf(notifyActionIDInt));
                }
            } else {
                result[0] = 2;
                result[1] = notifyID[0];
                result[2] = notifyID[1];
                result[3] = notifyID[2];
                result[4] = notifyID[3];
                setNotificationData(result);
            }
        }
    }

    /**
     * Reloads the address from preferences and overwrites mBluetoothDeviceAddress as a side
     * effect. After forgetDevice clears the preference, every caller sees the device as unpaired.
     */
    private boolean isPaired() {

        mBluetoothDeviceAddress =
                SPDbTool.BLEAddressSP.getBLEAddressSP(mContext);

        if (mBluetoothDeviceAddress != null) {
            return true;
        } else {
            Log.d(TAG, "Device is Not Paired!");
            return false;
        }

    }

    /**
     * Returns -1 when no device is paired, so comparisons such as >= STATE_CONNECTED in
     * onStartCommand fail.
     */
    private int getConnectState() {

        if (isPaired()) {
            return mConnectionState;
        } else {
            return -1;
        }
    }

    /**
     * Only logs the system's GATT connection state for the address. A null adapter or an invalid
     * address throws, and the catch turns that into a log line.
     */
    private void chkConnectState (String address) {
        try {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            int connect_GATT = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getConnectionState(device, BluetoothProfile.GATT);
            Log.d(TAG, "checkBleDisconnected connect state=" + connect_GATT);
            if (connect_GATT == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "checkBleDisconnected if not connect back need to do action to disconnect Acer BLE link");
            }
        } catch(Exception e){
            Log.e(TAG, "checkBleDisconnected exception: " + e.toString());
        }
    }

    /**
     * Type 0 queries the client profile and type 1 the server profile. Other types, or a missing
     * device or manager, return -1.
     */
    private int getTestConnectState (int type) {
        int realstate = -1;

        if (mDevice == null || mBluetoothManager == null) {
            return realstate;
        }

        if (type == 0) {
            realstate = mBluetoothManager.getConnectionState(mDevice, BluetoothProfile.GATT);
        } else if (type == 1) {
            realstate = mBluetoothManager.getConnectionState(mDevice, BluetoothProfile.GATT_SERVER);
        }

        return realstate;
    }

    /**
     * Turning FOTA off also broadcasts stopped=false. Turning it on broadcasts nothing until the
     * batch end marker arrives.
     */
    private void setFotaEnabledState (boolean enabled) {
        mFotaEnabled = enabled;
        Log.d(TAG, "setFotaEnabledState mFotaEnabled: " + mFotaEnabled);
        // If fota update is stopped then should release heatlhbatch notifcaition.
        if (!enabled) broadcastHealthBatchService(false);
    }

    /**
     * Maps the system bond state to 0 (bonded), 1 (bonding), 2 (none or any other value), or 3
     * when no device is set. pairDevice relies on 0 meaning bonded.
     */
    private int getBondState() {
        int state = -1;
        if (mDevice == null)
            state = 3;
        else {
            state = mDevice.getBondState();
            if (state == BluetoothDevice.BOND_BONDED)
                state = 0;
            else if (state == BluetoothDevice.BOND_BONDING)
                state = 1;
            else
                state = 2;

        }
        return state;
    }

    /**
     * Returns 1 with no manager, 2 with no adapter, 3 when Bluetooth is off, and 0 when ready,
     * refreshing the cached manager and adapter on the way.
     */
    private int getBTState() {

        // get BluetoothAdapter
        // if mBluetoothManager is null, get mBluetoothManager from system service
        if (mBluetoothManager == null) {
            mBluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.d(TAG, "Unable to initialize BluetoothManager.");
                return 1;
            }
        }

        // if mBluetoothAdapter is null, get mBluetoothAdapter from BluetoothManager
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.d(TAG, "Unable to obtain a BluetoothAdapter.");
            return 2;
        }


        if (!mBluetoothAdapter.isEnabled()) {
            Log.d(TAG, "Bluetooth is disable.");
            return 3;
        }


        return 0;
    }
    /**
     * Counts each required UUID at most once, thanks to the break. UUID.toString gives lowercase
     * text, so the constants must be lowercase to match. Extra services on the device do not
     * affect the result.
     */
    private boolean isAllServicesDiscovered() {
        boolean result = false;
        int numberOfService = 0;
        if (mBluetoothGatt == null) {
            Log.d(TAG, "[isAllServicesDiscovered] mBluetoothGatt is null");
            return result;
        }
        List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();

        for ( int n = 0; n < gattServices.size();n++) {
            Log.d("DebugBLEService", "gattServices["+ n +"]="+gattServices.get(n).getUuid().toString());
        }


        for (String serviceUUID : BleConstants.ALLSUPPORTBLESERVICELIST) {
            for (BluetoothGattService gattService : gattServices) {
                if (gattService.getUuid().toString().equals(serviceUUID)) {
                    numberOfService++;
                    break;
                }
            }
        }

        if (numberOfService == BleConstants.ALLSUPPORTBLESERVICELIST.length) {
            Log.d(TAG, "[isAllServicesDiscovered] discovered success, number of service be discovered : " + numberOfService);
            result = true;
        } else {
            Log.d(TAG, "[isAllServicesDiscovered] discovered fail, number of service be discovered : " + numberOfService);
            // Logs which of the discovered services are on the supported list, to show which ones
            // are missing.
            for (BluetoothGattService gattService : gattServices) {
                for (String serviceUUID : BleConstants.ALLSUPPORTBLESERVICELIST) {
                    if (gattService.getUuid().toString().equals(serviceUUID)) {
                        Log.d(TAG, "[isAllServicesDiscovered][SurportList] " + serviceUUID);
                        break;
                    }
                }
            }
            result = false;
        }
        return result;
    }

    /**
     * Refreshes the manager and adapter and reloads the stored address. It returns false when
     * Bluetooth is unavailable or off, or when nothing is paired. connect and pairDevice ignore
     * the result and check the fields themselves.
     */
    private synchronized boolean initialize() {

        Log.d(TAG, "initialize!");

        // get BluetoothAdapter
        // if mBluetoothManager is null, get mBluetoothManager from system service
        if (mBluetoothManager == null) {
            mBluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.d(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // if mBluetoothAdapter is null, get mBluetoothAdapter from BluetoothManager
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.d(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }


        if(!mBluetoothAdapter.isEnabled()) {
            Log.d(TAG, "Bluetooth is disable.");
            return false;
        }

        //Check is device pairing action

        if(!isPaired()) {
            Log.d(TAG, "BLE device is not paired.");
            return false;
        }

        return true;
    }

    /**
     * Removing before posting keeps at most one mConnectTimer pending, however often
     * onStartCommand or onBind call this.
     */
    private synchronized void keepConnect() {
        Log.d(TAG, "keepConnect mConnectionState:" + mConnectionState);
        if (mConnectionState == BleConstants.STATE_DISCONNECTED) {
            mThreadHandler.removeCallbacks(mConnectTimer);
            mThreadHandler.post(mConnectTimer);
        }
    }

    // Pair
    private synchronized boolean pairDevice(String address) {

        // Its result is ignored; the adapter fields it refreshes are checked next.
        initialize();

        if (mBluetoothAdapter == null
                || mBluetoothManager == null
                || address == null) {

            return false;
        }

        final BluetoothDevice device =
                mBluetoothAdapter.getRemoteDevice(address);

        if (device == null) {
            Log.d(TAG, "pair device not found.  Unable to connect.");
            return false;
        }

        mDevice = device;
        mBluetoothDeviceAddress = address;
        SPDbTool.BLEAddressSP.setBLEAddressSP(
                mContext,
                mBluetoothDeviceAddress);
        SPDbTool.PairStepSP.setPairStepSP(
                mContext,
                1);

        // getBondState is 0 only for BOND_BONDED; bonding or unbonded devices connect right away.
        if (getBondState() == 0) {
            Log.d(TAG, "[Pair] BOND_BONDED -> Remove Bonded");
            removeBond();
        } else {
            Log.d(TAG, "[Pair] getBondState:" + getBondState() + ", ->GattClient Connect();");
            connect();
        }
        return true;
    }

    /**
     * Forgets the paired device on both sides. With a full link, it clears pending handler work
     * and queued requests, sends factory reset, and waits up to 10 s for the acknowledgment. Then,
     * holding the semaphore, it clears stored pairing, the bond, the link and cached device data,
     * and broadcasts completion.
     */
    private synchronized void forgetDevice() {

        Log.d(TAG, "[forgetDevice]");

        try {
            if (mBluetoothAdapter != null
                    && mBluetoothGatt != null
                    && mConnectionState == BleConstants.STATE_SERVICE_DISCOVERED) {
                Log.d(TAG, "[forgetDevice] - SYSTEM_COMMAND_TRIGGER_FACTORY_RESET");
                // The reset command is posted after this clear, so it survives. Requests already
                // waiting on the handler are dropped so the reset is not delayed behind them.
                mThreadHandler.removeCallbacksAndMessages(null);
                txQueue.clear();

                setSystemCommand(BleConstants.SYSTEM_COMMAND_TRIGGER_FACTORY_RESET);
                synchronized(mResetLock) {
                    Log.d(TAG, "mResetLock-lock");
                    // Sleeps this binder thread until onCharacteristicWrite notifies mResetLock or
                    // 10 s pass; the cleanup runs in either case.
                    mResetLock.wait(10000);
                }
            }
            Log.d(TAG, "[forgetDevice] - acquire");
            mSemaphore.acquire();
            Log.d(TAG, "[forgetDevice] - acquired");
            SPDbTool.BLEAddressSP.clearBLEAddressSP(mContext);

            // Remove bond before disconnect
            boolean isSuccess = removeBond();
            Log.d(TAG, "[forgetDevice] - removeBond:" + isSuccess);

            // disconnect and closeGattClient are posted to GattThread. They run after this method
            // returns, close behind disconnect by 200 ms.
            disconnect();

            mBluetoothDeviceAddress = null;
            mDevice = null;
            closeGattClient();

            BLEDBConstants.DeviceInfo.resetDeviceInfoFromCP (mContext);
            SPDbTool.FirstTimeZoneSP.clearFirstTimeZoneSP(mContext);
            SPDbTool.SecondTimeZoneSP.clearSecondTimeZoneSP(mContext);
            NOTIFICATION_SAMPLE_HASH.clear();

            // Pair step 0 stops onStartCommand and onBind from reconnecting.
            SPDbTool.PairStepSP.setPairStepSP(
                    mContext,
                    0);

            String intent = BleConstants.ACTION_FORGETDEVICE_COMPLETE;
            broadcastUpdate(intent);

        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mSemaphore.release();
        }
    }

    /**
     * Same cleanup as forgetDevice, without the completion broadcast. With isSendError and a full
     * link, it first sends SETUP_FAIL and waits up to 10 s for the acknowledgment. The
     * notification-driven caller passes false and skips that exchange.
     */
    private synchronized void clearDeviceInfo(boolean isSendError) {

        Log.d(TAG, "[clearDeviceInfo]");

        try {
            if (isSendError && mBluetoothAdapter != null
                    && mBluetoothGatt != null
                    && mConnectionState == BleConstants.STATE_SERVICE_DISCOVERED) {
                Log.d(TAG, "[clearDeviceInfo] - SYSTEM_COMMAND_SETUP_FAIL");
                setSystemCommand(BleConstants.SYSTEM_COMMAND_SETUP_FAIL);
                synchronized(mResetLock) {
                    Log.d(TAG, "mResetLock-lock");
                    mResetLock.wait(10000);
                }
            }
            Log.d(TAG, "[clearDeviceInfo] - acquire");
            mSemaphore.acquire();
            Log.d(TAG, "[clearDeviceInfo] - acquired");
            SPDbTool.BLEAddressSP.clearBLEAddressSP(mContext);

            // Remove bond before disconnect
            boolean isSuccess = removeBond();
            Log.d(TAG, "[clearDeviceInfo] - removeBond:" + isSuccess);

            disconnect();

            mBluetoothDeviceAddress = null;
            mDevice = null;
            closeGattClient();

            BLEDBConstants.DeviceInfo.resetDeviceInfoFromCP (mContext);
            SPDbTool.FirstTimeZoneSP.clearFirstTimeZoneSP(mContext);
            SPDbTool.SecondTimeZoneSP.clearSecondTimeZoneSP(mContext);
            NOTIFICATION_SAMPLE_HASH.clear();

            SPDbTool.PairStepSP.setPairStepSP(
                    mContext,
                    0);

        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mSemaphore.release();
        }
    }

    /**
     * Opens a new client only when disconnected and no GATT object exists. Every pending handler
     * task is dropped first, including queued writes, close runnables and mConnectTimer. The
     * connectGatt call is posted 500 ms later and re-checked under mGattObjectLock, so two quick
     * calls cannot create two clients.
     */
    private synchronized void connect() {

        // Loads the stored address into mBluetoothDeviceAddress; without that, the null-address
        // check below would stop the connect.
        initialize();

        Log.d(TAG, "[--Client--] BluetoothLeService connect(), connect state:" + getConnectState());

        // Previously connected device.  Try to reconnect.
        if (mBluetoothAdapter == null) {
            Log.d(TAG, "[--Client--] BluetoothAdapter not initialized.");
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            Log.d(TAG, "[--Client--] Bluetooth is disable.");
            return;
        }

        if (this.mBluetoothDeviceAddress == null) {
            Log.d(TAG, "[--Client--] Address is null.");
            return;
        }

        mDevice =
                mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);

        if (mDevice == null) {
            Log.d(TAG, "[--Client--] Device not found.  Unable to connect.");
            return;
        }

        if (mConnectionState == BleConstants.STATE_DISCONNECTED
                && mBluetoothGatt == null) {
            Log.d(TAG, "[--Client--] connectGatt");
            mThreadHandler.removeCallbacksAndMessages(null);
            mThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "[--Client--] connectGatt In");

                    synchronized(mGattObjectLock) {
                        Log.d(TAG, "[--Client--] connectGatt Sync");
                        if (mConnectionState == BleConstants.STATE_DISCONNECTED
                                && mBluetoothGatt == null) {
                            isAutoConnect = false;
                            // autoConnect false asks for a direct connection attempt. Reconnection
                            // after a drop is handled in onConnectionStateChange instead.
                            mBluetoothGatt =
                                    mDevice.connectGatt(
                                            mContext,
                                            false,
                                            mGattCallback);
                            Log.d(TAG, "[--Client--] Trying to create a new connection., Thread id:" + Thread.currentThread().getId());
                        }
                    }
                    Log.d(TAG, "[--Client--] connectGatt Out");
                }
            }, 500);

        } else if ( mBluetoothGatt != null) {
            Log.d(TAG, "[--Client--] Aleardy has a old connection or Gatt != null or server is null. State:" + mConnectionState);
        }
    }

    /**
     * Posts a disconnect that keeps the client object, so a later connect() does nothing until
     * closeGattClient runs. isAutoConnect is set first so the disconnect callback does not
     * reconnect.
     */
    private synchronized void disconnect() {
        if ((mBluetoothAdapter == null || mBluetoothGatt == null)) {
            Log.w(TAG, "disconnect BluetoothAdapter not initialized");
            return;
        }

        mThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "[--Client--] disconnect In");

                synchronized(mGattObjectLock) {
                    Log.d(TAG, "[--Client--] disconnect Sync");
                    if (mBluetoothGatt != null) {
                        isAutoConnect = true;
                        Log.d(TAG, "[--Client--] call mBluetoothGatt.disconnect()");
                        mBluetoothGatt.disconnect();
                    }
                }
                Log.d(TAG, "[--Client--] disconnect Out");
            }
        });


    }

    /**
     * Re-checks the state when it runs, because the link may have come up between posting and
     * running.
     */
    private final Runnable mConnectTimer = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "[--Client--] mConnectTimer In");
            if (mConnectionState == BleConstants.STATE_DISCONNECTED) {
                connect();
            } else {
                Log.d(TAG, "[--Client--] mConnectTimer return / mConnectionState:" + mConnectionState);
            }
            Log.d(TAG, "[--Client--] mConnectTimer Out");
        }
    };

    Handler mSemaphoreHandler;

    /**
     * Each run releases one permit of mSemaphore.
     */
    final Runnable mSemaphoreTimer = new Runnable() {
        @Override
        public void run() {

            Log.d(TAG, "mSemaphore.release()");

            mSemaphore.release();
        }
    };

    /**
     * Debounced: repeated calls within 200 ms collapse into one close. The runnable disconnects,
     * sleeps 1 s on GattThread, then closes and nulls the client, and every other GattThread task
     * waits during that second.
     */
    private synchronized void closeGattClient() {

        if (mBluetoothGatt != null) {
            mThreadHandler.removeCallbacks(mCloseGattClientRunnable);
            mThreadHandler.postDelayed(mCloseGattClientRunnable, 200);
        }
    }

    private final Runnable mCloseGattClientRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "[--Client--] mCloseGattClientRunnable In");

            synchronized(mGattObjectLock) {
                Log.d(TAG, "[--Client--] mCloseGattClientRunnable Sync");
                if (mBluetoothGatt != null) {
                    Log.d(TAG, "[--Client--] closeGatt");
                    try {
                        isAutoConnect = true;
                        mBluetoothGatt.disconnect();
                        Thread.sleep(1000);
                        mBluetoothGatt.close();
                    } catch (Exception e) {
                        Log.e(TAG, "[--Client--] closeGatt Exception: ", e);
                    }

                    mBluetoothGatt = null;
                }
            }
            Log.d(TAG, "[--Client--] mCloseGattClientRunnable Out");
        }
    };

    /**
     * Same as closeGattClient, but without the one-second pause between disconnect and close.
     * onStartCommand uses it when Bluetooth is closing.
     */
    private synchronized void closeGattClientNoDelaySleep() {
        if (mBluetoothGatt != null) {
            mThreadHandler.removeCallbacks(mCloseGattClientNoSleepRunnable);
            mThreadHandler.postDelayed(mCloseGattClientNoSleepRunnable, 200);
        }
    }

    private final Runnable mCloseGattClientNoSleepRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "[--Client--] mCloseGattClientNoSleepRunnable In");

            synchronized(mGattObjectLock) {
                Log.d(TAG, "[--Client--] mCloseGattClientNoSleepRunnable Sync");
                if (mBluetoothGatt != null) {
                    Log.d(TAG, "[--Client--] closeGatt");
                    try {

                        isAutoConnect = true;
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                    } catch (Exception e) {
                        Log.e(TAG, "[--Client--] closeGatt Exception: ", e);
                    }

                    mBluetoothGatt = null;
                }
            }
            Log.d(TAG, "[--Client--] mCloseGattClientNoSleepRunnable Out");
        }
    };

    /**
     * Drops the references to the Bluetooth manager and adapter.
     */
    private synchronized void closeAll() {
        //Close BLE
        mBluetoothManager = null;
        mBluetoothAdapter = null;
    }

    /**
     * Blocks the calling binder thread for up to 60 s until the report terminator arrives. It
     * returns whatever has been collected by then, which is empty or partial after a timeout.
     */
    private synchronized String getLogReport() {
        Log.d(TAG, "enter getLogReport");
        mLogReport = "";
        try {
            setSystemCommand(BleConstants.SYSTEM_COMMAND_GET_LOGREPORT);
            synchronized (mLogReportLock) {
                Log.d(TAG, "mLogReportLock-lock");
                mLogReportLock.wait(60000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "[getLogReport]" + mLogReport);
        return mLogReport;
    }

    /**
     * Fallback saver posted by startLogReport for 15 minutes later. It saves whatever text was
     * collected and clears the buffer. A complete report cancels it first.
     */
    private Runnable syncLogToServerTask = new Runnable() {
        @Override
        public void run() {
            if (mLogReport.length() >= 0) {
                Log.d(TAG, "syncLogToServerTask mLogReport = " + mLogReport);
                Command command = new SaveHaloLogCommand(mContext, mLogReport, "leapware");
                mThreadPool.service(command);
                mLogReport = "";
                Log.d(TAG, "mLogReport:" + mLogReport);
            }
        }
    };
    /**
     * Requests a report, schedules the fallback save, and waits at most 6 s. It returns nothing,
     * because the report is saved when the terminator arrives or when the fallback fires.
     */
    private synchronized void startLogReport(String filename) {

        mLogReport = "";
        mLogFileName = filename;
        Log.d(TAG, "[startLogReport] mLogReport =" + mLogReport + ", mLogFileName = " + mLogFileName);
        try {
            setSystemCommand(BleConstants.SYSTEM_COMMAND_GET_LOGREPORT);
            mThreadHandler.removeCallbacks(syncLogToServerTask);
            mThreadHandler.postDelayed(syncLogToServerTask, 15 * 60 * 1000);
            synchronized (mLogReportLock) {
                Log.d(TAG, "mLogReportLock-lock");
                mLogReportLock.wait(6000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after discovery. It always subscribes to the system, app-data and notification-control
     * characteristics. During pair step 1 it only asks for battery level and status, and
     * pairingSuccess does the rest. Otherwise it sends time, language and time format, reads
     * device info, subscribes to health streams, enables health types and re-announces stored
     * notifications, all queued in this order.
     */
    private void initServiceSetting() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null
                || mConnectionState != BleConstants.STATE_SERVICE_DISCOVERED) {
            Log.d(TAG, "initServiceSetting return");
            return;
        }

        setServiceNotification(0, true);
        setServiceNotification(1, true);
        setServiceNotification(4, true);

        int pairState = SPDbTool.PairStepSP.getPairStepSP(mContext);
        if (pairState == 1) {
            setSystemCommand(BleConstants.SYSTEM_COMMAND_GET_BATTERY_LEVEL);
            setSystemCommand(BleConstants.SYSTEM_COMMAND_GET_BATTERY_STATUS);
        } else {
            Log.d(TAG, "initServiceSetting initial setting");
            setTimeService();
            setMultilingualService();
            setTimeFormatInfo();
            getAllSystemInfo();
            setServiceNotification(2, true);
            setServiceNotification(3, true);

            setHealthDataInfo(0, true);
            setHealthDataInfo(1, true);
            setHealthDataInfo(2, true);
            setHealthDataInfo(3, true);
            setHealthDataInfo(6, true);
            setHealthDataInfo(7, true);
            setHealthDataInfo(8, true);

            syncDataWithWatch();
        }
    }

    /**
     * Fills notification IDs 0 through 100 (101 entries) with the first sample. size is the UTF-8
     * byte length of the text and stays 20 only if encoding fails.
     */
    private void createExample() {

        String test = "m1s新2e訊3e息4a!5g!6e7!"
                + "m1s新2e訊3e息4a!5g!6e7!"
                + "m1s新2e訊3e息4a!5g!6e7!"
                + "m1s新2e訊3e息4a!5g!6e7!"
                + "m1s新2e訊3e息4a!5g!6e7!";

        int size = 20;

        try {
            size = test.getBytes("UTF-8").length;
        } catch (IOException e) {
            e.printStackTrace();
        }

        CustomizeType.NotificationStruct sample0 = new CustomizeType.NotificationStruct ("t標it題le", "sub副標題title", test, String.valueOf(size), "20161222T150000", "accept", "reject", 0,0);
        CustomizeType.NotificationStruct sample1 = new CustomizeType.NotificationStruct("收到一則新的Line訊息", "Line新訊息", "你今天有要去吃buffet嗎,速回我喔！", "20", "20160823T120000", "接受", "拒絕",  0,0);
        CustomizeType.NotificationStruct sample2 = new CustomizeType.NotificationStruct ("寶可夢怪物通知", "快龍出現汐止區", "快龍出現在汐止區的東方科學園區座標在\u0013xxxxxx,yyyyy", "20", "20160823T120000", "accept", "reject",  0,0);

        for (int i = 0; i <= 100; i++) {
            NOTIFICATION_SAMPLE_HASH.put(i, sample0);
        }
    }

    /**
     * Sends a broadcast carrying only the action.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendBroadcast(intent);
    }

    /**
     * Sends the GATT status, characteristic UUID and value text as extras.
     */
    private void broadcastUpdate(final String action, int status, String UUID, String value) {
        final Intent intent = new Intent(action);
        intent.putExtra(BleConstants.EXTRA_DATA_STATUS, status);
        intent.putExtra(BleConstants.EXTRA_DATA_UUID, UUID);
        intent.putExtra(BleConstants.EXTRA_DATA_VALUE, value);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendBroadcast(intent);
    }

    /**
     * Sends the system command code with its decoded value.
     */
    private void broadcastSystemService(int commandID, String value) {
        final Intent intent = new Intent(BleConstants.ACTION_BLE_SYSTEMSERVICE_CHANGE);
        intent.putExtra(BleConstants.EXTRA_DATA_SYSTEM_COMMANDID, commandID);
        intent.putExtra(BleConstants.EXTRA_DATA_SYSTEM_VALUE, value);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendBroadcast(intent);
    }

    /**
     * type is 0 for set and remove replies or error frames, and 1 for decoded values.
     */
    private void broadcastAppDataService(int appdataID, int type, int errorCode, String value) {
        final Intent intent = new Intent(BleConstants.ACTION_BLE_APPDATASERVICE_CHANGE);
        intent.putExtra(BleConstants.EXTRA_DATA_APPDATA_APPID, appdataID);
        intent.putExtra(BleConstants.EXTRA_DATA_APPDATA_TYPE, type);
        intent.putExtra(BleConstants.EXTRA_DATA_APPDATA_ERRORCODE, errorCode);
        intent.putExtra(BleConstants.EXTRA_DATA_APPDATA_VALUE, value);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendBroadcast(intent);
    }


    /**
     * Every value is merged into the stored current data. ID 7 sends the merged snapshot in the
     * current-data intent; all other IDs send the ID and value in the per-value intent.
     */
    private void broadcastHealthDataService(int healthdataID, String value) {

        if (healthdataID != 7) {
            CustomizeType.HealthCurrentData.mergeData(getBaseContext(), healthdataID, value);
            final Intent intent_old = new Intent(BleConstants.ACTION_BLE_HEALTHDATASERVICE_CHANGE);
            intent_old.putExtra(BleConstants.EXTRA_DATA_HEALTHDATA_HEALTHID, healthdataID);
            intent_old.putExtra(BleConstants.EXTRA_DATA_HEALTHDATA_VALUE, value);
            intent_old.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendBroadcast(intent_old);
        }
        else if (healthdataID == 7) {
            CustomizeType.HealthCurrentData current = CustomizeType.HealthCurrentData.mergeData(getBaseContext(), healthdataID, value);
            final Intent intent_current = new Intent(BleConstants.ACTION_BLE_HEALTHCURRENT_CHANGE);
            intent_current.putExtra(BleConstants.EXTRA_DATA_HEALTHDATA_CURRENT, current);
            intent_current.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendBroadcast(intent_current);
        }
    }

    /**
     * stopped is true when the batch end arrives with FOTA enabled, and false when FOTA is turned
     * off.
     */
    private void broadcastHealthBatchService(boolean stopped) {
        final Intent intent = new Intent(BleConstants.ACTION_BLE_HEALTHBATCHSERVICE_CHANGE);
        intent.putExtra(BleConstants.EXTRA_DATA_HEALTHBATCH_STOPPED, stopped);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendBroadcast(intent);
    }

    // Bumper process for Pairing Received & Failed
    private void pairingFail(int state) {
        Log.d(TAG, "[Pair] pairingFail state:" + state);
        clearDeviceInfo(true);
        String intent = BleConstants.ACTION_BLE_UNPAIRED;
        broadcastUpdate(intent);
    }

    // Bumper process for Pairing Success
    private void pairingSuccess() {
        Log.d(TAG, "[Pair] pairingSuccess");
        SPDbTool.PairStepSP.setPairStepSP(mContext, 2);

        // Clean Current Health Data
        CustomizeType.HealthCurrentData.clearCurrent(getApplicationContext());

        Log.d(TAG, "pairingSuccess Pairing state:" + SPDbTool.PairStepSP.getPairStepSP(mContext));
        // Retrieve all system service data from device
        getAllSystemInfo();
        setServiceNotification(2, true);
        setServiceNotification(3, true);

        setHealthDataInfo(0, true);
        setHealthDataInfo(1, true);
        setHealthDataInfo(2, true);
        setHealthDataInfo(3, true);
        setHealthDataInfo(6, true);
        setHealthDataInfo(7, true);
        setHealthDataInfo(8, true);

    }

    /**
     * Sleeps the calling thread and returns false if interrupted. Callers on GattThread hold up
     * all posted GATT work while they sleep.
     */
    private boolean waitTimeout (int ms) {
        boolean ret = true;
        try {
            Log.d(TAG, "Thread sleep " + ms);
            Thread.sleep(ms);

        } catch (InterruptedException e) {
            Log.e(TAG, "Failed to sleep for " + ms + " ms");
            ret = false;
        }
        return ret;
    }

    /**
     * Returns in every case and has no other effect.
     */
    private synchronized void test() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null
                || mConnectionState != BleConstants.STATE_SERVICE_DISCOVERED)
            return;
    }

    /**
     * Types 0 to 4 select the system, app-data, health data, health batch and notification-control
     * characteristics. An unknown type, a missing service or characteristic, or a state other than
     * service-discovered sends nothing.
     */
    private void setServiceNotification(int type, boolean enable) {
        Log.d(TAG, "setServiceNotification type:" + type + ", enable:" + enable);

        BluetoothGattService mBluetoothGattService = null;
        BluetoothGattCharacteristic mCharacteristic = null;
        if (mBluetoothAdapter == null || mBluetoothGatt == null
                || mConnectionState != BleConstants.STATE_SERVICE_DISCOVERED)
            return;

        switch (type) {
            case 0:
                mBluetoothGattService = mBluetoothGatt.getService(UUID.fromString (BleUUID.SYSTEM_SERVICE));
                if (mBluetoothGattService != null) {
                    mCharacteristic = mBluetoothGattService.getCharacteristic(UUID.fromString( BleUUID.SYSTEM_NOTIFICATION));
                }
                break;
            case 1:
                mBluetoothGattService = mBluetoothGatt.getService(UUID.fromString (BleUUID.APPDATA_SERVICE));
                if (mBluetoothGattService != null) {
                    mCharacteristic = mBluetoothGattService.getCharacteristic(UUID.fromString( BleUUID.APPDATA_NOTIFICATION));
                }
                break;
            case 2:
                mBluetoothGattService = mBluetoothGatt.getService(UUID.fromString (BleUUID.HEALTH_SERVICE));
                if (mBluetoothGattService != null) {
                    mCharacteristic = mBluetoothGattService.getCharacteristic(UUID.fromString( BleUUID.HEALTH_DATA_NOTIFICATION));
                }
                break;
            case 3:
                mBluetoothGattService = mBluetoothGatt.getService(UUID.fromString (BleUUID.HEALTH_SERVICE));
                if (mBluetoothGattService != null) {
                    mCharacteristic = mBluetoothGattService.getCharacteristic(UUID.fromString( BleUUID.HEALTH_BATCH_NOTIFICATION));
                }
                break;
            case 4:
                mBluetoothGattService = mBluetoothGatt.getService(UUID.fromString (BleUUID.NOTIFICATION_SERVICE));
                if (mBluetoothGattService != null) {
                    mCharacteristic = mBluetoothGattService.getCharacteristic(UUID.fromString( BleUUID.NOTIFICATION_CONTROL_POINT));
                }
                break;
            default:
                Log.d(TAG, "setServiceNotification default !!!");
                break;
        }

        if (mBluetoothGattService != null && mCharacteristic != null) {
            setCharacteristicNotification(mCharacteristic, enable);
        }

    }

    /**
     * Encodes the command with BluetoothLeDataParsing and queues it on SYSTEM_CONTROL_POINT.
     * Replies arrive on SYSTEM_NOTIFICATION and are decoded in onCharacteristicChangeCB.
     */
    private void setSystemCommand(int command) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null
                || mConnectionState != BleConstants.STATE_SERVICE_DISCOVERED)
            return;

        BluetoothGattService mBluetoothGattService = mBluetoothGatt.getService(UUID.fromString (BleUUID.SYSTEM_SERVICE));
        if (mBluetoothGattService != null) {
            BluetoothGattCharacteristic mCharacteristic = mBluetoothGattService.getCharacteristic(UUID.fromString (BleUUID.SYSTEM_CONTROL_POINT));
            if (mCharacteristic != null) {
                byte[] value = BluetoothLeDataParsing.createByteSystemCommand(command);
                writeCharacteristic(mCharacteristic, value);
            }

        }
    }

    /**
     * Queues ten info requests. Each reply is stored through DeviceInfo and broadcast separately
     * as it arrives.
     */
    private void getAllSystemInfo() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null
                || mConnectionState != BleConstants.STATE_SERVICE_DISCOVERED)
            return;

        setSystemCommand(BleConstants.SYSTEM_COMMAND_GET_BATTERY_LEVEL);
        setSystemCommand(BleConstants.SYSTEM_COMMAND_GET_BATTERY_STATUS);
        setSystemCommand(BleConstants.SYSTEM_COMMAND_GET_MANUFACTURE);
        setSystemCommand(BleConstants.SYSTEM_COMMAND_GET_MODELNUMBER);
        setSystemCommand(BleConstants.SYSTEM_COMMAND_GET_SERIALNUMBER_HIGH);
        setSystemCommand(BleConstants.SYSTEM_COMMAND_GET_SERIALNUMBER_LOW);
        setSystemCommand(BleConstants.SYSTEM_COMMAND_GET_HARDWARE);
        setSystemCommand(BleConstants.SYSTEM_COMMAND_GET_FIREWARE);
        setSystemCommand(BleConstants.SYSTEM_COMMAND_GET_SOFTWARE);
        setSystemCommand(BleConstants.SYSTEM_COMMAND_GET_BOOTLOADER);
    }

    /**
     * Sends the ten consecutive command codes starting at GET_BATTERY_LEVEL, then the code 1600.
     */
    private void testSystemCommand() {
        int command = BleConstants.SYSTEM_COMMAND_GET_BATTERY_LEVEL;
        for (int i =0; i < 10; ++i) {
            int method = command + i;
            setSystemCommand(method);
        }
        setSystemCommand(1600);
    }

    /**
     * A read request is [id, 1, 0]. The second byte is the operation: 1 reads, and the setters use
     * 0 for setting, 2 for add and 3 for remove. The third byte is the payload length.
     */
    private void getAPPDataInfo(int type) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null
                || mConnectionState != BleConstants.STATE_SERVICE_DISCOVERED)
            return;

        byte[] value = { (byte) type, 0x01, BytesProcess.int8ToByte(0) };

        setAPPData(value);

    }

    /**
     * Chooses a frame builder by app-data ID. IDs without a case, including 1, 2, 14, 19 and 27,
     * build nothing and send nothing, because value stays null.
     */
    private void setAPPDataInfo(int type, int appdata) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null
                || mConnectionState != BleConstants.STATE_SERVICE_DISCOVERED) {

            Log.d(TAG, "setAPPDataInfo mBluetoothAdapter or mBluetoothGatt is null or connection is not service discover");
            return;
        }
        Log.d(TAG, "setAPPDataInfo type:" + type + ", value:" + appdata);

        byte[] value = null;
        switch (type) {
            case 0:
                value = BluetoothLeDataParsing.createByteUTC();
                break;
            case 3:
                value = BluetoothLeDataParsing.createByteAPPBirthday((byte) 3, appdata);
                break;
            case 4:
                value = BluetoothLeDataParsing.createByteAPPGeneral((byte) 4, appdata);
                break;
            case 5:
                value = BluetoothLeDataParsing.createByteAPPGeneral((byte) 5, appdata);
                break;
            case 6:
                value = BluetoothLeDataParsing.createByteAPPWeight((byte) 6, appdata);
                break;
            case 7:
                value = BluetoothLeDataParsing.createByteSoftID();
                break;
            case 8:
                value = BluetoothLeDataParsing.createByteAPPGeneral((byte) 8, appdata);
                break;
            case 9:
                value = BluetoothLeDataParsing.createByteAPPGoal((byte) 9, appdata);
                break;
            case 10:
                value = BluetoothLeDataParsing.createByteAPPGoal((byte) 10, appdata);
                break;
            case 11:
                value = BluetoothLeDataParsing.createByteAPPGoal((byte) 11, appdata);
                break;
            case 12:
                value = BluetoothLeDataParsing.createByteAPPGoal((byte) 12, appdata);
                break;
            case 13:
                value = BluetoothLeDataParsing.createByteAPPGeneral((byte) 13, appdata);
                break;
            case 15:
                value = BluetoothLeDataParsing.createByteAPPGeneral((byte) 15, appdata);
                break;
            case 16:
                value = BluetoothLeDataParsing.createByteAPPGeneral((byte) 16, appdata);
                break;
            case 17:
                value = BluetoothLeDataParsing.createByteAPPSport((byte) 17, appdata);
                break;
            case 18:
                value = BluetoothLeDataParsing.createByteAPPSport((byte) 18, appdata);
                break;

            case 20:
                value = BluetoothLeDataParsing.createByteAPPGeneral((byte) 20, appdata);
                break;
            case 21:
                value = BluetoothLeDataParsing.createByteAPPGeneral((byte) 21, appdata);
                break;
            case 22:
                value = BluetoothLeDataParsing.createByteAPPGeneral((byte) 22, appdata);
                break;
            case 23:
                value = BluetoothLeDataParsing.createByteAPPGeneral((byte) 23, appdata);
                break;
            case 24:
                value = BluetoothLeDataParsing.createByteAPPGeneral((byte) 24, appdata);
                break;
            case 25:
                value = BluetoothLeDataParsing.createByteAPPGeneral((byte) 25, appdata);
                break;
            case 26:
                value = BluetoothLeDataParsing.createByteAPPWeight((byte) 26, appdata);
                break;
            case 28:
                value = BluetoothLeDataParsing.createByteAPPGeneral((byte) 28, appdata);
                break;
            case 0xffff:
                Log.d(TAG, "SYSTEM_SERVICE 0xffff !!!");
                break;
            default:
                Log.d(TAG, "SYSTEM_SERVICE default !!!");
                break;
        }

        if (value != null) {
            setAPPData(value);
        }
    }

    /**
     * Requests one alarm: [2, 1, length 1, index].
     */
    private void getAlarmInfo(int index) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null
                || mConnectionState != BleConstants.STATE_SERVICE_DISCOVERED)
            return;

        Log.d(TAG, "getAlarmInfo index:" + index);

        byte[] value = { 2, 0x01, BytesProcess.int8ToByte(1), (byte) index };

        setAPPData(value);

    }

    /**
     * Type 0 overwrites an alarm: [2, 0, 7, index, four-byte epoch, repeat, enable]. Type 2 adds
     * one without an index: [2, 2, 6, epoch, repeat, enable], and the watch replies with the index
     * it assigned. Type 3 removes: [2, 3, 1, index]. Other types send nothing.
     */
    private void setAlarmInfo(int type, int index, int epochtime, int repeat, int enable) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null
                || mConnectionState != BleConstants.STATE_SERVICE_DISCOVERED) {

            Log.d(TAG, "setAlarmInfo mBluetoothAdapter or mBluetoothGatt is null or connection is not service discover");
            return;
        }
        Log.d(TAG, "setAlarmInfo type:" + type + ", index:" + index + ", epochtime:" + epochtime + ", repeat:" + repeat + ", enable:" + enable);

        byte[] value =null;
        byte[] epochTimeBytes;
        byte repeatByte;
        byte enableByte;

        switch (type) {
            case 0:
                epochTimeBytes = BytesProcess.uint32ToByte(epochtime);
                repeatByte = BytesProcess.uint8ToByte(repeat);
                enableByte = BytesProcess.uint8ToByte(enable);

                value = new byte[10];
                value[0] = 2;
                value[1] = 0;
                value[2] = BytesProcess.int8ToByte(7);
                value[3] = (byte) index;
                // Copies the four epoch bytes into the frame from offset 4, leaving offsets 8 and
                // 9 for the bytes set next.
                value = BytesProcess.mergeBytes(value, epochTimeBytes, 4);
                value[8] = repeatByte;
                value[9] = enableByte;
                break;
            case 2:
                epochTimeBytes = BytesProcess.uint32ToByte(epochtime);
                repeatByte = BytesProcess.uint8ToByte(repeat);
                enableByte = BytesProcess.uint8ToByte(enable);

                value = new byte[9];
                value[0] = 2;
                value[1] = 2;
                value[2] = BytesProcess.int8ToByte(6);
                value = BytesProcess.mergeBytes(value, epochTimeBytes, 3);
                value[7] = repeatByte;
                value[8] = enableByte;
                break;
            case 3:
                value = new byte[4];
                value[0] = 2;
                value[1] = 3;
                value[2] = BytesProcess.int8ToByte(1);
                value[3] = (byte) index;
                break;
            default:
                Log.d(TAG, "setAlarmInfo default !!!");
                break;
        }

        if (value != null) {
            setAPPData(value);
        }

    }

    /**
     * Requests one time zone: [1, 1, length 1, index].
     */
    private void getTimeZoneInfo(int index) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null
                || mConnectionState != BleConstants.STATE_SERVICE_DISCOVERED)
            return;

        Log.d(TAG, "getTimeZoneInfo index:" + index);

        byte[] value = { 1, 0x01, BytesProcess.int8ToByte(1), (byte) index };

        setAPPData(value);
    }

    /**
     * Offsets are in seconds; callers divide the milliseconds from TimeZone by 1000, so UTC+8
     * becomes 28800. The display name must fit in 9 bytes, or nothing is sent.
     */
    private void setTimeZoneInfo(int type, int index, int UTCtime, int DSToffset, String tzDisplayName) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null
                || mConnectionState != BleConstants.STATE_SERVICE_DISCOVERED) {

            Log.d(TAG, "setTimeZoneInfo mBluetoothAdapter or mBluetoothGatt is null or connection is not service discover");
            return;
        }

        Log.d(TAG, "setTimeZoneInfo type:" + type + ", index:" + index + ", UTCtime:" + UTCtime + ", DSToffset:" + DSToffset + ", tzDisplayName:" + tzDisplayName);

        byte[] value =null;
        int tzDisplayNameLength = BytesProcess.stringToByte(tzDisplayName).length;
        byte[] timezone;
        byte[] dstTime;
        byte[] displayName;
        int set_length;
        int add_length;

        Log.d(TAG, "tzDisplayNameLength: " + tzDisplayNameLength);

        if (tzDisplayNameLength > timezoneDisplayNameLimit) {
            Log.d(TAG, "Incorrect timezone display name length: " + tzDisplayName);
            return;
        }

        switch (type) {
            case 0:
                Log.d(TAG, "setTimeZoneInfo APPDATA_OPERATION_SETTING");
                timezone = BytesProcess.int32ToByte(UTCtime);
                dstTime = BytesProcess.int16ToByte(DSToffset);
                displayName = BytesProcess.stringToByte(tzDisplayName);

                Log.d(TAG, "displayName hex value:" + BleUtils.byteToStringBuilder(displayName));

                // A setting frame is [1, 0, n+8, index, four-byte offset, two-byte DST, n, name].
                // Example: "Local" has n = 5, so the frame is 16 bytes with a length byte of 13.
                set_length = tzDisplayNameLength + 11;
                Log.d(TAG, "Total set length:" + set_length);

                value = new byte[set_length];
                value[0] = 1;
                value[1] = 0;
                value[2] = BytesProcess.int8ToByte(tzDisplayNameLength + 8); //data length + set_string_length
                value[3] = (byte) index;
                value = BytesProcess.mergeBytes(value, timezone, 4);
                value = BytesProcess.mergeBytes(value, dstTime, 8);
                value[10] = BytesProcess.int8ToByte(tzDisplayNameLength);
                value = BytesProcess.mergeBytes(value, displayName, 11);
                Log.d(TAG, "setTimeZoneInfo value: " + BleUtils.byteToStringBuilder(value));
                break;
            case 2:
                Log.d(TAG, "setTimeZoneInfo APPDATA_OPERATION_ADD");
                timezone = BytesProcess.int32ToByte(UTCtime);
                dstTime = BytesProcess.int16ToByte(DSToffset);
                displayName = BytesProcess.stringToByte(tzDisplayName);

                Log.d(TAG, "displayName hex value:" + BleUtils.byteToStringBuilder(displayName));

                // An add frame leaves out the index: [1, 2, n+7, offset, DST, n, name]. For
                // "Local" that is 15 bytes with a length byte of 12; the watch replies with the
                // assigned index.
                add_length = tzDisplayNameLength + 10;
                Log.d(TAG, "Total add length:" + add_length);

                value = new byte[add_length];
                value[0] = 1;
                value[1] = 2;
                value[2] = BytesProcess.int8ToByte(tzDisplayNameLength + 7); //data length + add_string_length
                value = BytesProcess.mergeBytes(value, timezone, 3);
                value = BytesProcess.mergeBytes(value, dstTime, 7);
                value[9] = BytesProcess.int8ToByte(tzDisplayNameLength);
                value = BytesProcess.mergeBytes(value, displayName, 10);
                Log.d(TAG, "setTimeZoneInfo value: " + BleUtils.byteToStringBuilder(value));
                break;
            case 3:
                Log.d(TAG, "setTimeZoneInfo APPDATA_OPERATION_REMOVE");
                value = new byte[4];
                value[0] = 1;
                value[1] = 3;
                value[2] = BytesProcess.int8ToByte(1);
                value[3] = (byte) index;
                break;
            default:
                Log.d(TAG, "SYSTEM_SERVICE default !!!");
                break;
        }

        if (value != null) {
            setAPPData(value);
        }

    }

    /**
     * Requests one reminder: [14, 1, length 1, index].
     */
    private void getReminderInfo(int index) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null
                || mConnectionState != BleConstants.STATE_SERVICE_DISCOVERED)
            return;

        Log.d(TAG, "getReminderInfo index:" + index);

        byte[] value = { 14, 0x01, BytesProcess.int8ToByte(1), (byte) index };

        setAPPData(value);

    }

    /**
     * Type 0 sets a reminder in 18 bytes: [14, 0, 15, index, type, start, end, period, enable],
     * with three four-byte times. Type 2 adds one in 17 bytes without an index. Type 3 removes by
     * index. Other types send nothing.
     */
    private void setReminderInfo(int type, int index, int reminderType, int startTime, int endTime, int repeatPeriod, int enable) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null
                || mConnectionState != BleConstants.STATE_SERVICE_DISCOVERED) {

            Log.d(TAG, "setReminderInfo mBluetoothAdapter or mBluetoothGatt is null or connection is not service discover");
            return;
        }
        Log.d(TAG, "setReminderInfo type:" + type + ", index:" + index + ", reminderType:" + reminderType + ", startTime:" + startTime + ", endTime:" + endTime + ", repeatPeriod:" + repeatPeriod + ", enable:" + enable);

        byte[] value =null;
        byte reminderTypeByte;
        byte[] startTimeBytes;
        byte[] endTimeBytes;
        byte[] repeatPeriodBytes;
        byte enableByte;

        switch (type) {
            case 0:
                reminderTypeByte = BytesProcess.uint8ToByte(reminderType);
                startTimeBytes = BytesProcess.uint32ToByte(startTime);
                endTimeBytes = BytesProcess.uint32ToByte(endTime);
                repeatPeriodBytes = BytesProcess.uint32ToByte(repeatPeriod);
                enableByte = BytesProcess.uint8ToByte(enable);

                value = new byte[18];
                value[0] = 14;
                value[1] = 0;
                value[2] = BytesProcess.int8ToByte(15);
                value[3] = (byte) index;
                value[4] = reminderTypeByte;

                value = BytesProcess.mergeBytes(value, startTimeBytes, 5);
                value = BytesProcess.mergeBytes(value, endTimeBytes, 9);
                value = BytesProcess.mergeBytes(value, repeatPeriodBytes, 13);
                value[17] = enableByte;
                break;
            case 2:
                reminderTypeByte = BytesProcess.uint8ToByte(reminderType);
                startTimeBytes = BytesProcess.uint32ToByte(startTime);
                endTimeBytes = BytesProcess.uint32ToByte(endTime);
                repeatPeriodBytes = BytesProcess.uint32ToByte(repeatPeriod);
                enableByte = BytesProcess.uint8ToByte(enable);

                value = new byte[17];
                value[0] = 14;
                value[1] = 2;
                value[2] = BytesProcess.int8ToByte(14);
                value[3] = reminderTypeByte;

                value = BytesProcess.mergeBytes(value, startTimeBytes, 4);
                value = BytesProcess.mergeBytes(value, endTimeBytes, 8);
                value = BytesProcess.mergeBytes(value, repeatPeriodBytes, 12);
                value[16] = enableByte;
                break;
            case 3:
                value = new byte[4];
                value[0] = 14;
                value[1] = 3;
                value[2] = BytesProcess.int8ToByte(1);
                value[3] = (byte) index;
                break;
            default:
                Log.d(TAG, "setReminderInfo default !!!");
                break;
        }

        if (value != null) {
            setAPPData(value);
        }

    }

    /**
     * Sends a label as app-data ID 19 in at most two chunks of 15 bytes. Each chunk carries the
     * index and a byte offset of 0 or 15, and the last chunk ends with a 0 byte. The second
     * parameter is only logged.
     */
    private void setReminderDescription(int index, int offset, String label) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null
                || mConnectionState != BleConstants.STATE_SERVICE_DISCOVERED) {

            Log.d(TAG, "setReminderDescription mBluetoothAdapter or mBluetoothGatt is null or connection is not service discover");
            return;
        }
        Log.d(TAG, "setReminderDescription index:" + index + ", offset:" + offset + ", label:" + label + ", label length:" + label.length());

        try {
            byte[] byteArray = label.getBytes("UTF-8");
            for (int i = 0; i <= 1; i++) {
                byte[] value;
                boolean isEnd = false;
                int length;
                // Example: a 20-byte label sends 15 bytes at offset 0, then an 11-byte frame with
                // 5 bytes and the 0. A 15-byte label sends 15 bytes, then a frame holding only the
                // 0. At 30 bytes or more, the 0 replaces the 30th byte, so 29 bytes are sent.
                if (byteArray.length >= (i + 1) * 15) {
                    value = new byte[20];
                    length = 15;
                } else {
                    isEnd = true;
                    value = new byte[byteArray.length - i * 15 + 6];
                    length = byteArray.length - i * 15 + 1;
                }

                // The second chunk is always the last, so its final slot becomes the terminator
                // even when the label is longer.
                if (i == 1) isEnd = true;
                Log.d(TAG, "setReminderDescription isEnd:" + isEnd + ", length:" + length);

                value[0] = 19;
                value[1] = 0;
                value[2] = BytesProcess.int8ToByte(length + 2);
                value[3] = (byte) index;
                value[4] = (byte) (i * 15);

                for (int j = 0; j < length; j++) {
                    if (isEnd == true && j == (length - 1)) {
                        value[j+5] = 0;
                        setAPPData(value);
                        return;
                    } else {
                        value[j+5] = byteArray[j + i * 15];
                    }
                }
                setAPPData(value);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the UTC time, then the local zone as the first zone, then the saved second zone, each
     * with its offset and DST computed for now. The first zone is added when none is stored or its
     * index is -1; otherwise it is overwritten at its stored index.
     */
    private void setTimeService() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null
                || mConnectionState != BleConstants.STATE_SERVICE_DISCOVERED) {

            Log.d(TAG, "setTimeZoneInfo mBluetoothAdapter or mBluetoothGatt is null or connection is not service discover");
            return;
        }

        // 1. UTC
        setAPPDataInfo(0, 0);

        // 2. FirstTimezone
        CustomizeType.TimeZoneStruct firstTimezone = SPDbTool.FirstTimeZoneSP.getFirstTimeZoneSP(mContext);

        TimeZone localTimezone = TimeZone.getDefault();
        int localRawOffset = localTimezone.getRawOffset() / 1000;

        Date currentDate = Calendar.getInstance().getTime();
        int localDST = 0;
        if (localTimezone.inDaylightTime(currentDate)) {
            localDST = localTimezone.getDSTSavings() / 1000;
        }


        String tz = localTimezone.getID();
        // Captured so the add acknowledgment in onCharacteristicChangeCB can store this ID with
        // the first zone.
        mTimeZone = tz;

        Log.d(TAG, "setTimeService TZ:" + tz);

        if (firstTimezone == null || firstTimezone.getIndex() == -1) {
            // if do not has first timezone before should add local timezone first
            Log.d(TAG, "setTimeService-FirstTimezone-null-add, localRawOffset:" + localRawOffset + ", localDST:" + localDST + ", firstTzDisplayName: " + firstTzDisplayName);
            setTimeZoneInfo(2, 0, localRawOffset, localDST, firstTzDisplayName);
        } else {
            Log.d(TAG, "setTimeService-FirstTimezone-not null-setting" + firstTimezone.toString() + ", localRawOffset:" + localRawOffset + ", localDST:" + localDST);
            setTimeZoneInfo(0, firstTimezone.getIndex(), localRawOffset, localDST, firstTzDisplayName);
        }

        // 3. SecondTimezone
        CustomizeType.TimeZoneStruct secondTimezone = SPDbTool.SecondTimeZoneSP.getSecondTimeZoneSP(mContext);
        if (secondTimezone != null) {
            // Offsets are recomputed from the saved zone ID on each call, so DST changes reach the
            // watch whenever the time service is resent.
            TimeZone timezone = TimeZone.getTimeZone(secondTimezone.getTimezone());
            int secondRawOffset = timezone.getRawOffset() / 1000;
            int secondDST = 0;
            if (timezone.inDaylightTime(currentDate)) {
                secondDST = timezone.getDSTSavings() / 1000;
            }

            String secondDisplayName = secondTimezone.getDisplayName();

            Log.d(TAG, "setTimeService-SecondTimeZoneSP-not null-add, secondTimezone:" + secondTimezone.toString()
                    + ", secondRawOffset:" + secondRawOffset + ", secondDST:" + secondDST + ", secondDisplayName: " + secondDisplayName);
            setTimeZoneInfo(0, secondTimezone.getIndex(), secondRawOffset, secondDST, secondDisplayName);
        }
    }

    /**
     * App-data ID 28 is set to 1 for the 24-hour format and 0 otherwise.
     */
    private void setTimeFormatInfo () {
        boolean is24 = DateFormat.is24HourFormat(getApplicationContext());
        setAPPDataInfo(28, is24 ? 1 : 0);
    }

    /**
     * App-data ID 21 is set to 7 only for language zh with country TW; every other locale sends 0.
     */
    private void setMultilingualService() {
        Log.d(TAG, "Enter setMultilingualService");

        int iLang = 0;
        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        Log.d(TAG, "setMultilingualService lang:" + lang + " country:" + country);

        switch (lang)
        {
            case "zh" :
                if (country.compareTo("TW") == 0) {
                    iLang = 7;
                }
                break;
            default :
                //Default setting
                break;
        }
        setAPPDataInfo(21, iLang);
        Log.d(TAG, "Leave setMultilingualService");
    }

    /**
     * Every app-data frame goes through the queue to APPDATA_CONTROL_POINT, and replies arrive on
     * APPDATA_NOTIFICATION.
     */
    private void setAPPData(byte[] value) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null
                || mConnectionState != BleConstants.STATE_SERVICE_DISCOVERED || value == null)
            return;

        BluetoothGattService mBluetoothGattService = mBluetoothGatt.getService(UUID.fromString (BleUUID.APPDATA_SERVICE));
        if (mBluetoothGattService != null) {
            BluetoothGattCharacteristic mCharacteristic = mBluetoothGattService.getCharacteristic(UUID.fromString (BleUUID.APPDATA_CONTROL_POINT));
            if (mCharacteristic != null) {
                Log.d(TAG, "setAPPData hex value:" + BleUtils.byteToStringBuilder(value));
                writeCharacteristic(mCharacteristic, value);
            }

        }
    }

    /**
     * Runs a fixed set, get, add, overwrite and remove sequence for app data, time zones, alarms
     * and reminders. The 200 ms sleeps block the caller only. The writes themselves wait in the
     * GattThread queue, so the sleeps only space out the enqueuing.
     */
    private void testAppDataService() {

        setAPPDataInfo(0, 0);

        setAPPDataInfo(3, 19710101);
        setAPPDataInfo(4, 0);
        setAPPDataInfo(5, 175);
        setAPPDataInfo(6, 72);

        setAPPDataInfo(8, 0);

        setAPPDataInfo(9, 3000);
        setAPPDataInfo(10, 4000);
        setAPPDataInfo(11, 5000);
        setAPPDataInfo(12, 6000);

        setAPPDataInfo(13, 3);

        setAPPDataInfo(22, 121);
        setAPPDataInfo(23, 70);
        setAPPDataInfo(24, 125);
        setAPPDataInfo(25, 65);
        setAPPDataInfo(26, 0x3ff);

        waitTimeout(200);

        getAPPDataInfo(0);
        getAPPDataInfo(3);
        getAPPDataInfo(4);
        getAPPDataInfo(5);
        getAPPDataInfo(6);
        getAPPDataInfo(7);
        getAPPDataInfo(8);
        getAPPDataInfo(9);
        getAPPDataInfo(10);
        getAPPDataInfo(11);
        getAPPDataInfo(12);
        getAPPDataInfo(13);
        getAPPDataInfo(22);
        getAPPDataInfo(23);
        getAPPDataInfo(24);
        getAPPDataInfo(25);
        getAPPDataInfo(26);

        waitTimeout(200);

        int timezone = TimeZone.getDefault().getRawOffset() / 1000;
        Date currentDate = Calendar.getInstance().getTime();
        int dst = 0;
        if (TimeZone.getDefault().inDaylightTime(currentDate)) {
            dst = TimeZone.getDefault().getDSTSavings() / 1000;
        }

        setTimeZoneInfo(2, 0, timezone, dst, "Local");

        waitTimeout(200);

        getTimeZoneInfo(0);

        waitTimeout(200);

        setTimeZoneInfo(0, 0, 3600, 1000, "Local");

        waitTimeout(200);

        getTimeZoneInfo(0);

        waitTimeout(200);

        setTimeZoneInfo(3, 0, 0, 0, "Local");

        waitTimeout(200);

        int epochTime = BleUtils.convertTimeToEpoch(10, 10);
        int epochTime2 = BleUtils.convertTimeToEpoch(5, 5);

        setAlarmInfo(2, 0, epochTime, 0, 1);
        waitTimeout(200);
        getAlarmInfo(0);
        waitTimeout(200);
        setAlarmInfo(0, 0, epochTime2, 0, 1);
        waitTimeout(200);
        getAlarmInfo(0);
        setAlarmInfo(3, 0, 0, 0,0);
        waitTimeout(200);

        int startTime = BleUtils.convertTimeToEpoch(10, 0);
        int endTime = BleUtils.convertTimeToEpoch(23, 0);
        int period = BleUtils.convertTimeToEpoch(60);

        setReminderInfo(2, 0, 0, startTime, endTime, period, 1);
        waitTimeout(200);
        getReminderInfo(0);
        waitTimeout(200);
        setReminderInfo(0, 0, 0, 0, 1000, 5566, 1);
        waitTimeout(200);
        getReminderInfo(0);
        waitTimeout(200);
        setReminderInfo(3, 0, 0, 0, 0,0,0);
        waitTimeout(200);

    }

    /**
     * Sends [type, 1 or 0] to HEALTH_CONTROL_POINT to switch one health stream on or off. Nothing
     * is sent unless services are discovered.
     */
    private void setHealthDataInfo(int type, boolean enable) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null
                || mConnectionState != BleConstants.STATE_SERVICE_DISCOVERED) {
            return;
        }
        Log.d(TAG, "setHealthDataInfo type:" + type + ", enable:" + enable);

        byte[] value = new byte[2];
        value[0] = (byte)type;
        value[1] = enable ? (byte)1:(byte)0;

        BluetoothGattService mBluetoothGattService = mBluetoothGatt.getService(UUID.fromString (BleUUID.HEALTH_SERVICE));
        if (mBluetoothGattService != null) {
            BluetoothGattCharacteristic mCharacteristic = mBluetoothGattService.getCharacteristic(UUID.fromString (BleUUID.HEALTH_CONTROL_POINT));
            if (mCharacteristic != null) {
                Log.d(TAG, "setHealthDataInfo hex value:" + BleUtils.byteToStringBuilder(value));
                writeCharacteristic(mCharacteristic, value);
            }

        }

    }

    /**
     * Keeps the label only when enabling type 4 or 5, then sends the same frame as
     * setHealthDataInfo. The write acknowledgment in onCharacteristicWrite resets or flushes the
     * matching buffer.
     */
    private void setRawDataInfo(int type, boolean enable, String index) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null
                || mConnectionState != BleConstants.STATE_SERVICE_DISCOVERED) {
            return;
        }
        Log.d(TAG, "setRawDataInfo type:" + type + ", enable:" + enable + ", index:" + index);

        if (enable) {
            if (type == 4) {
                mRawStepIndex = index;
            } else if (type == 5) {
                mRawHRIndex = index;
            }
        }

        byte[] value = new byte[2];
        value[0] = (byte)type;
        value[1] = enable ? (byte)1:(byte)0;

        BluetoothGattService mBluetoothGattService = mBluetoothGatt.getService(UUID.fromString (BleUUID.HEALTH_SERVICE));
        if (mBluetoothGattService != null) {
            BluetoothGattCharacteristic mCharacteristic = mBluetoothGattService.getCharacteristic(UUID.fromString (BleUUID.HEALTH_CONTROL_POINT));
            if (mCharacteristic != null) {
                Log.d(TAG, "setHealthDataInfo hex value:" + BleUtils.byteToStringBuilder(value));
                writeCharacteristic(mCharacteristic, value);
            }

        }

    }

    /**
     * Alternates on each call: an even count enables health type 0 and an odd count disables it.
     */
    private void testHealthDataService() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null
                || mConnectionState != BleConstants.STATE_SERVICE_DISCOVERED) {

            return;
        }

        if (mTestHealthCount % 2 == 0) {
            setHealthDataInfo(0, true);
        } else {
            setHealthDataInfo(0, false);
        }
       mTestHealthCount++;
    }

    /**
     * Status 1 flushes the remaining samples with that status, even an empty list, and clears the
     * buffer. Status 0 appends one sample and flushes with status 0 once the list passes 100
     * entries, so every 101st sample triggers a save.
     */
    private void processRawStepData(CustomizeType.RawStepStruct steps, int status, String index) {
        synchronized (mRawStepDataList) {
            if (status == 1) {
                Log.d(TAG, "processRawStepData End");
                if (mRawStepDataList.size() >= 0) {
                    Command command = new SaveRawStepDataCommand(mContext, mRawStepDataList, status, index);
                    mThreadPool.service(command);
                    mRawStepDataList.clear();
                    Log.d(TAG, "mRawStepCount:" + mRawStepCount);
                }
            } else {
                if (steps != null) {
                    mRawStepDataList.add(steps);
                    ++mRawStepCount;
                    if (mRawStepDataList.size() > 100) {
                        Command command = new SaveRawStepDataCommand(mContext, mRawStepDataList, status, index);
                        mThreadPool.service(command);
                        mRawStepDataList.clear();
                    }
                }
            }
        }
    }

    /**
     * Same batching as processRawStepData, for heart-rate samples.
     */
    private void processRawHRData(CustomizeType.RawHRStruct hrs, int status, String index) {
        synchronized (mRawHRDataList) {
            if (status == 1) {
                Log.d(TAG, "processRawHRData End");
                if (mRawHRDataList.size() >= 0) {
                    Command command = new SaveRawHRDataCommand(mContext, mRawHRDataList, status, index);
                    mThreadPool.service(command);
                    mRawHRDataList.clear();
                    Log.d(TAG, "mRawHRCount:" + mRawHRCount);
                }
            } else {
                if (hrs != null) {
                    mRawHRDataList.add(hrs);
                    ++mRawHRCount;
                    if (mRawHRDataList.size() > 100) {
                        Command command = new SaveRawHRDataCommand(mContext, mRawHRDataList, status, index);
                        mThreadPool.service(command);
                        mRawHRDataList.clear();
                    }
                }
            }
        }
    }

    /**
     * Builds an 8-byte source frame: event, flag, category, count, then the notification ID low
     * byte first. Example: ID 0x01020304 becomes 04 03 02 01. The watch then asks for attributes
     * on the control point, and the reply comes from NOTIFICATION_SAMPLE_HASH.
     */
    private void setNotificationSourceInfo(int eventID, int eventFlag, int categoryID, int categoryCount, int notificationID) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null
                || mConnectionState != BleConstants.STATE_SERVICE_DISCOVERED) {
            return;
        }

        Log.d(TAG, "setNotificationInfo eventID:" + eventID + ", eventFlag:" + eventFlag + ", categoryID:" + categoryID + ", categoryCount:" + categoryCount + ", notificationID:" + notificationID);
        byte[] value = {(byte) (eventID & 0xFF) , (byte) (eventFlag & 0xFF), (byte) (categoryID & 0xFF), (byte)categoryCount, (byte) (notificationID & 0xFF), (byte) ((notificationID >> 8) & 0xFF), (byte) ((notificationID >> 16) & 0xFF), (byte) ((notificationID >> 24) & 0xFF) };

        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString (BleUUID.NOTIFICATION_SERVICE));
        if (service != null) {
            BluetoothGattCharacteristic mCharacteristic = service.getCharacteristic(UUID.fromString (BleUUID.NOTIFICATION_SOURCE));
            if (mCharacteristic != null) {
                Log.d(TAG, "setNotificationSourceInfo hex value:" + BleUtils.byteToStringBuilder(value));
                writeCharacteristic(mCharacteristic, value);
            }

        }
    }


    /**
     * Frames up to 20 bytes are queued whole. Longer frames are cut into 20-byte chunks that are
     * queued in order. Example: 45 bytes gives ceil(2.25) = 3 chunks of 20, 20 and 5.
     */
    private void setNotificationData(byte[] value) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null
                || mConnectionState != BleConstants.STATE_SERVICE_DISCOVERED || value == null)
            return;

        BluetoothGattService mBluetoothGattService = mBluetoothGatt.getService(UUID.fromString (BleUUID.NOTIFICATION_SERVICE));
        if (mBluetoothGattService != null) {
            BluetoothGattCharacteristic mCharacteristic = mBluetoothGattService.getCharacteristic(UUID.fromString (BleUUID.NOTIFICATION_DATA));
            if (mCharacteristic != null) {

                if (value.length <= 20) {
                    Log.d(TAG, "setNotificationData hex value:" + BleUtils.byteToStringBuilder(value));
                    writeCharacteristic(mCharacteristic, value);
                } else {
                    int loopcount = (int)Math.ceil(value.length / 20.0);

                    Log.d(TAG, "setNotificationData loopcount:" + loopcount + ", length:" + value.length);

                    for(int i = 0; i < loopcount; ++i) {
                        byte[] data;
                        if( (i+1)*20 <= value.length ) {
                            data = Arrays.copyOfRange(value, i*20, (i+1)*20 );
                        } else {
                            data = Arrays.copyOfRange(value, i*20, value.length );
                        }
                        Log.d(TAG, "setNotificationData hex value:" + BleUtils.byteToStringBuilder(data));
                        writeCharacteristic(mCharacteristic, data);
                    }
                }


            }
        }
    }

    /**
     * Only stores the content, replacing any entry with the same ID. The watch learns of it
     * through setNotificationSourceInfo.
     */
    private void writeNotificationData(int notificationID, String title, String subtitle, String message, String message_size, String date, String pos_action_label, String nega_action_label, int count, int category) {
        CustomizeType.NotificationStruct notification = new CustomizeType.NotificationStruct(title, subtitle, message, message_size, date, pos_action_label, nega_action_label,  count, category);

        NOTIFICATION_SAMPLE_HASH.put(notificationID, notification);

    }

    /**
     * An unknown ID is ignored; the watch is not told here.
     */
    private void removeNotificationData(int notificationID) {
        if (NOTIFICATION_SAMPLE_HASH.containsKey(notificationID))
            NOTIFICATION_SAMPLE_HASH.remove(notificationID);
    }

    /**
     * Re-announces every stored notification with event 0 and flag 0x04, using its own category
     * and count.
     */
    private void syncDataWithWatch() {
        for(Map.Entry<Integer, CustomizeType.NotificationStruct> entry : NOTIFICATION_SAMPLE_HASH.entrySet()) {
            int id = entry.getKey();
            CustomizeType.NotificationStruct value = entry.getValue();

            setNotificationSourceInfo(0, 0x04, value.iCategory, value.iCount, id );
        }
    }

    /**
     * Cycles the notification ID through 0 to 99 on successive calls.
     */
    private void testNotificationService() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null
                || mConnectionState != BleConstants.STATE_SERVICE_DISCOVERED) {
            return;
        }

        int number = mTestNotificationCount % 100;
        setNotificationSourceInfo(0, 2, 1, 0, number);
        mTestNotificationCount++;
    }

    /**
     * Runs on GattThread under mGattObjectLock, so discovery cannot overlap a close runnable. The
     * last-connection record is written even when the client is already gone.
     */
    private void onStateChange_Connect () {

        mThreadHandler.post (new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "[--Client--] onStateChange_Connect In");

                synchronized(mGattObjectLock) {
                    Log.d(TAG, "[--Client--] onStateChange_Connect Sync");
                    if (mBluetoothGatt != null) {
                        Log.d(TAG, "[--Client--] Call discoverServices in");
                        boolean status = mBluetoothGatt.discoverServices();
                        Log.d(TAG, "[--Client--] Call discoverServices out /status:" + status);
                    }
                }

                SPDbTool.LastConnectionSP.setLastConnectionSP(mContext);

                Log.d(TAG, "[--Client--] onStateChange_Connect Out");
            }
        });

    }

    /**
     * Runs on GattThread after a complete service list arrives. An unbonded device is bonded
     * first, with a wait of up to 15 s. After a 1 s pause, queued requests are dropped and the
     * busy flag is reset before initServiceSetting queues the setup frames.
     */
    private void onServiceDiscoveredCB() {

        Log.d(TAG, "[--Client--] onServiceDiscoveredCB In");

        // The pair step read here is discarded.
        SPDbTool.PairStepSP.getPairStepSP(
                mContext);

        if(mDevice != null && mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
            createBond();

            Log.d(TAG, "mBondingLock-in");
            synchronized (mBondingLock) {

                try {
                    Log.d(TAG, "mBondingLock-lock");
                    mBondingLock.wait(15 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "[--Client--] PAIR_PAIRING bond state : " + getBondState());
            }

            Log.d(TAG, "mBondingLock-out");
        }

        // Drop any commands queued before the services were discovered.
        waitTimeout(1000);

        Log.d(TAG, "[--Client--] OnServiceDiscoveredCB Reset Queue");

        txQueue.clear();
        txQueueProcessing = false;

        initServiceSetting();

        Log.d(TAG, "[--Client--] mOnServiceDiscoveredCB Out");

    }

    /**
     * Records the time of the drop and flushes only non-empty raw buffers, with status 1, clearing
     * their labels.
     */
    private void onStateChange_Disconnect() {

        Log.d(TAG, "[--Client--] onStateChange_Disconnect In");

        SPDbTool.LastConnectionSP.setLastConnectionSP(
                mContext);

        if (mRawStepDataList.size() > 0) {
            processRawStepData(null, 1, mRawStepIndex);
            mRawStepIndex = "";
            mRawStepCount = 0;
        }

        if (mRawHRDataList.size() > 0) {
            processRawHRData (null, 1, mRawHRIndex);
            mRawHRIndex = "";
            mRawHRCount = 0;
        }

        Log.d(TAG, "[--Client--] onStateChange_Disconnect Out");

    }

    /**
     * Starts GattThread and its handler before anything can post to mThreadHandler. It then
     * registers both receivers, schedules the midnight alarm and creates the fit writer.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");

        // init Application Context
        mContext = getApplicationContext();

        mSemaphoreThread = new HandlerThread("SemaphoreThread");

        mSecondThread = new HandlerThread("GattThread");
        mSecondThread.start();
        mThreadHandler = new Handler(mSecondThread.getLooper());

        mThreadPool = WorkerThreadPool.getInstance();
        MyService.registerReceiver(this, (MyBroadcastReceiver) mPairingReceiver);
        MyService.registerReceiver(this, (MyBroadcastReceiver) mBondingReceiver);

        //set calendar at 00:00AM
        setupDateChangeAlarm(this);

        fitWriter = new HealthFitWriter(mContext);

        MyService.startForeground(this);
    }

    /**
     * Tears down the link, adapter references, alarm, receivers and threads. It then starts the
     * service again.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        disconnect();
        closeAll();
        removeDateChangeAlarm();

        unregisterReceiver(mPairingReceiver);
        unregisterReceiver(mBondingReceiver);

        if (mSemaphoreHandler != null)
            mSemaphoreHandler.removeCallbacksAndMessages(null);
        mThreadHandler.removeCallbacksAndMessages(null);

        // quitSafely is only available from API 18
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mSemaphoreThread.quitSafely();
            mSecondThread.quitSafely();
        } else {
            mSemaphoreThread.quit();
            mSecondThread.quit();
        }

        Intent serviceIntent = new Intent(this, BLEService.class);
        MyService.startService(this, serviceIntent);
    }

    /**
     * Handles actions sent by startService. A null action with pair step 2 keeps the link alive.
     * Time and language actions run only while connected. The Bluetooth-off actions mark the link
     * down and broadcast disconnected or unpaired. START_STICKY may redeliver a null intent, which
     * the first check skips.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String type = intent.getAction();

            if (type == null && SPDbTool.PairStepSP.getPairStepSP(mContext) == 2) {
                Log.d(TAG, "onStartCommand connect");
                keepConnect();
            } else if (type != null && type.equals(BleConstants.ACTION_NOTIFICATION_WRITE)) {
                Log.d(TAG, "onStartCommand ACTION_NOTIFICATION_WRITE");

                Bundle b = intent.getExtras();
                if (b != null) {
                    // Missing integer extras default to -1; the content is stored first, then the
                    // watch is told about it.
                    writeNotificationDataFromNService(b.getInt("nid",-1), b.getString("title"), b.getString("subtitle"), b.getString("message"), b.getString("size"), b.getString("data"), b.getString("plabel"), b.getString("nlabel"), b.getInt("count", -1), b.getInt("category", -1), b.getInt("eid", -1), b.getInt("eflag",-1), b.getInt("ecategory", -1), b.getInt("ecount",-1), b.getInt("enid",-1));
                }
            } else if (type != null && type.equals(BleConstants.ACTION_NOTIFICATION_REMOVE)) {
                Log.d(TAG, "onStartCommand ACTION_NOTIFICATION_REMOVE");

                Bundle b = intent.getExtras();
                if (b != null) {
                    removeNotificationDataFromNService(b.getInt("nid",-1), b.getInt("eid", -1), b.getInt("eflag",-1), b.getInt("ecategory", -1), b.getInt("ecount",-1), b.getInt("enid",-1));
                }
            } else if (type != null && type.equals(BleConstants.ACTION_BLESERVICE_BUGREPORT) && getConnectState() >= BleConstants.STATE_CONNECTED) {
                Log.d(TAG, "onStartCommand BLESERVICE_BUGREPORT");

            } else if (type != null && type.equals(BleConstants.ACTION_BLESERVICE_TIMECHANGE) && getConnectState() >= BleConstants.STATE_CONNECTED) {
                Log.d(TAG, "onStartCommand ACTION_BLESERVICE_TIMECHANGE");
                setTimeService();
                setTimeFormatInfo();
                setupDateChangeAlarm(this);
            } else if (type != null && type.equals(BleConstants.ACTION_BLESERVICE_LANGUAGECHANGE) && getConnectState() >= BleConstants.STATE_CONNECTED) {
                Log.d(TAG, "onStartCommand ACTION_BLESERVICE_LANGUAGECHANGE");
                setMultilingualService();
            } else if (type != null && BleConstants.ACTION_BT_CLOSING.equals(type)) {
                Log.d(TAG, "onStartCommand ACTION_BT_CLOSING");

                closeGattClientNoDelaySleep();
            } else if (type != null && BleConstants.ACTION_BT_CLOSED_MANUALLY.equals(type)) {
                Log.d(TAG, "onStartCommand ACTION_BT_CLOSED_MANUALLY");

                // Closing manually drops only the adapter references; any client object stays
                // until a close runnable or onTaskRemoved clears it.
                mConnectionState = BleConstants.STATE_DISCONNECTED;
                closeAll();
                if(isPaired()) {
                    String intentAction = BleConstants.ACTION_GATT_DISCONNECTED;
                    broadcastUpdate(intentAction);
                } else {
                    String intentAction = BleConstants.ACTION_BLE_UNPAIRED;
                    broadcastUpdate(intentAction);
                }

            } else if (type != null && BleConstants.ACTION_BT_CLOSED.equals(type)) {
                Log.d(TAG, "onStartCommand ACTION_BT_CLOSED");

                mConnectionState = BleConstants.STATE_DISCONNECTED;
                closeGattClient();
                closeAll();
                if(isPaired()) {
                    String intentAction = BleConstants.ACTION_GATT_DISCONNECTED;
                    broadcastUpdate(intentAction);
                } else {
                    String intentAction = BleConstants.ACTION_BLE_UNPAIRED;
                    broadcastUpdate(intentAction);
                }
            } else if (type != null && BleConstants.ACTION_FOTA_BT_CLOSED.equals(type)) {
                Log.d(TAG, "onStartCommand ACTION_FOTA_BT_CLOSED");
                closeGattClient();
            }
        }

        return START_STICKY;
    }

    /**
     * Reconnects only for a fully paired device (pair step 2) and returns the same stub to every
     * client.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");

        if (SPDbTool.PairStepSP.getPairStepSP(mContext) == 2) {
            keepConnect();
        }

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "unBind");
        return super.onUnbind(intent);
    }

    /**
     * Closes the client directly on the calling thread, pausing 1 s between disconnect and close.
     * It then schedules a one-shot restart of this service 5 s later, on the elapsed-time clock
     * without waking the device.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");

        if (mBluetoothGatt != null) {
            Log.d(TAG, "[--Client--] closeGatt");
            try {
                isAutoConnect = true;
                mBluetoothGatt.disconnect();
                waitTimeout(1000);
                mBluetoothGatt.close();
            } catch (Exception e) {
                Log.e(TAG, "[--Client--] closeGatt Exception: ", e);
            }

            mConnectionState = BleConstants.STATE_DISCONNECTED;
            mBluetoothGatt = null;
        }

        // restart service if kill task manager
        Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Schedules an exact wake-up alarm for the next local midnight. Example: 22:30 on one day
     * gives 00:00:00.000 the next day. Request code 1 with FLAG_UPDATE_CURRENT makes each call
     * replace the earlier alarm.
     */
    public static void setupDateChangeAlarm(Context context) {

        Intent intent = new Intent(context, BypassReceiver.class);
        intent.setAction(BleConstants.ACTION_BLE_DATECHANGE);

        Calendar c;
        c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        PendingIntent pi = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
    }

    /**
     * Builds the same intent and request code as setupDateChangeAlarm, so the PendingIntent
     * matches the scheduled one and the cancel applies to it.
     */
    private void removeDateChangeAlarm() {

        Intent intent = new Intent(this, BypassReceiver.class);
        intent.setAction(BleConstants.ACTION_BLE_DATECHANGE);
        PendingIntent pi = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(pi);

    }

    /**
     * Stores the content before announcing it, so an attribute request that follows immediately
     * finds the entry.
     */
    private void writeNotificationDataFromNService(int notificationID, String title, String subtitle, String message, String message_size, String date, String pos_action_label, String nega_action_label, int count, int category, int eID, int eFlag, int eCategoryID, int eCount, int eNid) {
        writeNotificationData(notificationID, title, subtitle, message, message_size, date, pos_action_label, nega_action_label,  count, category);
        setNotificationSourceInfo(eID, eFlag, eCategoryID, eCount, eNid);
    }

    /**
     * Removes the stored content, then sends the event the caller supplied.
     */
    public void removeNotificationDataFromNService (int notificationID, int eID, int eFlag, int eCategoryID, int eCount, int eNid) {
        removeNotificationData(notificationID);
        setNotificationSourceInfo(eID, eFlag, eCategoryID, eCount, eNid);
    }

}
