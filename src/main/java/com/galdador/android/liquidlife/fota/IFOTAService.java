package com.galdador.android.liquidlife.fota;

/**
 * Binder interface of FOTAService; the service implements its Stub. Callers live in the same
 * process, so asInterface hands them the Stub itself.
 */
public interface IFOTAService extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.galdador.android.liquidlife.fota.IFOTAService
    {
        private static final java.lang.String DESCRIPTOR = "com.galdador.android.liquidlife.fota.IFOTAService";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.galdador.android.liquidlife.fota.IFOTAService interface.
         */
        public static com.galdador.android.liquidlife.fota.IFOTAService asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.galdador.android.liquidlife.fota.IFOTAService))) {
                return ((com.galdador.android.liquidlife.fota.IFOTAService)iin);
            }
            return null;
        }
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
    }
    void fotaUpgrade(int fwCheckNumber) throws android.os.RemoteException;
    boolean FotaManagerInit() throws android.os.RemoteException;
    void FotaConnect() throws android.os.RemoteException;
    boolean getFotaAvailableState() throws android.os.RemoteException;
    void getFotaStates() throws android.os.RemoteException;
    int getFotaConnectState() throws android.os.RemoteException;
    boolean sendFotaFirmwareData() throws android.os.RemoteException;
    void CleanFota(boolean isDestroy) throws android.os.RemoteException;
}

