/*
 * Bridges a React Native JavaScript layer to a Bluetooth LE wearable service and to local
 * health-data storage. The constructor starts and binds BLEService through the IBLEService AIDL
 * interface and registers two broadcast receivers. Most @ReactMethod calls first run bleInitial,
 * then forward to mBluetoothLeService and only print a RemoteException. Pairing is a step machine:
 * pairDevice stores the user's settings, runPairStep moves from ZERO_STEP to FINAL_STEP, mReceiver
 * advances each step from the service's broadcasts, and mPairTimer reports a failure code if the
 * sequence stalls. Results go back to JavaScript through callbacks, promises or events emitted by
 * sendEvent.
 */
package com.galdador.android.liquidlife.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.galdador.android.liquidlife.MainApplication;
import com.galdador.android.liquidlife.MyBroadcastReceiver;
import com.galdador.android.liquidlife.MyService;
import com.galdador.android.liquidlife.db.BLEDBConstants;
import com.galdador.android.liquidlife.db.SPDbTool;
import com.galdador.android.liquidlife.fota.FotaService;
import com.galdador.android.liquidlife.fota.IFOTAService;
import com.galdador.android.liquidlife.gomore.GomoreManager;
import com.galdador.android.liquidlife.gomore.GomoreProfile;
import com.galdador.android.liquidlife.sync.Profile;
import com.galdador.android.liquidlife.util.SharedPrefHelper;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Registered with React Native under the name returned by getName; it also listens to activity
 * results and host lifecycle, but those callbacks only log.
 */
public class BleManager extends ReactContextBaseJavaModule implements ActivityEventListener, LifecycleEventListener {
    private static final String TAG = "BleManager";
    /**
     * Request code sent with the enable-Bluetooth intent in enableBT; onActivityResult logs the
     * request code only when the result code is 0.
     */
    private static final int REQUEST_ENABLE_BT = 0;

    //Pair
    private static final int BATTERY_CHARGER_CONNECT = 1; //Battery status check

    /**
     * Pairing progress values kept in mCurrentPairingStep. runPairStep sets them in order, and
     * doPowerCheck and doSetAPPdata compare against them, so work for one step does not run once
     * pairing has moved on or been reset to -1.
     */
    private static final int ZERO_STEP = 0;
    private static final int FIRST_STEP = ZERO_STEP + 1;    //Battery status check:1
    private static final int SECOND_STEP = FIRST_STEP + 1;  //Service discovery:2
    private static final int THIRD_STEP = SECOND_STEP + 1;  //Change MODE for setup:3
    private static final int FINAL_STEP = THIRD_STEP + 1;   //Complete:4

    private static final int LOWER_BATTERY_LEVEL_LIMIT = 90;

    /**
     * Both handlers post to the main looper. mHandler carries the scan stop timer and the delayed
     * restart in reconnectBle, while mPairingHandler carries only mPairTimer, so removeCallbacks
     * on one cannot cancel the other's work.
     */
    private final Handler mHandler;
    private final Handler mPairingHandler;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Devices already reported during the current scan; onScanResult uses it to emit each device
     * once, and it is cleared whenever a scan is stopped with a scanner present.
     */
    private final ArrayList<BluetoothDevice> mBluetoothDevices;
    /**
     * True from a scan start until stopScan or mScanTimer clears it; startScan and stopScan refuse
     * to act when it already has the requested value.
     */
    private boolean mScanning = false;
    private final ReactContext mContext;

    /**
     * -1 means no pairing is in progress; onPairingResult resets this and both battery fields to
     * -1 for every result code.
     */
    private int mCurrentPairingStep = -1;
    private int mCurrentBatteryStatus = -1;
    private int mCurrentBatteryLevel = -1;
    /**
     * Set and cleared by mServiceConnection; bleInitial reads it to decide whether it still has to
     * wait on bindlock.
     */
    private boolean connected = false;
    /**
     * Monitor on which bleInitial waits up to 1000 ms and which onServiceConnected notifies once
     * the proxy is stored.
     */
    private Object bindlock = new Object();

    /**
     * Settings written during THIRD_STEP. pairDevice and rePairLeapWare fill it, and
     * onPairingResult clears it for every code, success or failure.
     */
    private CustomizeType.APPDataStruct mAPPData;
    /**
     * The last pairDevice arguments plus the device address, kept after a failed result so
     * rePairLeapWare can try again; only result 0 clears it.
     */
    private CustomizeType.RepairDataStruct mRepairAPPData;
    private BluetoothManager mBluetoothManager;

    /**
     * AIDL proxy to BLEService; null until onServiceConnected and again after
     * onServiceDisconnected, which is why each forwarding method checks it.
     */
    private IBLEService mBluetoothLeService;
    private IFOTAService mFotaService;

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.d(TAG, "mServiceConnection onServiceConnected");
            // The proxy is stored before connected is set and bindlock is notified, so a thread
            // woken in bleInitial already sees a usable mBluetoothLeService.
            mBluetoothLeService = IBLEService.Stub.asInterface(service);
            connected = true;

            synchronized (bindlock) {
                bindlock.notify();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "mServiceConnection onServiceDisconnected");
            // With the proxy null again, the next bleInitial call starts and binds the service
            // anew.
            mBluetoothLeService = null;
            connected = false;
        }
    };

    /**
     * Firmware image location passed to FotaService as sel_file_path; the constructor builds it
     * from the package's raw resource named image.
     */
    private String mSelectFileUri = null;
    /**
     * Set only by fotaUpgrade and checked by CleanFota, so unbindService runs at most once for
     * each fotaUpgrade binding.
     */
    private boolean mFotaServiceRegisted = false;

    // Code to manage Service lifecycle.
    private final ServiceConnection mFotaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.d(TAG, "mFotaServiceConnection onServiceConnected");
            // Arrives on the main thread; fotaUpgrade and FotaManagerInit wait about a second on
            // mStartFotaLock and then read the field, treating null as a failed bind.
            mFotaService = IFOTAService.Stub.asInterface(service);

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "mFotaServiceConnection onServiceDisconnected");
            mFotaService = null;
        }
    };

    /**
     * Static, so one lock is shared by every BleManager instance; WaitForTimeoutThread notifies it
     * after its sleep.
     */
    private static final Object mStartFotaLock = new Object();

    /**
     * Fetches manager, adapter, scanner and handlers before registering the receivers, then calls
     * bleInitial so the BLE service is started and bound when Bluetooth is already on. The scanner
     * stays null when there is no adapter and is fetched later in scanLeDevice.
     */
    public BleManager(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;

        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mHandler = new Handler(mContext.getMainLooper());
        mPairingHandler = new Handler(mContext.getMainLooper());
        mBluetoothLeScanner = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;
        mBluetoothDevices = new ArrayList<>();
        mContext.addLifecycleEventListener(this);
        mContext.addActivityEventListener(this);
        // Both receivers go through MyService with the actions each lists in actions(); the casts
        // hold because each field is built as a MyBroadcastReceiver.
        MyService.registerReceiver(mContext, (MyBroadcastReceiver) mReceiver);
        MyService.registerReceiver(mContext, (MyBroadcastReceiver) mRepairReceiver);

        mSelectFileUri = "android.resource://" + mContext.getPackageName() + "/raw/image";

        Log.d(TAG, "BleManager initialized:" + reactContext.getClass().toString());

        bleInitial();
    }

    /**
     * Acts only when bleInitial succeeds: it sends BLEService the ACTION_BT_CLOSED action and,
     * 3000 ms later, starts the service again with a plain intent. With Bluetooth off or no
     * adapter nothing is sent.
     */
    @ReactMethod
    public void reconnectBle() {
        if(bleInitial()) {
            Intent i = new Intent(mContext, BLEService.class);
            i.setAction(BleConstants.ACTION_BT_CLOSED);
            MyService.startService(mContext, i);

            // The Runnable is not kept in a field, so once posted nothing in this class can cancel
            // the delayed restart.
            mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(mContext, BLEService.class);
                MyService.startService(mContext, i);
            }
            }, 3000);
        }
    }

    @Override
    public String getName() {
        return "BleManager";
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * Result code 0 is Activity.RESULT_CANCELED, for example when the user declines the request
     * started by enableBT; other results are ignored.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (resultCode == 0) {
            Log.v(TAG, "onActivityResult: " + requestCode);
        }
    }

    @Override
    public void onHostResume() {
        Log.d(TAG, "onHostResume");
    }

    @Override
    public void onHostPause() {
        Log.d(TAG, "onHostPause");
    }

    @Override
    public void onHostDestroy() {
        Log.d(TAG, "onHostDestroy");
    }

    /**
     * Emits through RCTNativeAppEventEmitter and drops the event without notice when no JavaScript
     * instance is active, so events raised before the bridge is ready or after teardown are lost;
     * params may be null.
     */
    private void sendEvent(String eventName, @Nullable WritableMap params) {
        ReactContext reactContext = getReactApplicationContext();
        if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
            reactContext.getJSModule(RCTNativeAppEventEmitter.class).emit(eventName, params);
        }
    }

    /**
     * Returns false when the BluetoothManager or adapter can't be obtained or Bluetooth is off.
     * Otherwise it starts and binds BLEService if there is no proxy and returns true even if the
     * bind has not finished within the wait, so callers must still check mBluetoothLeService for
     * null.
     */
    private boolean bleInitial() {
        // init bluetooth adapter
        if (mBluetoothManager == null) {
            // Manager and adapter are looked up again here, so a later call can succeed after the
            // constructor found neither.
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.d(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Log.d(TAG, "Unable to obtain a BluetoothAdapter.");
                return false;
            }
        }

        if (!mBluetoothAdapter.isEnabled()) {
            Log.d(TAG, "Bluetooth is disable.");
            return false;
        }

        if(mBluetoothLeService == null) {
            final Intent gattServiceIntent = new Intent(mContext, BLEService.class);
            // The service is started as well as bound, so under Android's rules it keeps running
            // after this module unbinds or is gone.
            MyService.startService(mContext, gattServiceIntent);
            mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

            // Sleeps 50 ms, then waits up to one more second on bindlock unless onServiceConnected
            // has already set connected; a notify from that callback ends the wait early.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(connected == false) {
                synchronized (bindlock) {
                    try {
                        bindlock.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return true;
    }

//custom
    private final Runnable mScanTimer = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "mScanTimer");
            // The mScanning check makes the timer a no-op if the scan was already stopped.
            if (mScanning) {
                mScanning = false;

                // If Bluetooth went off during the scan, mScanning is still cleared but no stop
                // event reaches JavaScript.
                if (mBluetoothAdapter != null && mBluetoothLeScanner != null && mBluetoothAdapter.isEnabled()) {
                    mBluetoothLeScanner.stopScan(mScanCallback);
                    mBluetoothDevices.clear();

                    WritableMap map = Arguments.createMap();
                    sendEvent(BleConstants.SCAN_STOPSCAN_EVENTNAME, map);
                }
            }
        }
    };

    /**
     * Armed by runPairStep(ZERO_STEP) for BleConstants.PAIRING_TIMEOUT and reports result 23
     * through onPairingResult when it runs. onPairingResult removes it only for result 0, so after
     * a failure code it stays posted and still fires later.
     */
    private final Runnable mPairTimer = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "mPairTimer");
            onPairingResult(23);
        }
    };

    /**
     * BluetoothDevice equality compares addresses, so each device is reported once per scan and
     * later results for it, with newer RSSI values, are dropped.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            BluetoothDevice device = result.getDevice();
            if(!mBluetoothDevices.contains(device)){
                mBluetoothDevices.add(device);

                int rssi = result.getRssi();
                Log.v(TAG, "onLeScan: " + device.getName() + ", rssi: " + rssi + ", address: " + device.getAddress());

                WritableMap params = Arguments.createMap();
                params.putString(BleConstants.SCAN_DEVICENAME_NAME, device.getName());
                params.putString(BleConstants.SCAN_ADDRESS_NAME, device.getAddress());
                params.putInt(BleConstants.SCAN_RSSI_NAME, rssi);
                sendEvent(BleConstants.SCAN_SCAN_EVENTNAME, params);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only logs; mScanning stays true until mScanTimer or stopScan clears it, so startScan
            // answers 1 in the meantime.
            super.onScanFailed(errorCode);
            Log.d(TAG, "onScanFailed");
        }
    };

    /**
     * A null scanSeconds counts as 0, which posts mScanTimer with no delay, so the scan stops on
     * the next turn of the main looper. startScan always passes a value: 10 seconds posts the
     * timer at 10 * 1000 = 10000 ms.
     */
    private void scanLeDevice(final boolean enable, @Nullable final Integer scanSeconds) {
        Log.d(TAG, "scanLeDevice!"+enable);
        Integer sec = (scanSeconds == null) ? 0 : scanSeconds;

        if (enable) {
            Log.d(TAG, "BLE scan");
            if (!mScanning) {
                // An old timer is removed first so a stale stop cannot cut the new scan short.
                mHandler.removeCallbacks(mScanTimer);
                mHandler.postDelayed(mScanTimer, sec*1000);
                mScanning = true;

                // getBluetoothLeScanner returns null while Bluetooth is off, so a scanner missing
                // since construction is fetched again here.
                if (mBluetoothLeScanner == null) {
                    mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                }
                mBluetoothLeScanner.startScan(mScanCallback);
            }
        } else if (mScanning) {
            mScanning = false;

            if (mBluetoothLeScanner != null) {
                mBluetoothLeScanner.stopScan(mScanCallback);
                mHandler.removeCallbacks(mScanTimer);
                mBluetoothDevices.clear();

                WritableMap map = Arguments.createMap();
                sendEvent(BleConstants.SCAN_STOPSCAN_EVENTNAME, map);
            }
        }
    }

    /**
     * Broadcasts an intermediate stage code without changing pairing state; runPairStep sends 11,
     * 12, 13 and 15, mReceiver sends 14, and the code is the only extra in the intent.
     */
    private void onPairingStage(int pairStage) {
        Log.d(TAG, "[Pair] onPairingStage:" + pairStage);

        Intent intent = new Intent(BleConstants.ACTION_PAIRING_STAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(BleConstants.EXTRA_DATA_PAIREDDEVICE_STATE, pairStage);
        mContext.sendBroadcast(intent);
    }

    /**
     * Ends pairing: for every code it clears the step, both battery values and mAPPData, so later
     * broadcasts no longer match a step. Code 0 also cancels mPairTimer and drops mRepairAPPData;
     * failure codes such as 21, 22 or 26 keep both.
     */
    private void onPairingResult(int pairStage) {
        Log.d(TAG, "[Pair] onPairingResult:" + pairStage);

        mCurrentPairingStep = -1;
        mCurrentBatteryLevel = -1;
        mCurrentBatteryStatus = -1;
        mAPPData = null;

        if(pairStage == 0){
            mPairingHandler.removeCallbacks(mPairTimer);
            mRepairAPPData = null;
        }

        Intent intent = new Intent(BleConstants.ACTION_PAIRING_STAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(BleConstants.EXTRA_DATA_PAIREDDEVICE_STATE, pairStage);
        mContext.sendBroadcast(intent);
    }

    /**
     * Each step records itself, broadcasts its stage and starts the device action whose completion
     * broadcast, handled in mReceiver, calls the next step: FIRST_STEP checks power, SECOND_STEP
     * writes SETUP_START, THIRD_STEP writes the settings, FINAL_STEP writes SETUP_END. ZERO_STEP
     * only arms the timer; values outside 0 to 4 do nothing.
     */
    private void runPairStep(int progressId) {
        Log.d(TAG, "[Pair] runPairStep:" + progressId);

        if(progressId == ZERO_STEP){  //Initial
            mCurrentPairingStep = ZERO_STEP;

            Log.d(TAG, "set pairing timer");
            // Removing any earlier timer first means a repeated pairDevice gets the full timeout
            // again instead of two timers.
            mPairingHandler.removeCallbacks(mPairTimer);
            mPairingHandler.postDelayed(mPairTimer, BleConstants.PAIRING_TIMEOUT); //180 sec
        }
        else if(progressId == FIRST_STEP){  //Battery Power Check
            mCurrentPairingStep = FIRST_STEP;
            onPairingStage(11);

            doPowerCheck();
        }
        else if(progressId == SECOND_STEP) { //start setup
            mCurrentPairingStep = SECOND_STEP;
            onPairingStage(12);

            setSystemCommand(BleConstants.SYSTEM_COMMAND_SETUP_START);
        }
        else if(progressId == THIRD_STEP) { // ble setting
            mCurrentPairingStep = THIRD_STEP;
            onPairingStage(13);

            doSetAPPdata();
        }
        else if(progressId == FINAL_STEP) { //pair finish
            mCurrentPairingStep = FINAL_STEP;
            onPairingStage(15);

            setSystemCommand(BleConstants.SYSTEM_COMMAND_SETUP_END);
        }
    }

    /**
     * The check passes when mCurrentBatteryStatus equals BATTERY_CHARGER_CONNECT, and pairing then
     * moves to SECOND_STEP only if it is still at FIRST_STEP; any other status ends pairing with
     * result 21. The battery level is only logged.
     */
    private void doPowerCheck() {
        Log.d(TAG,"doPowerCheck CONNECT_STATUS : " + mCurrentBatteryStatus + ", doPowerCheck BATTERY_LEVEL : " + mCurrentBatteryLevel);

        boolean enter_user_mode = true; //true: treat the charger as connected
        if(enter_user_mode) {
            Log.d(TAG, "Enter user debug mode ");
            mCurrentBatteryStatus = 1;
        }

        Log.d(TAG,"doPowerCheck CONNECT_STATUS : " + mCurrentBatteryStatus + ", doPowerCheck BATTERY_LEVEL : " + mCurrentBatteryLevel);

        if(mCurrentBatteryStatus == BATTERY_CHARGER_CONNECT) { // need check battery status
            Log.d(TAG, "Battery Power Check - BATTERY_CHARGER_CONNECT : pass");

            if(mCurrentPairingStep == FIRST_STEP) {
                runPairStep(SECOND_STEP);
            }
        }
        else {
            Log.d(TAG, "Battery Power Check : fail");
            onPairingResult(21);
        }
    }

    /**
     * With no settings, pairing ends with result 25. At THIRD_STEP it syncs time and language and
     * then writes each setting with setAppDataInfo under its numeric id, each a separate service
     * request; at any other step nothing is written.
     */
    private void doSetAPPdata() {
        Log.d(TAG,"doSetAPPdata");

        if(mAPPData == null) {
            onPairingResult(25);
            return;
        }

        if(mCurrentPairingStep == THIRD_STEP) {
            setTimeService();
            setMultilingualService();

            setAppDataInfo(3, mAPPData.getAge());

            setAppDataInfo(4, mAPPData.getGender());

            setAppDataInfo(5, mAPPData.getHeight());

            setAppDataInfo(6, mAPPData.getWeight());

            setAppDataInfo(8, mAPPData.getUnit());

            setAppDataInfo(9, mAPPData.getDailygoal_steps());

            setAppDataInfo(10, mAPPData.getDailygoal_calorie());

            setAppDataInfo(11, mAPPData.getDailygoal_activitytime());

            setAppDataInfo(12, mAPPData.getDailygoal_distance());

            setAppDataInfo(7, 0);

            // Optional values are skipped when unset: a clock face id of 0, a quick key of -1, and
            // a theme id of -1 or 0 are not sent.
            if(mAPPData.getClockfaceId() != 0) {
                setAppDataInfo(20, mAPPData.getClockfaceId());
            }

            // A non-empty timezone id goes through addWorldClock, which also stores it locally as
            // the second time zone.
            if(!TextUtils.isEmpty(mAPPData.getTimezoneId())) {
                addWorldClock(mAPPData.getTimezoneId(), mAPPData.getTzDisplayName());
            }

            if(mAPPData.getQuickKey() != -1) {
                setAppDataInfo(13, mAPPData.getQuickKey());
            }

            if(mAPPData.getThemeId() != -1 && mAPPData.getThemeId() != 0) {
                setAppDataInfo(16, mAPPData.getThemeId());
            }
        }
    }

    /**
     * Repeats pairDevice with the saved mRepairAPPData when ACTION_REPAIR_LEAPWARE arrives,
     * rebuilding mAPPData from it. It proceeds only when the stored pair step is 0, and since
     * there is no JavaScript callback every outcome is only logged.
     */
    private void rePairLeapWare() {
        final String strAddress = mRepairAPPData.getAddress();

        if (mBluetoothAdapter == null || strAddress == null || !bleInitial()) {
            Log.w(TAG, "pairDevice BluetoothAdapter not initialized or unspecified address.");
            return;
        }

        // A stored pair step of 0 gates both this method and pairDevice, while mReceiver acts only
        // when it is 1, so the value must change between the pair request and the device's
        // broadcasts for the steps to advance; setDB is the method here that writes it.
        int pairState = SPDbTool.PairStepSP.getPairStepSP(mContext);
        if(pairState == 0){
            Log.d(TAG, "pairDevice Trying to use an existing mBluetoothGatt for connection.");

            try {
                mAPPData = new CustomizeType.APPDataStruct(mRepairAPPData.getAge(), mRepairAPPData.getGender(), mRepairAPPData.getHeight(), mRepairAPPData.getWeight(), mRepairAPPData.getUnit(),
                        mRepairAPPData.getDailygoal_steps(), mRepairAPPData.getDailygoal_calorie(), mRepairAPPData.getDailygoal_activitytime(), mRepairAPPData.getDailygoal_distance(),
                        mRepairAPPData.getClockfaceId(), mRepairAPPData.getTimezoneId(), mRepairAPPData.getTzDisplayName(), mRepairAPPData.getQuickKey(), mRepairAPPData.getThemeId());

                if(mBluetoothLeService == null) {
                    Log.d(TAG, "mBluetoothLeService == null");
                    return;
                }
                else if (mBluetoothLeService.pairDevice(strAddress) == true) {
                    runPairStep(ZERO_STEP);
                    Log.d(TAG, "pairDevice STATUS_OK.");
                } else {
                    Log.d(TAG, "pairDevice STATUS_OPFAIL.");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else{
            Log.d(TAG, "pairDevice STATUS_OPFAIL.");
        }
    }
// custom end

    @ReactMethod
    public void reactNativeInit() {
        // Lets JavaScript retry starting and binding BLEService, for example once Bluetooth is on
        // after the module was built.
        Log.d(TAG, "reactNativeInit!");

        bleInitial();
    }

    /**
     * When Bluetooth is unavailable, the proxy is missing or the remote call fails, it answers 0
     * if a device address is stored and -1 if none is; otherwise it passes on the service's own
     * state value.
     */
    @ReactMethod
    public void getConnectState(Callback callback) {
        String address = SPDbTool.BLEAddressSP.getBLEAddressSP(getReactApplicationContext());

        if(!bleInitial()) {
            callback.invoke(address != null ? 0 : -1);
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            callback.invoke(address != null ? 0 : -1);
        }
        else {
            try {
                int state = mBluetoothLeService.getConnectState();
                Log.d(TAG, "getConnectState:" + state);
                callback.invoke(state);
            } catch (RemoteException e) {
                e.printStackTrace();
                callback.invoke(address != null ? 0 : -1);
            }
        }
    }

    /**
     * Answers through a BTSTATECHANGE_EVENTNAME event rather than a callback, carrying both a text
     * and the raw adapter state; a state outside the four listed gives an empty text, and without
     * an adapter nothing is sent.
     */
    @ReactMethod
    public void getBTState() {
        Log.d(TAG, "getBTState");

        String stringState = "";
        if (mBluetoothAdapter != null) {
            int state = mBluetoothAdapter.getState();
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    stringState = "off";
                    break;
                case BluetoothAdapter.STATE_ON:
                    stringState = "on";
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    stringState = "turning_off";
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    stringState = "turning_on";
                    break;
            }

            WritableMap map = Arguments.createMap();
            map.putString(BleConstants.BTSTATECHANGE_STATE_NAME, stringState);
            map.putInt(BleConstants.BTSTATECHANGE_STATEVALUE_NAME, state);

            Log.d(TAG, "state:"+state+",stringState"+stringState);
            sendEvent(BleConstants.BTSTATECHANGE_EVENTNAME, map);
        }
    }

    /**
     * Callback codes: 0 when enabled, 3 when an adapter exists but is off, 2 when there is no
     * adapter.
     */
    @ReactMethod
    public void isBTEnable(Callback callback) {
        Log.d(TAG, "isBTEnable");
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {
                callback.invoke(0);
            } else {
                callback.invoke(3);
            }
        } else {
            callback.invoke(2);
        }
    }

    /**
     * Starts the system enable-Bluetooth dialog from the React context; the user's answer comes
     * back through onActivityResult.
     */
    @ReactMethod
    public void enableBT() {
        Log.d(TAG, "enableBT");
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mContext.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT, null);
        }
    }

    /**
     * Callback 0 after the scan starts. When refused, 1 means Bluetooth is on and a scan is
     * already running, 2 means there is no adapter or it is off. A null callback is allowed.
     */
    @ReactMethod
    public void startScan(int scanSeconds, Callback callback) {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && !mScanning) {
            Log.v(TAG, "Bluetooth Enabled");
            scanLeDevice(true,scanSeconds);
            if (callback != null) {
                callback.invoke(0);
            }
        } else if (callback != null) {
            if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                Log.v(TAG, "Error:Is not scanning");
                callback.invoke(1);
            }
            else {
                Log.v(TAG, "Error: Bluetooth not enabled or is scanning");
                callback.invoke(2);
            }
        }
    }

    /**
     * Same codes as startScan, except 1 here means Bluetooth is on but no scan is running.
     */
    @ReactMethod
    public void stopScan(@Nullable Callback callback) {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mScanning) {
            scanLeDevice(false,null);
            if (callback != null) {
                callback.invoke(0);
            }
        } else if (callback != null) {
            if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                Log.v(TAG, "Error:Is not scanning");
                callback.invoke(1);
            }
            else {
                Log.v(TAG, "Error: Bluetooth not enabled or is not scanning");
                callback.invoke(2);
            }
        }
    }

    /**
     * Keeps the settings in mAPPData for THIRD_STEP and in mRepairAPPData for a later re-pair,
     * asks the service to pair and, if it accepts, arms the timer through ZERO_STEP. Callback: 0
     * accepted, 1 refused, failed or stored pair step not 0, 2 no adapter, no address or Bluetooth
     * off, -99 no proxy. A 0 only means the request was accepted; the outcome arrives later as a
     * pairing-stage broadcast.
     */
    @ReactMethod
    public void pairDevice(String address,
                           int age,
                           int gender,
                           int height,
                           int weight,
                           int unit,
                           int daily_steps,
                           int daily_calorie,
                           int daily_time,
                           int daily_distance,
                           int clockfaceId,
                           String timezoneId,
                           String tzDisplayName,
                           int quickKey,
                           int themeId,
                           final Callback callback) {
        Log.d(TAG, "call pairDevice");
        if (mBluetoothAdapter == null || address == null || !bleInitial()) {
            Log.w(TAG, "pairDevice BluetoothAdapter not initialized or unspecified address.");
            callback.invoke(2);   //error
            return;
        }

        int pairState = SPDbTool.PairStepSP.getPairStepSP(mContext);
        if(pairState == 0){
            Log.d(TAG, "pairDevice Trying to use an existing mBluetoothGatt for connection.");

            try {
                // Both settings copies are made before the remote call, so they are in place
                // whenever the device's first broadcasts arrive.
                mAPPData = new CustomizeType.APPDataStruct(age, gender, height, weight, unit,
                        daily_steps, daily_calorie, daily_time, daily_distance,
                        clockfaceId, timezoneId, tzDisplayName, quickKey, themeId);

                mRepairAPPData = new CustomizeType.RepairDataStruct(address, age, gender, height, weight, unit,
                        daily_steps, daily_calorie, daily_time, daily_distance,
                        clockfaceId, timezoneId, tzDisplayName, quickKey, themeId);

                if(mBluetoothLeService == null) {
                    Log.d(TAG, "mBluetoothLeService == null");
                    callback.invoke(-99);   //error
                    return;
                }
                else if (mBluetoothLeService.pairDevice(address) == true) {
                    runPairStep(ZERO_STEP);
                    callback.invoke(0);   //ok
                } else {
                    callback.invoke(1);   //error
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                callback.invoke(1);   //error
            }
        }
        else{
            callback.invoke(1);   //error
        }
    }

    /**
     * Callback 0 after asking the service to forget the device, 1 when the service reports
     * STATE_UNPAIRED or the call fails, -99 without a proxy. It does not run bleInitial, so it
     * works only once an earlier call has bound the service.
     */
    @ReactMethod
    public void forgetDevice(final Callback callback) {
        Log.d(TAG, "BleManager forgetDevice.");

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            callback.invoke(-99);   //error
            return;
        }
        else {
            try {
                if(mBluetoothLeService.getConnectState() == BleConstants.STATE_UNPAIRED) {
                    callback.invoke(1); //op fail
                }
                else {
                    mBluetoothLeService.forgetDevice();
                    callback.invoke(0);   //ok
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                callback.invoke(1);   //error
            }
        }
    }

    @ReactMethod
    public void testRead() {
        // Like the other forwarding methods it reports nothing back to JavaScript, and a
        // RemoteException is only printed.
        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                mBluetoothLeService.test();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the pair step kept by SPDbTool; pairDevice and rePairLeapWare need it to be 0, and
     * mReceiver acts only while it is 1.
     */
    @ReactMethod
    public void getDB(final Callback callback) {
        int result = SPDbTool.PairStepSP.getPairStepSP(mContext);
        Log.d(TAG, "getDB:"+result);

        callback.invoke(result);
    }

    /**
     * Writes the pair step read by getDB, pairDevice, rePairLeapWare and every mReceiver
     * broadcast; no range check is made.
     */
    @ReactMethod
    public void setDB(int data) {
        SPDbTool.PairStepSP.setPairStepSP(mContext, data);
    }

    /**
     * Returns the stored first time zone as JSON text built from its index and id, or an empty
     * string when none is stored.
     */
    @ReactMethod
    public void getFirstTimezone(final Callback callback) {
        CustomizeType.TimeZoneStruct timezone = SPDbTool.FirstTimeZoneSP.getFirstTimeZoneSP(mContext);
        if(timezone != null) {
            Log.d(TAG, "getFirstTimezone:"+timezone.toString());

            callback.invoke(JSONUtils.TimeZoneObjectToJSON(timezone.getIndex(), timezone.getTimezone()).toString());
        }
        else {
            callback.invoke("");
        }
    }

    /**
     * Returns the second time zone, the record addWorldClock and updateWorldClock write, as JSON
     * text of index and id, or an empty string when none is stored.
     */
    @ReactMethod
    public void getSecondTimezone(final Callback callback) {
        CustomizeType.TimeZoneStruct timezone = SPDbTool.SecondTimeZoneSP.getSecondTimeZoneSP(mContext);
        if(timezone != null) {
            Log.d(TAG, "getSecondTimezone:"+timezone.toString());

            callback.invoke(JSONUtils.TimeZoneObjectToJSON(timezone.getIndex(), timezone.getTimezone()).toString());
        }
        else {
            callback.invoke("");
        }
    }

    /**
     * Callback -99 when bleInitial fails or there is no proxy, 0 after the remote call returns, 1
     * on RemoteException.
     */
    @ReactMethod
    public void setServiceNotification(int notificationType, boolean value, final Callback callback) {
        if(!bleInitial()) {
            callback.invoke(-99);
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            callback.invoke(-99);   //error
            return;
        }
        else {
            try {
                mBluetoothLeService.setServiceNotification(notificationType, value);
                callback.invoke(0);   //ok
            } catch (RemoteException e) {
                e.printStackTrace();
                callback.invoke(1);   //error
            }
        }
    }

    /**
     * Used by JavaScript and by runPairStep for SETUP_START and SETUP_END. A failure is only
     * printed, so during pairing the step machine then waits until mPairTimer reports 23.
     */
    @ReactMethod
    public void setSystemCommand(int systemCommand) {
        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                mBluetoothLeService.setSystemCommand(systemCommand);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The remote call returns nothing to this class and any error is only printed.
     */
    @ReactMethod
    public void getAllSystemInfo() {
        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                mBluetoothLeService.getAllSystemInfo();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards to the service when Bluetooth and the proxy are ready; otherwise returns at once.
     */
    @ReactMethod
    public void testSystemCommand() {
        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                mBluetoothLeService.testSystemCommand();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * doSetAPPdata calls this before writing the settings, and JavaScript can also call it
     * directly.
     */
    @ReactMethod
    public void setTimeService() {
        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                mBluetoothLeService.setTimeService();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * doSetAPPdata calls this right after setTimeService; it can also be called from JavaScript.
     */
    @ReactMethod
    public void setMultilingualService() {
        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                mBluetoothLeService.setMultilingualService();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests one app-data value by id; the reply, if any, does not come back through this
     * method.
     */
    @ReactMethod
    public void getAppDataInfo(int appdataID) {
        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                mBluetoothLeService.getAppDataInfo(appdataID);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call runs bleInitial again, so each of the writes in doSetAPPdata rechecks the adapter;
     * with the proxy already bound that check returns without waiting.
     */
    @ReactMethod
    public void setAppDataInfo(int appdataID, int value) {
        Log.d(TAG, "setAppDataInfo! appdataID: " + appdataID + ", value: "+ value);
        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                mBluetoothLeService.setAppDataInfo(appdataID, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests one alarm by index; nothing is returned to JavaScript here.
     */
    @ReactMethod
    public void getAlarmInfo(int index) {
        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                mBluetoothLeService.getAlarmInfo(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The five values go to the service unchanged; no checks are made on them.
     */
    @ReactMethod
    public void setAlarmInfo(int type, int index, int epochTime, int repeat, int enable) {
        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                mBluetoothLeService.setAlarmInfo(type, index, epochTime, repeat, enable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests one time-zone slot by index; nothing is returned here.
     */
    @ReactMethod
    public void getTimeZoneInfo(int index) {
        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                mBluetoothLeService.getTimeZoneInfo(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reuses setTimeZoneInfo with first argument 3 (addWorldClock passes 2 and updateWorldClock
     * 0), the slot index, -1 for both offsets and an empty name. The stored second time zone is
     * not cleared; removeWorldClockFromDatabase does that.
     */
    @ReactMethod
    public void removeTimezoneInfo(int index) {
        Log.d(TAG, "displayTimeZomeList! Index: " + index);

        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                mBluetoothLeService.setTimeZoneInfo(3, index, -1, -1, "");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns one entry per distinct display name in the default locale, keeping the first id in
     * getAvailableIDs order that carries it and dropping names equal to UTC or containing GMT. Ids
     * that share a name, as many do, appear only once.
     */
    @ReactMethod
    public void displayTimeZoneList(final Callback callback) {
        Log.d(TAG, "displayTimeZomeList!");
        String[] timeZoneID_List;
        timeZoneID_List = TimeZone.getAvailableIDs();

        List<String> tempList = new ArrayList<>();
        WritableArray TimeZoneList = new WritableNativeArray();

        for(String aTimeZoneID_List: timeZoneID_List) {
            String timeZoneName = TimeZone.getTimeZone(aTimeZoneID_List).getDisplayName();
            if (!tempList.contains(timeZoneName) && !timeZoneName.equals("UTC") && !timeZoneName.contains("GMT")) {
                tempList.add(timeZoneName);
                WritableMap tz_info = new WritableNativeMap();
                tz_info.putString("DisplayName", timeZoneName);
                tz_info.putString("ID", aTimeZoneID_List);

                TimeZoneList.pushMap(tz_info);
            }
        }

        callback.invoke(TimeZoneList);
    }

    /**
     * Sends the zone's standard offset and, only while daylight time is in effect now, its DST
     * saving, both in seconds, and saves the id and name as the second time zone. Example: a zone
     * at UTC+1 with a one-hour saving gives UTCtime 3600000 / 1000 = 3600 and, in summer,
     * secondDST 3600; in winter secondDST stays 0.
     */
    @ReactMethod
    public void addWorldClock(String timezoneID, String tzDisplayName) {
        Log.d(TAG, "addWorldClock!");

        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                int UTCtime;
                int secondDST = 0;
                Date currentDate = Calendar.getInstance().getTime();
                TimeZone timezone = TimeZone.getTimeZone(timezoneID);

                // getRawOffset leaves daylight saving out, which is why it is sent separately; an
                // unknown id makes TimeZone return GMT, so both values become 0.
                UTCtime = (timezone.getRawOffset()) / 1000;

                if (timezone.inDaylightTime(currentDate)) {
                    secondDST = timezone.getDSTSavings() / 1000;
                }

                Log.d(TAG, "addWorldClock, timezoneID:"+timezoneID + " UTCtime:"+UTCtime + ", secondDST:"+secondDST +", tzDisplayName: "+tzDisplayName);
                // The local record is saved before the remote call, so it stays saved even if that
                // call throws.
                SPDbTool.SecondTimeZoneSP.setSecondTimeZoneSP(mContext, timezoneID, tzDisplayName);

                mBluetoothLeService.setTimeZoneInfo(2, -1, UTCtime, secondDST, tzDisplayName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same offset calculation as addWorldClock, but it targets an existing slot by index with
     * first argument 0 and overwrites the locally saved second time zone.
     */
    @ReactMethod
    public void updateWorldClock(String timezoneID, int index, String tzDisplayName) {
        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                int UTCtime;
                int secondDST = 0;
                Date currentDate = Calendar.getInstance().getTime();
                TimeZone timezone = TimeZone.getTimeZone(timezoneID);

                UTCtime = (timezone.getRawOffset()) / 1000;

                if (timezone.inDaylightTime(currentDate)) {
                    secondDST = timezone.getDSTSavings() / 1000;
                }

                Log.d(TAG, "addWorldClock, UTCtime:"+UTCtime + ", secondDST:"+secondDST);
                SPDbTool.SecondTimeZoneSP.setSecondTimeZoneSP(mContext, timezoneID, tzDisplayName);

                mBluetoothLeService.setTimeZoneInfo(0, index, UTCtime, secondDST, tzDisplayName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the current local time in the stored second zone as hour-minute-AM/PM-weekday text,
     * plus index, id and name. Hours come from HOUR_OF_DAY and nothing is zero-padded, so 9:05 PM
     * on a Tuesday gives 21-5-PM-TUE. With no stored zone it returns empty strings and -1.
     */
    @ReactMethod
    public void getWorldClock(final Callback callback) {
        CustomizeType.TimeZoneStruct tz = SPDbTool.SecondTimeZoneSP.getSecondTimeZoneSP(mContext);
        if(tz != null) {
            int index = tz.getIndex();
            String tzId = tz.getTimezone();
            String am_pm = "";
            String displayName = tz.getDisplayName();
            int hour;
            int minutes;
            int ampm_id;
            String HH = "";
            String mm = "";
            int week_id;
            // 0: "SUN" ,1:"MON" ,2:"TUE" ,3:"WED" ,4:"THU" ,5:"FRI" ,6:"SAT"
            String week_name[] = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
            String week = "";

            // Stored indexes below 1 are reported as -1.
            if (index < 1) index = -1; // invalid index

            // A null id gives empty time parts, so the text becomes ---, while index and name are
            // still returned.
            if (tzId == null) tzId = "";
            else {
                Calendar current_time = Calendar.getInstance(TimeZone.getTimeZone(tzId));
                hour = current_time.get(Calendar.HOUR_OF_DAY);
                minutes = current_time.get(Calendar.MINUTE);
                ampm_id = current_time.get(Calendar.AM_PM);
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives
                // indexes 0 to 6 into week_name.
                week_id = current_time.get(Calendar.DAY_OF_WEEK) - 1;

                if (ampm_id == 1) am_pm = "PM";
                else if (ampm_id == 0) am_pm = "AM";

                HH = String.valueOf(hour);
                mm = String.valueOf(minutes);
                week = week_name[week_id];
            }
            // for testing
            Log.d(TAG, "HH: "+HH);
            Log.d(TAG, "mm: "+mm);
            Log.d(TAG, "am_pm: "+am_pm);
            Log.d(TAG, "week:"+week);
            Log.d(TAG, "index:"+index);
            Log.d(TAG, "tzId:"+tzId);
            Log.d(TAG, "displayName:"+displayName);

            String dateFormat = HH+"-"+mm+"-"+am_pm+"-"+week;

            callback.invoke(dateFormat, index, tzId, displayName);
        }
        else {
            callback.invoke("", -1, "", "");
        }
    }

    /**
     * Clears only the local record and does not contact the service; removeTimezoneInfo is the
     * call that reaches the device.
     */
    @ReactMethod
    public void removeWorldClockFromDatabase() {
        Log.d(TAG, "removeWorldClockFromDatabase!");
        SPDbTool.SecondTimeZoneSP.clearSecondTimeZoneSP(mContext);
    }

    /**
     * Requests one reminder by index; nothing comes back through this method.
     */
    @ReactMethod
    public void getReminderInfo(int index) {
        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                mBluetoothLeService.getReminderInfo(index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The seven values go to the service unchanged.
     */
    @ReactMethod
    public void setReminderInfo(int type, int index, int reminderType, int startTime, int endTime, int repeatPeriod, int enable) {
        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                mBluetoothLeService.setReminderInfo(type, index, reminderType, startTime, endTime, repeatPeriod, enable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes type, offset and label text to the service unchanged; nothing is returned.
     */
    @ReactMethod
    public void setReminderDescription(int type, int offset, String label) {
        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                mBluetoothLeService.setReminderDescription(type, offset, label);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards to the service only when Bluetooth and the proxy are ready.
     */
    @ReactMethod
    public void testAppDataService() {
        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                mBluetoothLeService.testAppDataService();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards one id and its on or off flag; errors are only printed.
     */
    @ReactMethod
    public void setHealthDataInfo(int healthdataID, boolean enable) {
        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                mBluetoothLeService.setHealthDataInfo(healthdataID, enable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Like setHealthDataInfo but also passes an index given as a string.
     */
    @ReactMethod
    public void setRawDataInfo(int healthdataID, boolean enable, String index) {
        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                mBluetoothLeService.setRawDataInfo(healthdataID, enable, index);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards to the service only when Bluetooth and the proxy are ready.
     */
    @ReactMethod
    public void testHealthDataService() {
        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                mBluetoothLeService.testHealthDataService();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards to the service only when Bluetooth and the proxy are ready.
     */
    @ReactMethod
    public void testNotificationService() {
        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                mBluetoothLeService.testNotificationService();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the service's log report, or an empty string on RemoteException. When bleInitial
     * fails or there is no proxy it returns without invoking the callback.
     */
    @ReactMethod
    public void testLogService(final Callback callback) {
        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            return;
        }
        else {
            try {
                String strValue = mBluetoothLeService.getLogReport();
                callback.invoke(strValue);
            } catch (RemoteException e) {
                e.printStackTrace();
                callback.invoke("");
            }
        }
    }

    /**
     * Saves a Report built from the JavaScript map under KEY_REPORT, then asks the service to
     * start a report into filename. It skips bleInitial, and with a null proxy it returns before
     * saving anything.
     */
    @ReactMethod
    public void startLogReport(ReadableMap data, String filename) {
        if(mBluetoothLeService == null) {
            return;
        }

        Report report = new Report(data);

        // Save Report.
        SharedPrefHelper.saveObj(mContext, SharedPrefHelper.KEY_REPORT, report);

        try {
            mBluetoothLeService.startLogReport(filename);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects only when the service reports STATE_DISCONNECTED; any other state gives callback 1
     * without a connect call. -99 means Bluetooth or the proxy is unavailable.
     */
    @ReactMethod
    public void connect(final Callback callback) {
        if(!bleInitial()) {
            callback.invoke(-99);   //error
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            callback.invoke(-99);   //error
            return;
        }
        else {
            try {
                if(mBluetoothLeService.getConnectState() != BleConstants.STATE_DISCONNECTED) {
                    callback.invoke(1); //op fail
                }
                else {
                    mBluetoothLeService.connect();
                    callback.invoke(0);   //ok
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                callback.invoke(1);   //error
            }
        }
    }

    /**
     * Callback 0 once the remote call returns and -99 when Bluetooth or the proxy is unavailable;
     * on RemoteException only a stack trace is printed.
     */
    @ReactMethod
    public void disconnect(final Callback callback) {
        if(!bleInitial()) {
            callback.invoke(-99);   //error
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            callback.invoke(-99);   //error
            return;
        }
        else {
            try {
                mBluetoothLeService.disconnect();
                callback.invoke(0);   //ok
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the service to close its GATT; the callback codes match disconnect.
     */
    @ReactMethod
    public void closeGatt(final Callback callback) {
        if(!bleInitial()) {
            callback.invoke(-99);   //error
            return;
        }

        if(mBluetoothLeService == null) {
            Log.d(TAG, "mBluetoothLeService == null");
            callback.invoke(-99);   //error
            return;
        }
        else {
            try {
                mBluetoothLeService.close();
                callback.invoke(0);   //ok
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes four fixed sample records through the content-provider helper, two with type 1 and
     * two with type 2.
     */
    @ReactMethod
    public void saveHealthDataFromCP() {
        ArrayList<CustomizeType.HealthDataStruct> healthdataList = new ArrayList<>();

        CustomizeType.HealthDataStruct healthStruct = new CustomizeType.HealthDataStruct(12345555L, 1, 123);
        CustomizeType.HealthDataStruct healthStruct2 = new CustomizeType.HealthDataStruct(12346666L, 1, 111);
        CustomizeType.HealthDataStruct healthStruct3 = new CustomizeType.HealthDataStruct(12347777L, 2, 222);
        CustomizeType.HealthDataStruct healthStruct4 = new CustomizeType.HealthDataStruct(12348888L, 2, 234);

        healthdataList.add(healthStruct);
        healthdataList.add(healthStruct2);
        healthdataList.add(healthStruct3);
        healthdataList.add(healthStruct4);

        BLEDBConstants.HealthData.saveHealthDataFromCP(mContext, healthdataList);
    }

    /**
     * Sends every stored record as JSON text in a DB_HEALTHDATA_EVENTNAME event; when the helper
     * returns null the event carries an empty string instead of an array.
     */
    @ReactMethod
    public void getHealthDataFromCP() {
        ArrayList<CustomizeType.HealthDataStruct> healthdata = BLEDBConstants.HealthData.getHealthDataFromCP(mContext);
        String result = "";

        if(healthdata != null) {
            for(int i=0;i<healthdata.size();i++) {
                Log.d(TAG, "getHealthDataFromCP ["+i+"]:"+healthdata.get(i).toString());
            }

            result = JSONUtils.HealthDataToJSON(healthdata).toString();
        }

        WritableMap params = Arguments.createMap();
        params.putString(BleConstants.EXTRA_DATA_DB_HEALTHDATA, result);
        sendEvent(BleConstants.DB_HEALTHDATA_EVENTNAME, params);
    }

    /**
     * Like getHealthDataFromCP but limited to one type, with the same empty-string case.
     */
    @ReactMethod
    public void getHealthDataFromCPByType(int healthdataType) {
        ArrayList<CustomizeType.HealthDataStruct> healthdata = BLEDBConstants.HealthData.getHealthDataFromCPByType(mContext, healthdataType);
        String result = "";

        if(healthdata != null) {
            for(int i=0;i<healthdata.size();i++) {
                Log.d(TAG, "getHealthDataFromCPByType ["+i+"]:"+healthdata.get(i).toString());
            }

            result = JSONUtils.HealthDataToJSON(healthdata).toString();
        }

        WritableMap params = Arguments.createMap();
        params.putString(BleConstants.EXTRA_DATA_DB_HEALTHDATA, result);
        sendEvent(BleConstants.DB_HEALTHDATA_EVENTNAME, params);
    }

    /**
     * Besides every health record, this deletes all LogTable rows and removes all SharedPrefHelper
     * values, such as a saved report or profile.
     */
    @ReactMethod
    public void deleteAllHealthDataFromCP() {
        int result = BLEDBConstants.HealthData.deleteAllHealthDataFromCP(mContext);
        mContext.getContentResolver().delete(BLEDBConstants.LogTable.CONTENT_URI, null, null);

        Log.d(TAG, "deleteAllHealthDataFromCP:"+result);
        SharedPrefHelper.removeAll(mContext);
    }

    /**
     * Deletes only the records at one fixed epoch time, the time of the first sample written by
     * saveHealthDataFromCP.
     */
    @ReactMethod
    public void deleteHealthDataFromCPByEpochTime() {
        int result = BLEDBConstants.HealthData.deleteHealthDataFromCPByEpochTime(mContext, 12345555L);

        Log.d(TAG, "deleteHealthDataFromCPByEpochTime:"+result);
    }

    /**
     * Deletes all records of type 1 and logs the count.
     */
    @ReactMethod
    public void deleteHealthDataFromCPByType() {
        int result = BLEDBConstants.HealthData.deleteHealthDataFromCPByType(mContext, 1);

        Log.d(TAG, "deleteHealthDataFromCPByType:"+result);
    }

    /**
     * Emits DB_DEVICEINFO_EVENTNAME with JSON only when a record exists; with none, JavaScript
     * receives nothing.
     */
    @ReactMethod
    public void getDeviceInfoFromCP() {
        CustomizeType.DeviceInfoStruct deviceInfo = BLEDBConstants.DeviceInfo.getDeviceInfoFromCP(mContext);

        if(deviceInfo != null) {
            Log.d(TAG, "getDeviceInfoFromCP:"+deviceInfo.toString());
            String result = JSONUtils.DeviceInfoToJSON(deviceInfo).toString();

            WritableMap params = Arguments.createMap();
            params.putString(BleConstants.EXTRA_DATA_DB_DEVICEINFO, result);
            sendEvent(BleConstants.DB_DEVICEINFO_EVENTNAME, params);
        }
    }

    /**
     * Resets the stored device info through the helper; no event is sent.
     */
    @ReactMethod
    public void resetDeviceInfoFromCP() {
        BLEDBConstants.DeviceInfo.resetDeviceInfoFromCP(mContext);

        Log.d(TAG, "resetDeviceInfoFromCP!");
    }

    /**
     * The status the service returns is only logged; nothing goes back to JavaScript.
     */
    @ReactMethod
    public void getTestConnectState(int type) {
        if(!bleInitial()) {
            return;
        }

        if(mBluetoothLeService != null) {
            Log.d(TAG, "getTestConnectState, if 2 connected.");

            try {
                int status = mBluetoothLeService.getTestConnectState(type);
                Log.d(TAG, "Real Connect Status: " + status);
            } catch (RemoteException e) {
                Log.d(TAG, "getTestConnectState Exception: ");
                e.printStackTrace();
            }
        }
    }

    /**
     * Skips bleInitial, so it needs an existing proxy; the bond state is only logged.
     */
    @ReactMethod
    public void getBondState() {
        if(mBluetoothLeService != null) {
            try {
                Log.d(TAG, "getBondState, if BOND_BONDED = 0 boned.");
                int boundState = mBluetoothLeService.getBondState();
                Log.d(TAG, "Get bond: "+boundState);
            } catch (RemoteException e) {
                Log.d(TAG, "getBondState Exception: ");
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds FotaService with the firmware path and the stored device address, waits about a second
     * for the proxy, then asks it to upgrade with fwCheckNumber. Callback false when no address is
     * stored, the proxy is still null after the wait, or anything throws; true once the upgrade
     * call returns.
     */
    @ReactMethod
    public void fotaUpgrade(int fwCheckNumber, final Callback callback) {
        Log.d(TAG, "fota ## fotaUpgrade");

        try {
            String address = SPDbTool.BLEAddressSP.getBLEAddressSP(mContext);
            Log.d(TAG, "fota ## "+"address: "+address);

            if(address == null) {
                Log.d(TAG, "fota ## Address not found");
                callback.invoke(false);
                return;
            }

            Log.d(TAG, "fota ## Service");

            // The flag is set before binding, so CleanFota also unbinds after a failed or
            // timed-out attempt.
            mFotaServiceRegisted = true;
            Intent serviceIntent = new Intent(mContext, FotaService.class);
            serviceIntent.putExtra("sel_file_path", mSelectFileUri);
            serviceIntent.putExtra("ble_device_address", address);
            mContext.bindService(serviceIntent, mFotaServiceConnection, Context.BIND_AUTO_CREATE);

            /** Use sync to connect.*/
            Thread t = new WaitForTimeoutThread(1000, mStartFotaLock);
            t.start(); // Thread will wake up in 1 seconds

            // Waits about 1 s, until WaitForTimeoutThread notifies or the wait times out, for the
            // bindings to finish; mFotaService is then checked, and null counts as a failed bind.
            synchronized (mStartFotaLock) {
                Log.d(TAG, "fota ## mStartFotaLock - lock");
                mStartFotaLock.wait(1000);
            }

            // A failed attempt leaves the binding registered; a later onServiceConnected can still
            // fill mFotaService until CleanFota unbinds.
            if (mFotaService == null) {
                Log.d(TAG, "fota ## mFotaService init fail!");
                callback.invoke(false);
                return;
            }

            Log.d(TAG, "fota ## Start run FOTA upgrade");
            mFotaService.fotaUpgrade(fwCheckNumber);
        } catch (Exception e) {
            Log.d(TAG, "fota ## Exception: " + e.toString());
            callback.invoke(false);
            return;
        }

        callback.invoke(true);
    }

    /**
     * Unbinds once per fotaUpgrade. unbindService throws IllegalArgumentException for a connection
     * that is not bound; such exceptions are only logged.
     */
    @ReactMethod
    public void CleanFota() {
        try {
            if (mFotaServiceRegisted) {
                Log.d(TAG, "fota ## Unregisted fota service.");
                mFotaServiceRegisted = false;
                mContext.unbindService(mFotaServiceConnection);
            }
        } catch (Exception e) {
            Log.d(TAG, "fota ## Exception: " + e.toString());
        }
    }

    /**
     * Calls the FOTA proxy directly; with no proxy the resulting NullPointerException is caught
     * and logged like any other exception.
     */
    @ReactMethod
    public void FotaConnect() {
        Log.d(TAG, "fota ## FotaConnect");

        try {
            mFotaService.FotaConnect();
        } catch (Exception e) {
            Log.d(TAG, "fota ## FotaConnect Exception: " + e.toString());
        }
    }

    /**
     * Binds like fotaUpgrade but without WaitForTimeoutThread and without setting
     * mFotaServiceRegisted. After the one-second wait, a proxy that is still null ends in the
     * caught exception, so FotaManagerInit is not called.
     */
    @ReactMethod
    public void FotaManagerInit() {
        Log.d(TAG, "fota ## FotaManagerInit");

        try {
            String address = SPDbTool.BLEAddressSP.getBLEAddressSP(mContext);
            Log.d(TAG, "fota ## "+"address: "+address);

            if(address == null) {
                Log.d(TAG, "fota ## Address not found");
                return;
            }

            Intent serviceIntent = new Intent(mContext, FotaService.class);
            serviceIntent.putExtra("sel_file_path", mSelectFileUri);
            serviceIntent.putExtra("ble_device_address", address);
            mContext.bindService(serviceIntent, mFotaServiceConnection, Context.BIND_AUTO_CREATE);

            // Waits about 1 s for the bindings to finish, as fotaUpgrade does.
            synchronized (mStartFotaLock) {
                mStartFotaLock.wait(1000);
            }
            mFotaService.FotaManagerInit();
        } catch (Exception e) {
            Log.d(TAG, "fota ## Exception: " + e.toString());
        }
    }

    /**
     * Calls the FOTA proxy directly; any exception, including a missing proxy, is only logged.
     */
    @ReactMethod
    public void getFotaStates() {
        Log.d(TAG, "fota ## getFotaStates");

        try {
            mFotaService.getFotaStates();
        } catch (Exception e) {
            Log.d(TAG, "fota ## getFotaStates Exception: " + e.toString());
        }
    }

    /**
     * Sleeps mTimeout ms while holding lockObj and then calls notify once, waking one thread
     * waiting on that lock; an interrupt skips the notify.
     */
    class WaitForTimeoutThread extends Thread {

        private int mTimeout = 0;
        private Object lockObj = null;

        public WaitForTimeoutThread(int timeout, Object lockobj) {
            mTimeout = timeout;
            lockObj = lockobj;
        }

        @Override
        public void run() {
            synchronized (lockObj) {
                try {
                    Log.d(TAG, "WaitForTimeoutThread - notify");
                    Thread.sleep(mTimeout);
                    lockObj.notify();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drives pairing from the service's broadcasts, but only while the stored pair step is 1;
     * otherwise every action is ignored. Battery status starts FIRST_STEP, a successful
     * SETUP_START write starts THIRD_STEP, SETUP_COMPLETE starts FINAL_STEP and a successful
     * SETUP_END write ends with result 0; failures and disconnects end with their own codes.
     */
    private final BroadcastReceiver mReceiver = new MyBroadcastReceiver() {
        @Override
        public String[] actions() {
            return new String[]{
                    BleConstants.ACTION_BLE_SYSTEMSERVICE_CHANGE,
                    BleConstants.ACTION_GATT_ONCHARACTERISTICWRITE,
                    BleConstants.ACTION_GATT_DISCONNECTED,
                    BleConstants.ACTION_GATT_SERVICES_DISCOVERED
            };
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The step is read from storage on every broadcast, so the gate follows setDB at once.
            int pairState = SPDbTool.PairStepSP.getPairStepSP(mContext);
            if(pairState == 1) {
                switch (action) {
                    case BleConstants.ACTION_BLE_SYSTEMSERVICE_CHANGE: {
                        Log.d(TAG, "mReceiver-ACTION_BLE_SYSTEMSERVICE_CHANGE");

                        int commandID = intent.getIntExtra(BleConstants.EXTRA_DATA_SYSTEM_COMMANDID, -1);
                        if (commandID == BleConstants.SYSTEM_COMMAND_GET_BATTERY_LEVEL) {
                            // The value extra must be decimal text; Integer.valueOf throws
                            // NumberFormatException for null or other text.
                            mCurrentBatteryLevel = Integer.valueOf(intent.getStringExtra(BleConstants.EXTRA_DATA_SYSTEM_VALUE));
                            Log.d(TAG, "mReceiver-SYSTEM_COMMAND_GET_BATTERY_LEVEL:" + mCurrentBatteryLevel);
                        } else if (commandID == BleConstants.SYSTEM_COMMAND_GET_BATTERY_STATUS) {
                            // A battery status always starts FIRST_STEP, since runPairStep checks
                            // only its argument and not whether pairDevice ran.
                            mCurrentBatteryStatus = Integer.valueOf(intent.getStringExtra(BleConstants.EXTRA_DATA_SYSTEM_VALUE));
                            Log.d(TAG, "mReceiver-SYSTEM_COMMAND_GET_BATTERY_STATUS:" + mCurrentBatteryStatus);

                            runPairStep(FIRST_STEP);
                        } else if (commandID == BleConstants.SYSTEM_EVENT_SETUP_COMPLETE) {
                            Log.d(TAG, "mReceiver-SYSTEM_EVENT_SETUP_COMPLETE");

                            // Stage 14 is broadcast here because runPairStep has no step for it;
                            // FINAL_STEP then sends 15 and writes SETUP_END.
                            onPairingStage(14);
                            runPairStep(FINAL_STEP);
                        } else if (commandID == BleConstants.SYSTEM_EVENT_SETUP_FAIL) {
                            Log.d(TAG, "mReceiver-SYSTEM_EVENT_SETUP_FAIL");

                            onPairingResult(24);
                        } else if (commandID == BleConstants.SYSTEM_EVENT_SETUP_ALREADY) {
                            Log.d(TAG, "mReceiver-SYSTEM_EVENT_SETUP_ALREADY");

                            onPairingResult(30);
                        }
                        break;
                    }
                    case BleConstants.ACTION_GATT_ONCHARACTERISTICWRITE: {
                        Log.d(TAG, "mReceiver-ACTION_GATT_ONCHARACTERISTICWRITE");
                        int status = intent.getIntExtra(BleConstants.EXTRA_DATA_STATUS, -1);
                        String uuidString = intent.getStringExtra(BleConstants.EXTRA_DATA_UUID);
                        // status 0 is a successful GATT write
                        if (status == 0 && uuidString.equals(BleUUID.SYSTEM_CONTROL_POINT)) {
                            String value = intent.getStringExtra(BleConstants.EXTRA_DATA_VALUE);        /* ble callback & write char */
                            byte[] data = BleUtils.hexStringToByteArray(value);
                            int systemCommand = BytesProcess.byteToint16(data);

                            if (systemCommand == BleConstants.SYSTEM_COMMAND_SETUP_START) {
                                Log.d(TAG, "mReceiver-Setup start");
                                runPairStep(THIRD_STEP);
                            } else if (systemCommand == BleConstants.SYSTEM_COMMAND_SETUP_END) {
                                Log.d(TAG, "mReceiver-Setup end");
                                onPairingResult(0);
                            }
                        } else if (status != 0) {
                            Log.d(TAG, "mReceiver-write cb status is not success status:" + status + ", uuid:" + uuidString);

                            onPairingResult(26);
                        }
                        break;
                    }
                    case BleConstants.ACTION_GATT_DISCONNECTED: {
                        Log.d(TAG, "mReceiver-ACTION_GATT_DISCONNECTED");
                        // Result 22 is reported for any disconnect while the step is 1, even with
                        // no pairing under way.
                        onPairingResult(22);

                        break;
                    }
                    case BleConstants.ACTION_GATT_SERVICES_DISCOVERED: {
                        Log.d(TAG, "mReceiver-ACTION_GATT_SERVICES_DISCOVERED");
                        // Service discovery is only logged; pairing waits for the battery-status
                        // broadcast instead.
                        break;
                    }
                }
            }
        }
    };

    /**
     * Hands ACTION_REPAIR_LEAPWARE to rePairLeapWare without a pair-step check of its own;
     * rePairLeapWare checks the stored step itself.
     */
    private final BroadcastReceiver mRepairReceiver = new MyBroadcastReceiver() {
        @Override
        public String[] actions() {
            return new String[]{
                    BleConstants.ACTION_REPAIR_LEAPWARE};
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            switch(action) {
                case BleConstants.ACTION_REPAIR_LEAPWARE: {
                    Log.d(TAG, "mRepairReceiver-ACTION_REPAIR_LEAPWARE");
                    rePairLeapWare();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * A value of -1 for type, from, to or limit becomes null, meaning no bound for that filter;
     * sort strings pass through unchanged. Example: ty 1, from -1, to 5000, limit -1 asks for
     * every type-1 record up to time 5000. Resolves with one map per record from toReactMap.
     */
    @ReactMethod
    public void getHealthDataList(int ty, int from, int to, int limit, ReadableArray sort, final Promise promise) {
        Log.d(TAG, "getHealthDataList ty: "+ty + ", from: " + from + ", to: " + to + ", sortSize: "+ sort.size());

        // -1 means no filter
        Integer type = null;
        if (ty != -1) type = ty;

        Long timeFrom = null;
        if (from != -1) timeFrom = Long.valueOf(from);

        Long timeTo = null;
        if (to != -1) timeTo = Long.valueOf(to);

        String[] sortArr = new String[sort.size()];
        for (int i = 0; i < sort.size(); i++) {
            sortArr[i] = sort.getString(i);
        }

        ArrayList<CustomizeType.HealthDataStruct> healthdata =
                BLEDBConstants.HealthData.getHealthDataList(mContext, type, timeFrom, timeTo, null, limit == -1 ? null : limit, sortArr);

        WritableArray array = new WritableNativeArray();
        for (CustomizeType.HealthDataStruct hd : healthdata) {
            array.pushMap(hd.toReactMap());
        }

        promise.resolve(array);
    }

    /**
     * A userActivity other than -1 adds the selection status = value, for example 2 gives status =
     * 2. math names the aggregate for the helper and defValue is passed as its default.
     */
    @ReactMethod
    public void getSingleValue(int ty, int from, int to, String math, int defValue, int userActivity, Promise promise) {
        Log.d(TAG, "getSingleValueByDate ty: "+ty + ", from: " + from + ", to: " + to + ", math: "+ math+", userActivity: "+userActivity);

        String additionalSelection = null;
        if (userActivity != -1) {
            additionalSelection = "status = "+userActivity;
        }

        int result = BLEDBConstants.HealthData.getSingleValue(mContext, ty, (long) from, (long) to, math, defValue, additionalSelection);

        promise.resolve(result);
    }

    /**
     * Same filter as getSingleValue, but resolves with the time and value of the selected row;
     * both keys must be in the helper's map, because a missing one cannot be unboxed into putInt.
     */
    @ReactMethod
    public void getSingleData(int ty, int from, int to, String math, int defValue, int userActivity, Promise promise) {
        Log.d(TAG, "getSingleValueByDate ty: "+ty + ", from: " + from + ", to: " + to + ", math: "+ math+", userActivity: "+userActivity);

        String additionalSelection = null;
        if (userActivity != -1) {
            additionalSelection = "status = "+userActivity;
        }

        WritableMap map = new WritableNativeMap();
        HashMap<String, Integer> result = BLEDBConstants.HealthData.getSingleData(mContext, ty, (long) from, (long) to, math, defValue, additionalSelection);
        map.putInt("time", result.get("time"));
        map.putInt("value", result.get("value"));

        promise.resolve(map);
    }

    /**
     * Stores one record and, for types 512 and 4096, tells the application's health-current
     * manager about the type; with no current activity that notice is skipped.
     */
    @ReactMethod
    public void saveHealthData(int epochtime, int type, int value) {
        Log.d(TAG, "saveHealthData epochtime: "+epochtime + ", type: "+ type + ", value: "+value);

        ArrayList<CustomizeType.HealthDataStruct> healthdataList = new ArrayList<>();
        CustomizeType.HealthDataStruct healthStruct = new CustomizeType.HealthDataStruct(epochtime, type, value);

        healthdataList.add(healthStruct);

        BLEDBConstants.HealthData.saveHealthDataFromCP(mContext, healthdataList);

        if (type == 512 || type == 4096) {
            if (getCurrentActivity() != null) {
                ((MainApplication) getCurrentActivity().getApplication()).getHealthCurrentManager().notifyHealthCurrentChanged(type);
            }
        }
    }

    /**
     * Replaces all health records with random samples every 60 seconds going back the given number
     * of days from now. One ActivityTest at a time picks walking, running or cycling with a
     * duration; running and cycling also get a start and an end marker under their workout flag.
     * Type 4096 values start from the profile weight, or 60000 with no saved profile.
     */
    @ReactMethod
    public void createFakeHealthData(int days) {
        // Clean old data
        BLEDBConstants.HealthData.deleteAllHealthDataFromCP(mContext);
        Log.d(TAG, "START createFakeHealthData");

        Date today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);

        ArrayList<CustomizeType.HealthDataStruct> arr = new ArrayList<>();

        int[] is = {1, 2, 4, 8, 16, 256, 512, 4096, -15, 32};

        Profile profile = SharedPrefHelper.getObj(mContext, SharedPrefHelper.KEY_PROFILE, Profile.class);

        int defaultWeight;
        if (profile == null) {
            defaultWeight = 60000;
        } else {
            defaultWeight = (int) profile.getWeightG();
        }

        // 86400 seconds per day; i runs from 60 up to days * 86400 in 60-second steps, so days 2
        // gives (172740 - 60) / 60 + 1 = 2879 sample times.
        int dayOfMins = 60 * 60 * 24;
        int minDiff = 60;
        // start is the current time in epoch seconds, and each epochtime = start - i steps
        // backward from it.
        int start = (int) (c.getTime().getTime() / 1000);

        class ActivityTest {
            int endEpochtime;
            int activityType; // 0 walking 1 running 2 cycling
            int durationSec;

            ActivityTest(int endEpochtime) {
                this.endEpochtime = endEpochtime;
                this.activityType = getRandomType();
                this.durationSec = getRandomDuration();
            }

            int getRandomType() {
                // Walking is chosen with probability 0.4, running 0.6 * 0.8 = 0.48 and cycling 0.6
                // * 0.2 = 0.12.
                return Math.random() > 0.6 ? 0 : Math.random() > 0.2 ? 1 : 2;
            }

            int getRandomDuration() {
                // Walking lasts from 3 up to 6 hours; running and cycling last from 600 up to 600
                // + 4800 = 5400 seconds.
                return this.activityType == 0 ? (int) (Math.random() * 3 * 60 * 60) + 60 * 60 * 3
                        : (int) (Math.random() * 20 * 60 * 4) + 60 * 10;
            }

            int getWorkoutFlag() {
                // Running maps to 8192 and cycling to 16384; walking gets -1, meaning no markers.
                return this.activityType == 0 ? -1 : this.activityType == 1 ? 8192 : 8192 * 2;
            }
        }

        ActivityTest aTest = null;

        for (int i = 60; i < days * dayOfMins; i += minDiff) {
            int epochtime = start - i;

            if (aTest == null) {
                aTest = new ActivityTest(epochtime);

                if (aTest.getWorkoutFlag() != -1) {
                    // The start marker holds 1 or 2 at random; the end marker written later holds
                    // 0.
                    arr.add(new CustomizeType.HealthDataStruct(epochtime,
                            aTest.getWorkoutFlag(),
                            (int)(Math.random() * 2) + 1,
                            0,
                            aTest.activityType));
                }
            }

            // Half of the sample times get types 1, 2 and 8, the types getSummaryDataForActivity
            // sums as steps, calories and distance; type 4 is random only while walking.
            if (Math.random() > 0.5) {
                arr.add(new CustomizeType.HealthDataStruct(epochtime, 1, (int) (Math.random() * 101) + 10, 0, aTest.activityType));
                arr.add(new CustomizeType.HealthDataStruct(epochtime, 2, (int) (Math.random() * 10001) + 1500, 0, aTest.activityType));
                arr.add(new CustomizeType.HealthDataStruct(epochtime, 8, (int) (Math.random() * 150) + 90, 0, aTest.activityType));

                if (aTest.getWorkoutFlag() == -1) {
                    arr.add(new CustomizeType.HealthDataStruct(epochtime, 4, (int) (Math.random() * 50) + 10, 0, aTest.activityType));
                }
            }

            // During running or cycling, every sample time adds 60 to type 4, and sometimes a type
            // 16 value of 80 to 149; cycling can also add type -15.
            if (aTest.getWorkoutFlag() != -1) {
                arr.add(new CustomizeType.HealthDataStruct(epochtime, 4, 1 * 60, 0, aTest.activityType));

                if (Math.random() > 0.5) {
                    arr.add(new CustomizeType.HealthDataStruct(epochtime, 8 * 2, (int) (Math.random() * 70) + 80, 0, aTest.activityType));
                }

                if (aTest.getWorkoutFlag() == 8192 * 2 && Math.random() > 0.5) {
                    arr.add(new CustomizeType.HealthDataStruct(epochtime, -15, (int) (Math.random() * 200) + 120, 0, aTest.activityType));
                }
            } else {
                // i % 360 == 0 selects every sixth minute; the later checks use 21600 for every
                // six hours, 43200 for every twelve and 3600 for every hour.
                if (i % (minDiff * 6) == 0) {
                    arr.add(new CustomizeType.HealthDataStruct(epochtime, 8 * 2, (int) (Math.random() * 20) + 80, 0, aTest.activityType));
                }
            }

            if (Math.random() > 0.6) {
                if (i % (minDiff * 6) == 0) {
                    arr.add(new CustomizeType.HealthDataStruct(epochtime, 256, (int) (Math.random() * 11) + 1, 0, aTest.activityType));
                }
            }

            if (Math.random() > 0.5) {
                if (i % (minDiff * 60 * 6) == 0) {
                    arr.add(new CustomizeType.HealthDataStruct(epochtime, 512, (int) (Math.random() * 700) + 200, 0, aTest.activityType));
                }
            }

            if (Math.random() > 0.5) {
                if (i % (minDiff * 60 * 12) == 0) {
                    arr.add(new CustomizeType.HealthDataStruct(epochtime, 4096, (int) (Math.random() * 5001) + defaultWeight, 0, aTest.activityType));
                }
            }

            if (Math.random() > 0.5) {
                if (i % (minDiff * 60) == 0) {
                    int val = (int) (Math.random() * 200) + 1;
                    int i1 = Math.random() > 0.5 ? 10 : 0;
                    arr.add(new CustomizeType.HealthDataStruct(epochtime, 32, val + i1, 0, aTest.activityType));
                }
            }

            if (aTest != null) {
                // Time runs backward, so the activity ends once more than durationSec separates
                // its first sample from the current one; a workout gets its end marker and the
                // next pass starts a new ActivityTest.
                if ((aTest.endEpochtime - epochtime) > aTest.durationSec) {
                    if (aTest.getWorkoutFlag() != -1) {
                        arr.add(new CustomizeType.HealthDataStruct(epochtime,
                                aTest.getWorkoutFlag(),
                                0,
                                0,
                                aTest.activityType));
                    }

                    aTest = null;
                }
            }
        }

        int size = arr.size();

        // Saved in one batch, and only when something was generated, that is when days is at least
        // 1.
        if (arr.size() != 0) {
            BLEDBConstants.HealthData.saveHealthDataFromCP(mContext, arr);
        }

        Log.d(TAG, "END createFakeHealthData size: "+size);
    }

    // Used for Charts
    @ReactMethod
    public void getSummaryDataForChart(int ty, int from, int to, int interval, ReadableArray math, String timeFormat,
                                       String additionalSelection, final Promise promise) {
        // Groups one type into interval buckets labelled with timeFormat and computes each
        // aggregate named in math, upper-cased so sum becomes SUM. Resolves with seven arrays;
        // only non-null values are pushed, so an aggregate that was not requested leaves its array
        // empty and arrays can be shorter than timeArr.
        Log.d(TAG, "getSummaryDataForChart ty: "+ty + ", from: " + from + ", to: " + to + ", interval: "+ interval + ", mathSize: " + math.size());

        String[] mathArr = new String[math.size()];
        for (int i = 0; i < math.size(); i++) {
            mathArr[i] = math.getString(i).toUpperCase(Locale.US);
        }

        ArrayList<CustomizeType.HealthDataChart> dataList = BLEDBConstants.HealthData.getSummaryDataForChart(mContext, ty,
                (long) from, (long) to, interval, mathArr, timeFormat, additionalSelection);

        WritableMap map = new WritableNativeMap();
        WritableArray timeArr = new WritableNativeArray();
        WritableArray lastArr = new WritableNativeArray();
        WritableArray sumArr = new WritableNativeArray();
        WritableArray minArr = new WritableNativeArray();
        WritableArray maxArr = new WritableNativeArray();
        WritableArray avgArr = new WritableNativeArray();
        WritableArray countArr = new WritableNativeArray();

        // Add previous data to the first item of chart
        if (ty == 4096 && mathArr.length == 1 && "LAST".equals(mathArr[0])) {
            Long timeFrom = Long.valueOf(from);
            Long timeTo = Long.valueOf(to);

            SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
            // from and to are epoch seconds, multiplied by 1000 for Date; the labels are compared
            // with the helper's first and last bucket times.
            String firstTime = sdf.format(new Date(timeFrom * 1000));
            String timeInArr = dataList.size() == 0 ? "" : dataList.get(0).time;

            // 86400000 ms is one day, so lastTime labels the day before timeTo, the last whole day
            // inside the range.
            String lastTime = sdf.format(new Date((timeTo * 1000) - 86400000));
            String s = dataList.size() == 0 ? "" : dataList.get(dataList.size() - 1).time;

            if (!firstTime.equals(timeInArr)) {
                // Asks for one row of this type with no lower bound and an upper bound of
                // timeFrom, newest first, which is the last value before the range.
                ArrayList<CustomizeType.HealthDataStruct> predata = BLEDBConstants.HealthData.getHealthDataList(mContext, ty,
                        null, timeFrom, null, 1, "epochtime desc");

                if (predata.size() != 0) {
                    dataList.add(0, new CustomizeType.HealthDataChart(
                            firstTime, predata.get(0).value, null, null,
                            null, null, null));
                }
            }

            // c becomes the start of tomorrow in the device's zone; ranges ending after it get no
            // end fill.
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            c.add(Calendar.DATE, 1);

            if (!lastTime.equals(s) && timeTo*1000 <= c.getTimeInMillis()) {
                ArrayList<CustomizeType.HealthDataStruct> lastdata = BLEDBConstants.HealthData
                        .getHealthDataList(mContext, ty, null, timeTo, null,
                                1, "epochtime desc");

                if (lastdata.size() != 0) {
                    dataList.add(new CustomizeType.HealthDataChart(
                            lastTime, lastdata.get(0).value, null, null,
                            null, null, null));
                }
            }
        }

        for (CustomizeType.HealthDataChart data : dataList) {
            timeArr.pushString(data.time);

            if (data.lastValue != null)
                lastArr.pushInt(data.lastValue);

            if (data.sumValue != null)
                sumArr.pushInt(data.sumValue);

            if (data.minValue != null)
                minArr.pushInt(data.minValue);

            if (data.maxValue != null)
                maxArr.pushInt(data.maxValue);

            if (data.avgValue != null)
                avgArr.pushInt(data.avgValue);

            if (data.countValue != null)
                countArr.pushInt(data.countValue);
        }

        map.putArray("timeArr", timeArr);
        map.putArray("lastArr", lastArr);
        map.putArray("sumArr", sumArr);
        map.putArray("minArr", minArr);
        map.putArray("maxArr", maxArr);
        map.putArray("avgArr", avgArr);
        map.putArray("countArr", countArr);

        promise.resolve(map);

        Log.d(TAG, "getSummaryDataForChart END");
    }

    @ReactMethod
    public void getSummaryDataForActivityChart(int userActivity, int ty, int from, int to, int interval, ReadableArray math,
                                                String timeFormat, final Promise promise) {
        // Produces the same bucket arrays as getSummaryDataForChart, without edge filling,
        // filtered by status: userActivity 0 selects status 0, widened to status 0 or 2 when ty is
        // 1, and any other value selects that status, so 1 gives status = 1.
        Log.d(TAG, "getSummaryDataForActivityChart userActivity: "+userActivity+", ty: "+ty + ", from: " + from + ", to: " + to
                + ", interval: "+ interval + ", mathSize: " + math.size());

        String[] mathArr = new String[math.size()];
        for (int i = 0; i < math.size(); i++) {
            mathArr[i] = math.getString(i).toUpperCase(Locale.US);
        }

        String additionalSelection;
        if (userActivity == 0) {
            if(ty == 1){
            	additionalSelection = "(status = 0 OR status = 2)";
            }
            else{
            	additionalSelection = "status = 0";
            }
        } else {
            additionalSelection = "status = " + userActivity;
        }

        WritableArray timeArr = new WritableNativeArray();
        WritableArray lastArr = new WritableNativeArray();
        WritableArray sumArr = new WritableNativeArray();
        WritableArray minArr = new WritableNativeArray();
        WritableArray maxArr = new WritableNativeArray();
        WritableArray avgArr = new WritableNativeArray();
        WritableArray countArr = new WritableNativeArray();
        WritableMap map = new WritableNativeMap();

        ArrayList<CustomizeType.HealthDataChart> dataList = BLEDBConstants.HealthData.getSummaryDataForChart(mContext, ty,
                (long) from, (long) to, interval, mathArr, timeFormat, additionalSelection);

        Log.d(TAG, "getSummaryDataForChart add: "+additionalSelection+", size: "+dataList.size());

        for (CustomizeType.HealthDataChart data : dataList) {
            timeArr.pushString(data.time);

            if (data.lastValue != null)
                lastArr.pushInt(data.lastValue);

            if (data.sumValue != null)
                sumArr.pushInt(data.sumValue);

            if (data.minValue != null)
                minArr.pushInt(data.minValue);

            if (data.maxValue != null)
                maxArr.pushInt(data.maxValue);

            if (data.avgValue != null)
                avgArr.pushInt(data.avgValue);

            if (data.countValue != null)
                countArr.pushInt(data.countValue);
        }

        map.putArray("timeArr", timeArr);
        map.putArray("lastArr", lastArr);
        map.putArray("sumArr", sumArr);
        map.putArray("minArr", minArr);
        map.putArray("maxArr", maxArr);
        map.putArray("avgArr", avgArr);
        map.putArray("countArr", countArr);

        promise.resolve(map);

        Log.d(TAG, "getSummaryDataForActivityChart END");
    }

    @ReactMethod
    public void getActivityWorkoutTime(int activityType, int from, int to, final Promise promise) {
        // Resolves with the helper's strings parsed as ints; a non-numeric string throws
        // NumberFormatException before the promise is settled.
        Log.d(TAG, "getActivityWorkoutTime activityType: " + activityType
                + ", from: " + from + ", to: " + to);

        String[] workoutTime = BLEDBConstants.HealthData.getActivityWorkoutTime(getReactApplicationContext(),
                activityType, (long) from, (long) to);

        WritableArray workoutArr = new WritableNativeArray();

        for (int i = 0; i < workoutTime.length; i++) {
            workoutArr.pushInt(Integer.parseInt(workoutTime[i]));
        }

        promise.resolve(workoutArr);
    }

    @ReactMethod
    public void getSummaryDataForActivity(ReadableArray userActivityTypes, int from, int to, String timeFormat, final Promise promise) {
        // Sums types 8, 4, 1 and 2 over the range into distance, activity, steps and calories,
        // with a status filter chosen by how many activity types are passed. Two types means no
        // filter, plus separate running (status 1) and cycling (status 2) distances; one type
        // means that type's status.
        Log.d(TAG, "getSummaryDataForActivity typeSize: " + userActivityTypes.size() + ", from: "
                + from + ", to: " + to + ", timeFormat: "+ timeFormat);

        WritableMap map = new WritableNativeMap();

        Long timeFrom = Long.valueOf(from);
        Long timeTo = Long.valueOf(to);

        int distanceSum;
        int activitySum;
        int calorieSum;
        int stepSum;

        if (userActivityTypes.size() == 2) {
            distanceSum = BLEDBConstants.HealthData
                    .getSingleValue(mContext, 8, timeFrom, timeTo, "sum", 0, null);
            int cyclingDistanceFromDevice = BLEDBConstants.HealthData.getSingleValue(mContext, 8, timeFrom, timeTo, "sum", 0,
                    "status = 2");
            activitySum = BLEDBConstants.HealthData.getSingleValue(mContext, 4, timeFrom, timeTo, "sum", 0, null);

            stepSum = BLEDBConstants.HealthData.getSingleValue(mContext, 1,
                    timeFrom, timeTo, "sum", 0, null);

            calorieSum = BLEDBConstants.HealthData
                    .getSingleValue(mContext, 2, timeFrom, timeTo, "sum", 0, null);

            int runningDistance = BLEDBConstants.HealthData
                    .getSingleValue(mContext, 8, timeFrom, timeTo, "sum", 0,
                            "status = 1");

            map.putInt("runningDistance", runningDistance);
            map.putInt("cyclingDistance", cyclingDistanceFromDevice);
        } else if (userActivityTypes.size() == 1) {
            String additionalSelection = "status = ";

            // Only the first element is read, so [1] gives status = 1.
            additionalSelection += userActivityTypes.getInt(0);

            distanceSum = BLEDBConstants.HealthData.getSingleValue(mContext, 8, timeFrom, timeTo, "sum", 0,
                    additionalSelection);
            activitySum = BLEDBConstants.HealthData.getSingleValue(mContext, 4, timeFrom, timeTo, "sum", 0,
                    additionalSelection);

            stepSum = BLEDBConstants.HealthData.getSingleValue(mContext, 1,
                    timeFrom, timeTo, "sum", 0, additionalSelection);

            calorieSum = BLEDBConstants.HealthData.getSingleValue(mContext, 2, timeFrom, timeTo, "sum", 0, additionalSelection);
        } else {
            // With zero or three or more types, distance and steps count status 0 and 2 together
            // while activity and calories count status 0 alone.
            String additionalSelection = "status = 0"; // walking
            String specialSelection = "(status = 0 OR status = 2)";

            distanceSum = BLEDBConstants.HealthData.getSingleValue(mContext, 8, timeFrom, timeTo, "sum", 0, specialSelection);

            stepSum = BLEDBConstants.HealthData.getSingleValue(mContext, 1,
                    timeFrom, timeTo, "sum", 0, specialSelection);

            activitySum = BLEDBConstants.HealthData.getSingleValue(mContext, 4, timeFrom, timeTo, "sum", 0, additionalSelection);

            calorieSum = BLEDBConstants.HealthData.getSingleValue(mContext, 2, timeFrom, timeTo, "sum", 0, additionalSelection);
        }

        map.putInt("distance", distanceSum);
        map.putInt("activity", activitySum);
        map.putInt("steps", stepSum);
        map.putInt("calories", calorieSum);

        promise.resolve(map);

        Log.d(TAG, "getSummaryDataForActivity END");
    }

    // Inform UI to refresh health data and stamina level
    @ReactMethod
    public void getHealthCurrent() {
        // Recomputes the current data with onDateChanged and false, broadcasts it inside the app,
        // then emits two device events: stamina level, enabled flag and any expiration date from
        // GomoreProfile, and the current data as a React map. It uses RCTDeviceEventEmitter
        // directly, so unlike sendEvent it does not check for an active JavaScript instance.
        CustomizeType.HealthCurrentData current = CustomizeType.HealthCurrentData
                .onDateChanged(mContext, false);

        Intent intent = new Intent(BleConstants.ACTION_BLE_HEALTHCURRENT_CHANGE);
        intent.putExtra(BleConstants.EXTRA_DATA_HEALTHDATA_CURRENT, current);
        mContext.sendBroadcast(intent);

        boolean enableVal = GomoreProfile.isEnabled(mContext);
        String expirationDate = GomoreProfile.getString(mContext, "gomore_expiration", "");
        float lv = GomoreProfile.getStaminaLv(mContext);

        WritableMap params = Arguments.createMap();
        params.putDouble("level", lv);
        params.putBoolean("isEnabled", enableVal);

        if(!TextUtils.isEmpty(expirationDate)) {
            params.putString("expirationDate", expirationDate);
        }

        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(GomoreManager.EVENT_STAMINA_LEVEL, params);
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(BleConstants.BLE_HEALTHCURRENT_CHANGE_EVENTNAME, current.toReactMap());
    }

    /**
     * Returns the sync time read from the stored current health data.
     */
    @ReactMethod
    public void getHaloSyncTime(Callback callback) {
        callback.invoke(CustomizeType.HealthCurrentData.getSyncTime(mContext));
    }

    /**
     * Deletes every workout row; the deleted count is only logged.
     */
    @ReactMethod
    public void deleteWorkoutData() {
        int result = BLEDBConstants.WorkoutData.deleteAll(mContext);

        Log.d(TAG, "deleteWorkoutData:" + result);
    }

    /**
     * Reports the system's 24-hour clock setting for this context as a boolean.
     */
    @ReactMethod
    public void is24Hour(final Callback callback) {
        boolean is24Hour = DateFormat.is24HourFormat(mContext);

        callback.invoke(is24Hour);
    }
}
