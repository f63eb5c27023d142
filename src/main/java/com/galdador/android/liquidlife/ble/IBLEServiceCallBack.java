/*
 * Declares a Binder interface that adds no calls of its own. Stub attaches itself under
 * DESCRIPTOR, so asInterface gets back the local object through queryLocalInterface when caller
 * and stub share a process, and wraps a remote IBinder in Proxy otherwise. onTransact answers only
 * INTERFACE_TRANSACTION and passes every other code to Binder.
 */
package com.galdador.android.liquidlife.ble;

public interface IBLEServiceCallBack extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.galdador.android.liquidlife.ble.IBLEServiceCallBack
    {
        /**
         * The identity string that both the local lookup and the interface transaction depend on.
         */
        private static final java.lang.String DESCRIPTOR = "com.galdador.android.liquidlife.ble.IBLEServiceCallBack";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.galdador.android.liquidlife.ble.IBLEServiceCallBack interface,
         * generating a proxy if needed.
         */
        public static com.galdador.android.liquidlife.ble.IBLEServiceCallBack asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // A local match is returned directly, so calls in the same process skip the Parcel
            // round trip.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.galdador.android.liquidlife.ble.IBLEServiceCallBack))) {
                return ((com.galdador.android.liquidlife.ble.IBLEServiceCallBack)iin);
            }
            return new Proxy(obj);
        }
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code) {
                // Writes DESCRIPTOR so a remote caller can check which interface the binder
                // serves.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements com.galdador.android.liquidlife.ble.IBLEServiceCallBack
        {
            /**
             * The remote binder this proxy wraps; asBinder hands it back.
             */
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }
            @Override public android.os.IBinder asBinder()
            {
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
        }
    }
}
