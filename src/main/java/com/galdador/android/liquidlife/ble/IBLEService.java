/*
 * Declares the calls that BLEService accepts through its binder, and the Stub base that the
 * service extends. The Stub registers itself under a fixed descriptor. When a bound caller is in
 * the same process, asInterface returns that same object, so every method is a plain Java call on
 * the service and runs on the caller's thread. No parcel marshalling is involved in that case.
 */
package com.galdador.android.liquidlife.ble;

/**
 * Binder interface of BLEService; the service implements its Stub. Callers live in the same
 * process, so asInterface hands them the Stub itself.
 */
public interface IBLEService extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.galdador.android.liquidlife.ble.IBLEService
    {
        /**
         * Key that attachInterface and queryLocalInterface match on; it is this interface's full
         * class name.
         */
        private static final java.lang.String DESCRIPTOR = "com.galdador.android.liquidlife.ble.IBLEService";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registers this object as the local interface for DESCRIPTOR, which is how
            // asInterface finds it again from the IBinder the service hands out.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.galdador.android.liquidlife.ble.IBLEService interface.
         */
        public static com.galdador.android.liquidlife.ble.IBLEService asInterface(android.os.IBinder obj)
        {
            // A null binder gives null instead of an exception.
            if ((obj==null)) {
                return null;
            }
            // A binder living in another process has no local interface, and then the method
            // returns null, so callers must check the result before use.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.galdador.android.liquidlife.ble.IBLEService))) {
                return ((com.galdador.android.liquidlife.ble.IBLEService)iin);
            }
            return null;
        }
        /**
         * The Stub is itself the Binder, so this same object can be handed out as the service's
         * IBinder.
         */
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
    }
    /**
     * Every method below declares RemoteException, so callers wrap each call even though a local
     * call goes straight to the service.
     */
    boolean pairDevice(String address) throws android.os.RemoteException;
    void forgetDevice() throws android.os.RemoteException;
    void connect() throws android.os.RemoteException;
    void disconnect() throws android.os.RemoteException;
    void close() throws android.os.RemoteException;
    int getConnectState() throws android.os.RemoteException;
    void chkConnectState(String address) throws android.os.RemoteException;
    void test() throws android.os.RemoteException;
    void setServiceNotification(int type, boolean enable) throws android.os.RemoteException;
    void setSystemCommand(int command) throws android.os.RemoteException;
    void getAllSystemInfo() throws android.os.RemoteException;
    void testSystemCommand() throws android.os.RemoteException;
    void setTimeService() throws android.os.RemoteException;
    void setMultilingualService() throws android.os.RemoteException;
    void getAppDataInfo(int appdataID) throws android.os.RemoteException;
    void setAppDataInfo(int appdataID, int value) throws android.os.RemoteException;
    void getAlarmInfo(int index) throws android.os.RemoteException;
    void setAlarmInfo(int type, int index, int epochTime, int repeat, int enable) throws android.os.RemoteException;
    void getTimeZoneInfo(int index) throws android.os.RemoteException;
    void setTimeZoneInfo(int type, int index, int UTCtime, int DSToffset, String tzDisplayName) throws android.os.RemoteException;
    void getReminderInfo(int index) throws android.os.RemoteException;
    void setReminderInfo(int type, int index, int reminderType, int startTime, int endTime, int repeatPeriod, int enable) throws android.os.RemoteException;
    void setReminderDescription(int type, int index, String label) throws android.os.RemoteException;
    void testAppDataService() throws android.os.RemoteException;
    void setHealthDataInfo(int type, boolean enable) throws android.os.RemoteException;
    void setRawDataInfo(int type, boolean enable, String index) throws android.os.RemoteException;
    void testHealthDataService() throws android.os.RemoteException;
    void writeNotificationData(int notificationID, String title, String subtitle, String message, String message_size, String date, String pos_action_label, String nega_action_label, int count, int category) throws android.os.RemoteException;
    void removeNotificationData(int notificationID) throws android.os.RemoteException;
    void setNotificationSourceInfo(int eventID, int eventFlag, int categoryID, int categoryCount, int notificationID) throws android.os.RemoteException;
    String getLogReport() throws android.os.RemoteException;
    void startLogReport(String filename) throws android.os.RemoteException;
    void testNotificationService() throws android.os.RemoteException;
    int getTestConnectState(int type) throws android.os.RemoteException;
    void setFotaEnabledState(boolean enabled) throws android.os.RemoteException;
    int getBondState() throws android.os.RemoteException;
}

