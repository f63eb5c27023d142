/*
 * Moves a remote device from its normal link, managed through the bound IBLEService, onto a
 * WearableManager link, then pushes a firmware file to it with FotaOperator. A client binds with
 * the file path and device address as extras, then calls fotaUpgrade. That call sends the
 * start-DFU command, waits for the health batch to stop, broadcasts a request for BLEService to
 * close its link, initialises WearableManager and connects it. From then on mFotaCallback drives
 * the transfer: a connected state sends the file, and progress and status go out as broadcasts. A
 * lost or failed WearableManager link runs CleanFota, which tears that link down, restores the
 * IBLEService link and sends the stop-DFU command. The run flags are shared by the binder call
 * path, the receivers, the callbacks and the polling threads, and fotaUpgrade resets them at the
 * start of each run.
 */
package com.galdador.android.liquidlife.fota;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.galdador.android.liquidlife.MyBroadcastReceiver;
import com.galdador.android.liquidlife.MyService;
import com.galdador.android.liquidlife.R;
import com.galdador.android.liquidlife.ble.BLEService;
import com.galdador.android.liquidlife.ble.BleConstants;
import com.galdador.android.liquidlife.ble.IBLEService;
import com.mediatek.ctrl.fota.common.FotaOperator;
import com.mediatek.ctrl.fota.common.FotaVersion;
import com.mediatek.ctrl.fota.common.IFotaOperatorCallback;
import com.mediatek.wearable.WearableListener;
import com.mediatek.wearable.WearableManager;

public class FotaService extends Service {
    private static final String TAG = "FotaService";

    /**
     * Binder proxy to BLEService, set in onServiceConnected and cleared on disconnect. It is null
     * until the bind in onCreate completes, and a call through it before then throws inside the
     * callers' try blocks, so that step fails instead of crashing the service.
     */
    private IBLEService mBluetoothLeService;
    private IntentFilter mFilter;
    private BluetoothAdapter mAdapter = null;
    private BluetoothDevice mDevice = null;
    /**
     * Device address from the bind intent's ble_device_address extra. FotaConnect turns it into
     * the WearableManager remote device, and checkBleDisconnected passes it to
     * IBLEService.chkConnectState.
     */
    private String mAddress = null;
    /**
     * Application context from onCreate, used to get the FotaOperator instance when the file is
     * sent.
     */
    private Context mContext;
    /**
     * Firmware file from the bind intent's sel_file_path extra. It is null when the extra is
     * absent, and then sendFotaFirmwareData sends nothing and returns false.
     */
    private Uri mSelectFileUri = null;
    /**
     * Passed unchanged as the first argument to FotaOperator.sendFotaFirmwareData; elsewhere it is
     * only logged.
     */
    private final static int mFirmwareMethod = 5;

    /**
     * Last progress value accepted by setProgressChange. A connection lost while it is not 100 is
     * reported as a -102 failure. fotaUpgrade resets it to 0.
     */
    private int mProgress = 0;
    /**
     * Set true by status 2 and false by any failure status. The adapter-off receiver reads it only
     * to choose a log line.
     */
    private boolean mIsBtTransferFinished  = false;
    /**
     * Set by statuses -4 to -1, and cleared by status 2 or 3 or by a new fotaUpgrade. While it is
     * set, onProgress drops progress updates.
     */
    private boolean mTransferViaBTErrorHappened  = false;

    /**
     * Written by mDFUReceiver from the batch-stopped extra and polled by
     * WaitForBatchStopTimeoutThread. fotaUpgrade clears it first, so a value left from an earlier
     * run cannot end the wait early.
     */
    private boolean mIsBatchStopped = false;
    /**
     * Lets CleanFota run its teardown once per upgrade: the first call sets it, later calls only
     * log, and fotaUpgrade clears it again.
     */
    private boolean mAlreadyTryGetConnectionState = false;

    /**
     * These locks are static, so all instances share them. Each is held by one poll thread, which
     * the caller joins.
     */
    private static final Object mWaitBatchStopLock = new Object();
    private static final Object mWaitAcerDisconnectLock = new Object();
    private static final Object mWaitAcerConnectLock = new Object();
    private static final Object mWaitMtkDisconnectLock = new Object();

    /**
     * Tracks the BLEService binding started in onCreate; onServiceConnected wraps the raw binder
     * with IBLEService.Stub.asInterface so calls go through the AIDL interface.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "mBluetoothLeService onServiceConnected");
            mBluetoothLeService = IBLEService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "mBluetoothLeService onServiceDisconnected");
            mBluetoothLeService = null;
        }
    };

    /**
     * Records whether the health batch has stopped, from each batch-change broadcast. A missing
     * extra reads as false, so the wait in sendSystemCommandDfu keeps polling.
     */
    private final BroadcastReceiver mDFUReceiver = new MyBroadcastReceiver() {
        @Override
        public String[] actions(){
            String[] actions = new String[1];
            actions[0] = BleConstants.ACTION_BLE_HEALTHBATCHSERVICE_CHANGE;

            return actions;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action){
                case BleConstants.ACTION_BLE_HEALTHBATCHSERVICE_CHANGE:
                    Log.d(TAG, "mReceiver-ACTION_BLE_HEALTHBATCHSERVICE_CHANGE");
                    mIsBatchStopped = intent.getBooleanExtra(BleConstants.EXTRA_DATA_HEALTHBATCH_STOPPED,false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles this service's own ACTION_FOTA broadcast from broadcastFotaStatusService. True in
     * STATUS_FOTA starts BLEService with ACTION_FOTA_BT_CLOSED, after which FotaManagerInit waits
     * for the IBLEService link to report disconnected. False, which also covers a missing extra,
     * starts BLEService with no action, after which CleanFota waits for that link to reach
     * STATE_SERVICE_DISCOVERED.
     */
    private final BroadcastReceiver mFotaReceiver = new MyBroadcastReceiver() {
        @Override
        public String[] actions(){
            String[] actions = new String[1];
            actions[0] = BleConstants.ACTION_FOTA;

            return actions;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                boolean isStart = intent.getBooleanExtra(BleConstants.STATUS_FOTA, false);
                if (isStart == true) {
                    try {
                        Log.d(TAG, "mFotaReceiver fota disconnect");
                        Intent fotaStatusChangeIntent = new Intent(context, BLEService.class);
                        fotaStatusChangeIntent.setAction(BleConstants.ACTION_FOTA_BT_CLOSED);
                        MyService.startService(context,fotaStatusChangeIntent);
                    }catch (Exception e) {
                        Log.e(TAG, "[FotaUpdate] mFotaReceiver Exception: " + e.toString());
                    }
                }
                else {
                    try {
                        Log.d(TAG, "mFotaReceiver fota connect");
                        Intent fotaStatusChangeIntent = new Intent(context, BLEService.class);
                        // The null action separates this start from the ACTION_FOTA_BT_CLOSED
                        // start in the branch above.
                        fotaStatusChangeIntent.setAction(null);
                        MyService.startService(context,fotaStatusChangeIntent);
                    }catch (Exception e) {
                        Log.e(TAG, "[FotaUpdate] mFotaReceiver Exception: " + e.toString());
                    }
                }
            }
        }
    };
    /**
     * Receives FotaOperator events once FotaManagerInit has registered it. onStatusReceived and
     * onProgress turn them into broadcasts, and onConnectionStateChange starts either the file
     * transfer or the cleanup.
     */
    private IFotaOperatorCallback mFotaCallback = new IFotaOperatorCallback()
    {
        public void onFotaVersionReceived( FotaVersion message )
        {
            Log.d(TAG, "[onFotaVersionReceived] FotaVersion: " + message);
        }

        public void onCustomerInfoReceived( String message )
        {

        }

        public void onStatusReceived( int status )
        {
            Log.d(TAG, "onStatusReceived status : " + status);
            // Negative statuses are failures and leave mIsBtTransferFinished false. Status 2 marks
            // the file as sent and status 3 marks the update as done; any other status falls to
            // default and changes no flag.
            switch (status)
            {
                case -4:
                case -3:
                case -2:
                case -1:
                    Log.d(TAG, "onStatusReceived transfer error happened, set mTransferViaBTErrorHappened to be TRUE");
                    mTransferViaBTErrorHappened = true;
                    // transfer errors are reported as update failures as well
                case -101:
                case -100:
                case -7:
                case -6:
                case -5:
                    Log.d(TAG, "onStatusReceived update failed!");
                    String msg;
                    // Only -7 gets its own message; every other failure code uses the generic
                    // text, and msg is only logged.
                    if (status == -7){
                        Log.d(TAG, "onStatusReceived FOTA_UPDATE_TRIGGER_FAILED_CAUSE_LOW_BATTERY");
                        msg = "Trigger failed due to low battery";
                    }else{
                        msg = "Update failed";
                    }
                    Log.d(TAG, msg);
                    mIsBtTransferFinished = false;
                    break;
                case 2:
                    Log.d(TAG, "onStatusReceived send succeed. update text view");
                    mIsBtTransferFinished = true; //Done.
                    mTransferViaBTErrorHappened = false;
                    break;
                case 3:
                    mTransferViaBTErrorHappened = false;
                    Log.d(TAG, "onStatusReceived FOTA UPDATE SUCCESS!");
                    break;
                default:
                    break;
            }
            // Runs for every status, listed in the switch or not, so listeners of the status
            // broadcast see library codes such as 2 or -7 alongside this service's own -102.
            setStatusChange(status);
        }

        public void onConnectionStateChange( int newConnectionState )
        {
            Log.d(TAG, "MTK [onConnectionStateChange] newConnectionState: " + newConnectionState);
            // On state 3 the file is sent, but only if WearableManager also reports the device
            // available. If it does not, nothing is sent and no status is broadcast; a false
            // return from the send becomes -102.
            if ( newConnectionState == 3 )
            {
                Log.d(TAG,"FOTA connect check:");
                try {
                    if( WearableManager.getInstance().isAvailable() ) {
                        Log.d(TAG, "Device Avaliable, can start transfer file.");
                        boolean isSucceed = sendFotaFirmwareData();
                        if (!isSucceed){
                            Log.e(TAG, "sendFotaFirmwareData failed");
                            setStatusChange(-102);
                        }
                    }
                }
                catch( Exception e ){
                    Log.e(TAG,"Exception: " + e.toString());
                }
            }
            else if (newConnectionState == 5){
                Log.d(TAG,"[onConnectionStateChange] the state is: STATE_CONNECT_LOST");
                Log.d(TAG,"[onConnectionStateChange] mFirmwareMethod: " + mFirmwareMethod + ", mProgress: " + mProgress);
                if (mProgress != 100){
                    //Progress is not 100 cause the disconnection.
                    Log.e(TAG,"[onConnectionStateChange] progress != 100 but connection lost");
                    setStatusChange(-102);
                }
                Log.d(TAG,"[onConnectionStateChange] MTK connection lost, connect back Acer link state: "+newConnectionState);
                CleanFota(false);
            }
            else if (newConnectionState == 4){
                Log.e(TAG,"[onConnectionStateChange] connect back Acer link state: "+newConnectionState);
                CleanFota(false);
                setStatusChange(-102);
            }
        }

        public void onProgress( int progress )
        {
            // Library progress is dropped while a transfer error is flagged. mProgress then keeps
            // its last accepted value, and the connect-lost check in onConnectionStateChange
            // compares that value with 100.
            if (mTransferViaBTErrorHappened == false) {
                Log.d(TAG, "[onProgress] progress : " + progress);
                setProgressChange(progress);
                if (progress == 100) {
                    Log.d(TAG, "[doFinishAction] BT donwload finished");
                    Log.d(TAG, "Send firmware data success");
                }
            } else {
                Log.e(TAG, "[onProgress] mTransferViaBTErrorHappened is TRUE, no need to update progress");
            }
        }
    };

    /**
     * Watches the Bluetooth adapter state. Turning the adapter off during an unfinished transfer
     * is only logged, and no status is broadcast from here.
     */
    private BroadcastReceiver mReceiver = new MyBroadcastReceiver() {
        final String subTag = "mReceiver ##";
        @Override
        public String[] actions(){
            return new String[]{BluetoothAdapter.ACTION_STATE_CHANGED};
        }
        @Override
        public void onReceive(Context mContext, Intent intent) {
            if (intent == null) {
                Log.e(TAG,subTag +" the intent is null");
                return;
            }
            final String action = intent.getAction();
            Log.d(TAG,subTag +" intent action : " + action);

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                Log.d(TAG,subTag + " received BluetoothAdapter.ACTION_STATE_CHANGED");
                // ERROR is the default when the extra is missing; it never equals STATE_OFF, so
                // such an intent changes nothing.
                int BTAdapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Log.d(TAG, subTag + " bluetooth adapter state : " + BTAdapterState);
                if (BTAdapterState == BluetoothAdapter.STATE_OFF) {
                    Log.e(TAG, subTag + " do cancel transfer action");
                    if (mIsBtTransferFinished == false) {
                        Log.e(TAG, subTag + " UPDATE FAILED CAUSE DISCONNECTED");
                    }
                }
            }
        }
    };

    /**
     * Registered with WearableManager in FotaManagerInit and removed in onDestroy. Its callbacks
     * only log or do nothing, because the transfer steps run from mFotaCallback.
     */
    private WearableListener mWearableListener = new WearableListener() {

        @Override
        public void onDeviceChange( BluetoothDevice newDevice )
        {

        }

        @Override
        public void onModeSwitch( int newMode )
        {
            Log.d(TAG, "[onModeSwitch] mode" + newMode);
        }

        @Override
        public void onConnectChange( int oldState , int newState )
        {
            Log.d(TAG, "[onConnectChange] FOTA connect status: " + newState);
        }

        @Override
        public void onDeviceScan( BluetoothDevice scannedDevice )
        {

        }

    };

    /**
     * Checks mIsBatchStopped once per second for up to waitSeconds, holding lockObj the whole
     * time; the caller joins this thread.
     */
    class WaitForBatchStopTimeoutThread extends Thread {
        /**
         * Seconds left to wait; each poll uses one.
         */
        private int count = 0;
        private Object lockObj = null;

        public WaitForBatchStopTimeoutThread(int waitSeconds,Object lockobj) {
            count = waitSeconds;
            lockObj = lockobj;
        }

        public void run() {
            synchronized (lockObj) {
                try {
                    // Ends as soon as mIsBatchStopped turns true or the seconds run out. Example:
                    // with 10 seconds and the flag set 3 seconds in, the fourth check sees it and
                    // the thread ends after about 3 seconds. If the flag never turns true, the
                    // thread ends after 10 seconds and the caller reads false.
                    while (((mIsBatchStopped) == false) && count > 0) {
                        Log.d(TAG, "Wait count: " + count);
                        count--;
                        Thread.sleep(1000);//1 secs
                    }
                    Log.d(TAG, "WaitForBatchStopTimeoutThread - notify");
                    lockObj.notify();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The constructor picks the link to poll and the target. isAcerBleLink true polls IBLEService
     * and false polls WearableManager; isCheckServiceDiscovered true waits for connected and false
     * waits for disconnected. The caller reads the final state itself after join.
     */
    class WaitForConnectStateTimeoutThread extends Thread {
        private int count = 0;
        private Object lockObj = null;
        private int connectState = 0;
        private boolean isChkDiscovered = false;
        private boolean isAcerLink = false;
        private int chkDiscoverState=3;
        private int chkDisconnectState=0;
        private int chkDisconnectStateII=4;

        public WaitForConnectStateTimeoutThread(int waitSeconds,boolean isCheckServiceDiscovered,boolean isAcerBleLink, Object lockobj) {
            count = waitSeconds;
            lockObj = lockobj;
            isChkDiscovered = isCheckServiceDiscovered;
            isAcerLink = isAcerBleLink;
        }

        /**
         * Polls the chosen link once per second for up to count seconds. For the IBLEService link,
         * 3 means connected and 0 or 4 means disconnected. For the WearableManager link, the
         * disconnect set becomes 5 or 4. The lock is held for the whole poll, and the caller joins
         * this thread, so it goes on when the poll ends.
         */
        public void run() {
            synchronized (lockObj) {
                try {
                    while (count > 0) {
                        // A failed read returns -99, which matches no target, so polling goes on
                        // until the count runs out.
                        connectState =  getConnectionState(isAcerLink);
                        Log.d(TAG, "WaitForConnectStateTimeoutThread Wait count: " + count + ", getConnectionState: " + connectState+", isAcerLink: " + isAcerLink);

                        if (isAcerLink == false){
                            // MTK link states
                            chkDiscoverState=3;
                            chkDisconnectState=5;
                        }
                        if ((connectState == chkDiscoverState) && (isChkDiscovered == true)){
                            Log.d(TAG, "WaitForConnectStateTimeoutThread connected");
                            break;
                        }
                        else if (((connectState == chkDisconnectState) || (connectState == chkDisconnectStateII)) && (isChkDiscovered == false)){
                            Log.d(TAG, "WaitForConnectStateTimeoutThread disconnected, state: " + connectState);
                            break;
                        }
                        else if (isAcerLink == false){
                            if((connectState == 3) && (isChkDiscovered == false)){
                                Log.d(TAG, "WaitForConnectStateTimeoutThread try MTK disconnect");
                                WearableManager.getInstance().disconnect();
                            }
                        }
                        count--;
                        Thread.sleep(1000);//1 secs
                    }
                    // These extra 2 seconds follow every exit, whether matched or timed out. A
                    // 5-second wait that never matches therefore holds the caller about 7 seconds,
                    // and a 90-second one about 92.
                    Thread.sleep(2000);//2 secs
                    Log.d(TAG, "WaitForConnectStateTimeoutThread - notify");
                    lockObj.notify();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Android calls onBind only for the first bind with a matching intent and reuses the
        // binder for later ones, so the file and address come from that first bind.
        String selectFilePath = intent.getStringExtra("sel_file_path");
        mSelectFileUri = selectFilePath == null ? null : Uri.parse(selectFilePath);
        mAddress = intent.getStringExtra("ble_device_address");

        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        try {
            mContext = getApplicationContext();
            Intent fotaIntent = new Intent(this, BLEService.class);
            // The bind is asynchronous, so mBluetoothLeService stays null until onServiceConnected
            // runs. A fotaUpgrade before then fails at its first IBLEService call and broadcasts
            // -102.
            bindService(fotaIntent, mServiceConnection, BIND_AUTO_CREATE);

            // A throw while registering skips the receivers after it, but startForeground below
            // still runs because it is outside the try.
            MyService.registerReceiver(FotaService.this,(MyBroadcastReceiver) mDFUReceiver);
            MyService.registerReceiver(FotaService.this,(MyBroadcastReceiver) mFotaReceiver);
            Log.d(TAG, "IntentFilter");
            MyService.registerReceiver(FotaService.this,(MyBroadcastReceiver) mReceiver);
        }
        catch(Exception ex){
            Log.e(TAG,"onCreate exception: "+ex.toString());
        }
        MyService.startForeground(this);
    }

    /* Called for the client that unbound the connection.
    */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // CleanFota runs first, while the BLEService binding and WearableManager are still live,
        // because it uses both. With true its waits are shortened, and it does nothing if it
        // already ran for this upgrade. Each later teardown step has its own try, so one failure
        // does not skip the rest.
        Log.d(TAG, "onDestroy");
        CleanFota(true);
        try{
            // Unregister the ACTION_STATE_CHANGED broadcast receiver.
            Log.d(TAG, "onDestroy mReceiver");
            unregisterReceiver(mReceiver);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        try{
            Log.d(TAG, "onDestroy mFotaCallback");
            FotaOperator.getInstance(this).unregisterFotaCallback(mFotaCallback);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        try{
            Log.d(TAG, "onDestroy mWearableListener");
            WearableManager.getInstance().unregisterWearableListener(mWearableListener);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        try{
            Log.d(TAG, "onDestroy unregisterReceiver mFotaReceiver");
            unregisterReceiver(mFotaReceiver);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        try{
            Log.d(TAG, "onDestroy unregisterReceiver mFotaReceiver");
            unregisterReceiver(mDFUReceiver);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        try{
            Log.d(TAG, "onDestroy mBluetoothLeService");
            unbindService(mServiceConnection);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        try{
            // WearableManager is destroyed last, after its listener and the FOTA callback have
            // been removed.
            Log.d(TAG, "onDestroy WearableManager destroy");
            WearableManager.getInstance().destroy();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Builds a filter for the same single action that mDFUReceiver.actions() returns.
     */
    private static IntentFilter dfuBatchStopStateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleConstants.ACTION_BLE_HEALTHBATCHSERVICE_CHANGE);
        return intentFilter;
    }

    /**
     * Builds a filter for the same single action that mFotaReceiver.actions() returns.
     */
    private static IntentFilter fotaIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleConstants.ACTION_FOTA);
        return intentFilter;
    }

    /**
     * Starts or stops DFU over IBLEService and returns whether it succeeded; both paths need the
     * link at state 3. Starting sends the start command, then 100 enables the FOTA state and turns
     * notification 3 off and on, and 101 adds nothing. Any other value returns false with the
     * start command already sent. It then blocks for up to BEFORE_FOTA_DFU_TIMEOUT seconds until
     * the batch stops. Stopping clears the FOTA state and sends the stop command, ignoring
     * fwCheckNumber. Any exception returns false.
     */
    private boolean sendSystemCommandDfu(boolean isStart, int fwCheckNumber){
        Log.d(TAG, "sendSystemCommandDfu");
        boolean ret = false;
        try {
            if (isStart) {
                int connectState = mBluetoothLeService.getConnectState();
                Log.d(TAG, "connectState: " + connectState);
                if (connectState != 3) {
                    Log.e(TAG, "Liquidlife connect state not service discovered: " + connectState);
                    return ret;
                }

                startDfu();

                    if (fwCheckNumber == 100) {
                        Log.d(TAG, "FOTA_VERSION_CHECK_BASE");
                        mBluetoothLeService.setFotaEnabledState(true);
                        mBluetoothLeService.setServiceNotification(3, false);
                        mBluetoothLeService.setServiceNotification(3, true);
                    } else if (fwCheckNumber == 101) {
                        Log.d(TAG, "FOTA_VERSION_CHECK_START_DFU");
                    } else {
                        Log.e(TAG, "UNKNOWN fw check number!" + fwCheckNumber);
                        return ret;
                    }

                WaitForBatchStopTimeoutThread waitThread = new WaitForBatchStopTimeoutThread(BleConstants.BEFORE_FOTA_DFU_TIMEOUT,mWaitBatchStopLock);
                waitThread.start();
                Log.d(TAG, "mWaitBatchStopLock - join");
                // Joined rather than waited on, so a notify sent before the wait is not lost.
                waitThread.join();

                Log.d(TAG, "mIsBatchStopped: " + mIsBatchStopped);
                // Returning false here makes fotaUpgrade broadcast -102 and go no further; no stop
                // command is sent from this path.
                if (mIsBatchStopped == false) {
                    Log.d(TAG, "Stop batch faile");
                    return ret;
                }
            } else{
                Log.d(TAG, "Stop DFU");
                int connectState = mBluetoothLeService.getConnectState();
                Log.d(TAG, "connectState: " + connectState);
                if (connectState != 3) {
                    Log.e(TAG, "Liquidlife connect state not service discovered: " + connectState);
                    return ret;
                }
                Log.d(TAG, "Stop DFU done.");

                mBluetoothLeService.setFotaEnabledState(false);
                stopDfu();
            }
            ret = true;
        }catch (Exception e) {
            Log.e(TAG, "[FotaUpdate] Exception: " + e.toString());
        }
        return ret;
    }

    /**
     * Sends the status as an implicit broadcast in the fota_status extra; mProgress is only logged
     * here.
     */
    private void setStatusChange(int status)
    {
        Log.d(TAG, "[FOTA] setStatusChange status:" + status);
        Log.d(TAG, "[FOTA] setStatusChange mProgress:" + mProgress);

        Intent fotaStatusChangeIntent = new Intent("com.galdador.android.liquidlife.fota.ACTION_FOTA_STATUS_STAGE");
        fotaStatusChangeIntent.putExtra("fota_status",status);
        sendBroadcast(fotaStatusChangeIntent);
    }

    /**
     * Stores the progress before broadcasting it, so the connect-lost check in
     * onConnectionStateChange sees the latest accepted value.
     */
    private void setProgressChange(int progress){
        Log.d(TAG, "[FOTA] onProgressChange:" + progress);
        mProgress = progress;
        Intent fotaProgressIntent = new Intent("com.galdador.android.liquidlife.fota.ACTION_FOTA_PROGRESS_CHANGE");
        fotaProgressIntent.putExtra("fota_progress",progress);
        sendBroadcast(fotaProgressIntent);
    }

    /**
     * Hands the device from the IBLEService link to WearableManager. It broadcasts ACTION_FOTA
     * with true, waits up to 90 seconds for IBLEService to report disconnected, then initialises
     * WearableManager from R.xml.wearable_config. A link that is still up is reported as -102 but
     * does not stop the init. Returns the init result, or false on any exception. The callback and
     * listener are registered only when init succeeds.
     */
    private boolean FotaManagerInit(){
        Log.d(TAG, "[FotaManagerInit]");
        boolean isSucceed = true;
        try {
            Log.d(TAG, "Close liquidlife connect, then start fota connect...");
            Log.d(TAG, "FotaManagerInit disable Acer link");
            broadcastFotaStatusService(true);

            Log.d(TAG, "getConnectState: "+mBluetoothLeService.getConnectState());
            // false, true: wait for disconnection on the IBLEService link.
            WaitForConnectStateTimeoutThread waitThread = new WaitForConnectStateTimeoutThread(90, false, true, mWaitAcerDisconnectLock);
            waitThread.start();
            Log.d(TAG, "mWaitAcerDisconnectLock - join");
            // Joined rather than waited on, so a notify sent before the wait is not lost.
            waitThread.join();
            checkBleDisconnected(true);
            // 0 and 4 both count as disconnected, as in WaitForConnectStateTimeoutThread.
            int acerState = mBluetoothLeService.getConnectState();
            if(acerState != BluetoothProfile.STATE_DISCONNECTED && acerState != 4){
                Log.e(TAG, "Acer cannot disconnect complete.");
                setStatusChange(-102);
            }
            else{
                Log.e(TAG, "Acer Ble link disconnected! State: "+mBluetoothLeService.getConnectState());
            }

            Log.d(TAG,"WearableManager init");
            isSucceed = WearableManager.getInstance().init( true, this, null, R.xml.wearable_config );

            Log.d(TAG,"WearableManager init result: "+isSucceed);
            if(isSucceed) {
                Log.d(TAG,"registerFotaCallback!");
                FotaOperator.getInstance(this).registerFotaCallback(mFotaCallback);
                WearableManager.getInstance().registerWearableListener( mWearableListener );

                // Only working mode 0 triggers switchMode; any other mode is left as it is.
                int currentMode = WearableManager.getInstance().getWorkingMode();
                Log.d(TAG, "Current workingMode: "+currentMode);
                if (currentMode == 0){
                    Log.d(TAG, "SwitchMode to SPP mode");
                    WearableManager.getInstance().switchMode();
                }
                Log.d(TAG, "After switch mode current workingMode: "+currentMode);
            }
        }
        catch (Exception e){
            Log.e(TAG,"Exception: "+e.toString());
            isSucceed = false;
        }
        return isSucceed;
    }

    /**
     * Connects WearableManager to the device at mAddress, and the outcome is handled in
     * mFotaCallback.onConnectionStateChange, where state 3 starts the transfer. A null or
     * malformed address makes getRemoteDevice throw, which is reported as -102.
     */
    private void FotaConnect(){
        Log.d(TAG, "[FotaConnect]");
        try {
            mAdapter = BluetoothAdapter.getDefaultAdapter();
            mDevice = mAdapter.getRemoteDevice(mAddress);
            WearableManager.getInstance().setRemoteDevice(mDevice);
            WearableManager.getInstance().connect();
        }
        catch (Exception e){
            Log.e(TAG,"FotaConnect Exception: "+e.toString());
            setStatusChange(-102);
        }
    }

    /**
     * Synchronized on the service, so it waits while fotaUpgrade or CleanFota holds the monitor.
     * An exception reads as not available.
     */
    private synchronized boolean getFotaAvailableState(){
        String subTag = "getFotaAvailableState ";
        boolean isAvailable = false;
        try {
            isAvailable = WearableManager.getInstance().isAvailable();
            Log.d(TAG,subTag + "Is avaliable? "+isAvailable);
        }catch (Exception e){
            String msg = subTag +" exception occured" + e.toString();
            Log.e(TAG,subTag + msg);
        }
        return isAvailable;
    }

    /**
     * Returns -1 when the read throws.
     */
    private synchronized int getFotaConnectState(){
        String subTag = "getFotaConnectState ";
        int state = -1;
        try {
            state = WearableManager.getInstance().getConnectState();
            Log.d(TAG,subTag + "Connect state: "+state);
        }catch (Exception e){
            String msg = subTag +" exception occured" + e.toString();
            Log.e(TAG,subTag + msg);
        }

        return state;
    }

    /**
     * Only logs the WearableManager state; it changes nothing.
     */
    private synchronized void getFotaStates(){
        String subTag = "getFotaStates ";
        try {
            Log.d(TAG,subTag + "getRemote:" + WearableManager.getInstance().getRemoteDevice());
            Log.d(TAG,subTag + "After avaliable: " + WearableManager.getInstance().isAvailable());
            Log.d(TAG,subTag + "After isConnecting: " + WearableManager.getInstance().isConnecting());
            Log.d(TAG,subTag + "After WorkingMode: " + WearableManager.getInstance().getWorkingMode());
            Log.d(TAG,subTag + "After getConnectState: " + WearableManager.getInstance().getConnectState());
        }catch (Exception e){
            String msg = subTag +" exception occured" + e.toString();
            Log.e(TAG,subTag + msg);
        }
    }

    /**
     * Called from onConnectionStateChange at state 3 and through the binder. Returns true once the
     * send call has been made without throwing, not when the transfer ends; completion arrives
     * later as status 2 or 3. False means the device was unavailable, no file was chosen, or the
     * call threw.
     */
    private synchronized boolean sendFotaFirmwareData(){
        boolean ret = false;
        Log.d(TAG, "[doInBackground] begin Fota Transferring");
        try {
            if (WearableManager.getInstance().isAvailable() == false) {
                Log.e(TAG, "BT disconnected before transfer!");
            } else {
                Log.d(TAG, "Updating FW");
                if (mSelectFileUri != null) {
                        FotaOperator.getInstance(mContext).sendFotaFirmwareData(mFirmwareMethod, mSelectFileUri);
                        ret = true;
                } else {
                    Log.e(TAG, "mSelectFileUri incorrect: " + mSelectFileUri);
                }
            }
        }catch (Exception e){
            Log.e(TAG,"Exception: "+e.toString());
        }
        return ret;
    }

    /**
     * Undoes an upgrade in three try blocks. It waits for WearableManager to disconnect, then
     * clears the remote device. Last, it restores the IBLEService link if it is not at
     * STATE_SERVICE_DISCOVERED and sends the stop-DFU command. Failed waits are logged, and within
     * this method only the reconnect timeout is broadcast as -102.
     */
    private synchronized void CleanFota(boolean isDestroy){
        if (mAlreadyTryGetConnectionState == false) {
            mAlreadyTryGetConnectionState = true;
            Log.e(TAG, "CleanFota");
            String subTag ="CleanFota ## ";
            try {
                int timeout = 90;
                if (isDestroy == true){
                    // On destroy this wait and the reconnect wait below are shortened to 5 seconds
                    // so teardown does not block for the full 90.
                    timeout = 5;
                }

                // With no remote device there is no WearableManager link to wait for, so the
                // disconnect wait is skipped.
                if (WearableManager.getInstance().getRemoteDevice() != null) {
                    Log.d(TAG,subTag + "Disconnect fota.");
                    // false, false: wait for disconnection on the WearableManager link.
                    WaitForConnectStateTimeoutThread waitThread = new WaitForConnectStateTimeoutThread(timeout,false,false,mWaitMtkDisconnectLock);
                    waitThread.start();
                    Log.d(TAG,subTag + "mWaitMtkDisconnectLock - join");
                    // Joined rather than waited on, so a notify sent before the wait is not lost.
                    waitThread.join();

                    checkBleDisconnected(false);
                    int mtk_state = WearableManager.getInstance().getConnectState();
                    if((mtk_state != 5)&&(mtk_state != 4)){
                        Log.e(TAG, "MTK cannot disconnect complete.");
                    }
                    else{
                        Log.e(TAG, subTag+"MTK Ble link disconnected! State: "+WearableManager.getInstance().getConnectState());
                    }
                }
                else {
                    Log.d(TAG, subTag+"WearableManager.getInstance() null skip disconnect.");
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            try{
                Log.d(TAG, subTag+"setRemoteDevice null.");
                // Cleared whether or not the disconnect wait succeeded.
                WearableManager.getInstance().setRemoteDevice(null);
            }catch (Exception e){
                e.printStackTrace();
            }

            try{
              Log.e(TAG,subTag +"connect back to Acer link");
                //enable acer ble link
                if (mBluetoothLeService.getConnectState() != BleConstants.STATE_SERVICE_DISCOVERED) {

                    broadcastFotaStatusService(false);

                    boolean isWithServiceDiscover = true;

                    // true, true: wait for the connected state on the IBLEService link.
                    WaitForConnectStateTimeoutThread waitThread = new WaitForConnectStateTimeoutThread(isDestroy ? 5 : 90, isWithServiceDiscover,true, mWaitAcerConnectLock);
                    waitThread.start();
                    Log.d(TAG, subTag+"mWaitAcerConnectLock - join");
                    // Joined rather than waited on, so a notify sent before the wait is not lost.
                    waitThread.join();
                    checkBleDisconnected(true);

                    if(mBluetoothLeService.getConnectState() != BleConstants.STATE_SERVICE_DISCOVERED){
                        Log.e(TAG, subTag+"ServiceDiscovered timeout");
                        setStatusChange(-102);
                    }
                    else{
                        Log.e(TAG, subTag+"Acer Ble link service discovered! State: "+mBluetoothLeService.getConnectState());
                    }
                }
                else{
                    Log.e(TAG,subTag+"Already connected skip.");
                }

                // Runs whether or not the reconnect succeeded, but an exception in the reconnect
                // step skips it. It sends the stop command only if the link is at state 3, and 99
                // is ignored on the stop path.
                sendSystemCommandDfu(false,99);

            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        else{
            Log.e(TAG,"Already try clean step, skip.");
        }
    }

    /**
     * True asks for the IBLEService link to close for the transfer and false asks for it to
     * return; mFotaReceiver turns each into a BLEService start.
     */
    private void broadcastFotaStatusService(boolean stopped){
        final Intent fotaStatusChangeIntent = new Intent(BleConstants.ACTION_FOTA);
        fotaStatusChangeIntent.putExtra(BleConstants.STATUS_FOTA,stopped);
        sendBroadcast(fotaStatusChangeIntent);
    }

    /**
     * Entry point for an upgrade. It resets the five run flags, including the one that lets
     * CleanFota run again. It then chains start-DFU, FotaManagerInit and FotaConnect, broadcasting
     * -102 at the first step that fails. The caller blocks through the batch wait and the
     * disconnect wait, up to about BEFORE_FOTA_DFU_TIMEOUT plus 92 seconds. The rest of the
     * upgrade continues in mFotaCallback.
     */
    private synchronized void fotaUpgrade(int fwCheckNumber){
        Log.d(TAG,"fotaUpgrade");
        try {
            mTransferViaBTErrorHappened = false;
            mIsBtTransferFinished = false;
            mIsBatchStopped = false;
            mProgress = 0;
            mAlreadyTryGetConnectionState = false;

            boolean ret = sendSystemCommandDfu(true,fwCheckNumber);
            if (ret == false) {
                Log.e(TAG, "sendSystemCommandStartDfu fail!");
                setStatusChange(-102);
            }
            else if (ret == true) {
                ret = FotaManagerInit();
                if (ret == false) {
                    Log.e(TAG, "FotaManagerInit fail!");
                    setStatusChange(-102);
                }
                else if (ret == true) {
                    FotaConnect();
                }
            }

        }
        catch (Exception e) {
            Log.e(TAG, "fotaUpgrade Exception: " + e.toString());
        }
    }

    /**
     * A failed stop command is only logged, so sendSystemCommandDfu still returns true after it.
     */
    private void stopDfu(){
        Log.d(TAG, "stopDfu");
        try {
            mBluetoothLeService.setSystemCommand(BleConstants.SYSTEM_COMMAND_STOP_TO_DFU);
        }
        catch (Exception e) {
            Log.e(TAG, "stopDfu exception: " + e.toString());
        }
    }

    /**
     * A failed start command is only logged, and sendSystemCommandDfu carries on to the batch
     * wait.
     */
    private void startDfu(){
        Log.d(TAG, "startDfu");
        try {
            mBluetoothLeService.setSystemCommand(BleConstants.SYSTEM_COMMAND_START_TO_DFU);
        }catch (Exception e) {
            Log.e(TAG, "startDfu exception: " + e.toString());
        }
    }

    /**
     * Reads the state of either link for the polling thread; -99 marks a failed read.
     */
    private int getConnectionState(boolean isAcerBleLink){
        Log.d(TAG, "getConnectionState, isAcerBleLink: "+isAcerBleLink);
        int status = -99;
        try {
            if (isAcerBleLink == true) {
                status = mBluetoothLeService.getConnectState();
                Log.d(TAG, "Acer getConnectionState status: " + status);
            }
            else{
                status = WearableManager.getInstance().getConnectState();
                Log.d(TAG, "MTK getConnectionState status: " + status);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "getConnectionState exception: " + e.toString());
        }
        return status;
    }

    /**
     * For IBLEService, asks the service to check the link for mAddress. For WearableManager in
     * working mode 1 on API 18 and up, it reads the remote device's GATT state through
     * BluetoothManager and only logs whether it is still connected.
     */
    private void checkBleDisconnected(boolean isAcerBleLink){
        Log.e(TAG, "checkBleDisconnected");
        try {
            if (isAcerBleLink == true) {
                Log.e(TAG, "checkBleDisconnected ACER");
                mBluetoothLeService.chkConnectState(mAddress);
            }
            else{
                Log.e(TAG, "checkBleDisconnected MTK");
                if((WearableManager.getInstance().getWorkingMode()==1) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)){
                    BluetoothDevice device = WearableManager.getInstance().getRemoteDevice();
                    BluetoothManager bleMgr = (BluetoothManager)getSystemService (Context.BLUETOOTH_SERVICE);
                    int connect = bleMgr.getConnectionState (device, BluetoothProfile.GATT);
                    Log.d(TAG, "checkBleDisconnected connect state="+connect);
                    if( connect == BluetoothProfile.STATE_CONNECTED )
                    {
                        Log.d(TAG, "checkBleDisconnected need to do action to disconnect MTK BLE link");
                    }
                }
                else{
                    Log.e(TAG, "checkBleDisconnected skip");
                }
            }
        }
         catch (Exception e) {
             Log.e(TAG, "checkBleDisconnected exception: " + e.toString());
         }
    }

    /**
     * Forwards each AIDL call to the service method of the same name in the caller's thread, so
     * blocking calls such as fotaUpgrade and CleanFota hold up the client for their whole wait.
     */
    private final IFOTAService.Stub mBinder = new IFOTAService.Stub() {

        @Override
        public void fotaUpgrade(int fwCheckNumber) throws RemoteException {
            FotaService.this.fotaUpgrade(fwCheckNumber);
        }

        @Override
        public boolean FotaManagerInit() throws RemoteException {
            return FotaService.this.FotaManagerInit();
        }

        @Override
        public void FotaConnect() throws RemoteException {
            FotaService.this.FotaConnect();
        }

        @Override
        public boolean getFotaAvailableState() throws RemoteException {
            return  FotaService.this.getFotaAvailableState();
        }

        @Override
        public void getFotaStates() throws RemoteException {
            FotaService.this.getFotaStates();
        }

        @Override
        public int getFotaConnectState() throws RemoteException {
            return FotaService.this.getFotaConnectState();
        }

        @Override
        public boolean sendFotaFirmwareData() throws RemoteException {
            return FotaService.this.sendFotaFirmwareData();
        }

        @Override
        public void CleanFota(boolean isDestroy) throws RemoteException {
            FotaService.this.CleanFota(isDestroy);
        }

    };
}
