/*
 * Turns notifications for one characteristic on or off over BLEService's GATT connection, as a
 * task that runs on its own. Like WriteCharacteristicRunnable, it waits on the service's semaphore
 * before starting a GATT operation. After taking the permit it re-arms the service's timer for ten
 * seconds, enables notification in the local stack, and writes the configuration descriptor to the
 * device.
 */
package com.galdador.android.liquidlife.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.UUID;

class SetNotificationRunnable implements Runnable {
    private static final String TAG = "BLEService";

    final BLEService service;
    final BluetoothGattCharacteristic characteristic;
    final boolean enabled;

    SetNotificationRunnable(BLEService service, BluetoothGattCharacteristic characteristic, final boolean enabled){
        this.service = service;
        this.characteristic = characteristic;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        // Quick check before blocking; the same fields are checked again after the wait, because
        // the connection may change or drop while waiting.
        if (service.mBluetoothAdapter == null || service.mBluetoothGatt == null) {
            Log.d(TAG, "[setCharacteristicNotification] BluetoothAdapter not initialized");
            return;
        }

        try {
            Log.d(TAG, "[setCharacteristicNotification] - acquire");
            service.mSemaphore.acquire();
            Log.d(TAG, "[setCharacteristicNotification] - acquired");

            // States are compared numerically, so work goes on only at STATE_SERVICE_DISCOVERED or
            // a later state; when it does not, the permit just taken is given back.
            if(service.mBluetoothAdapter == null || service.mBluetoothGatt == null || service.mConnectionState < BleConstants.STATE_SERVICE_DISCOVERED) {
                Log.d(TAG, "[setCharacteristicNotification] return");
                service.mSemaphore.release();
                return;
            }

            service.mSemaphoreHandler.removeCallbacks(service.mSemaphoreTimer);
            // Removing first leaves a single pending timer run, ten seconds from now.
            service.mSemaphoreHandler.postDelayed(service.mSemaphoreTimer, 10000);

            // This only enables delivery in the local stack; the device sends notifications only
            // after the descriptor write below.
            boolean notifyState = service.mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            String log = "notify-enable:" + enabled + "  ,notifyState isSuccess:"+notifyState;

            // getDescriptor returns null when the characteristic lacks this descriptor; setValue
            // then throws a NullPointerException, and the catch below cancels the timer and
            // releases the permit.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BleUUID.CLIENT_CHARACTERISTIC_CONFIG));
            if(enabled) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }

            // On the normal path the permit stays held after this call.
            boolean status =  service.mBluetoothGatt.writeDescriptor(descriptor);

            Log.d(TAG,"[setCharacteristicNotification]-isSuccess:"+status+", "+log+"  "+BleUUID.UUIDTable.get(characteristic.getUuid().toString()));
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.w(TAG, "setCharacteristicNotification-InterruptedException");
            service.mSemaphoreHandler.removeCallbacks(service.mSemaphoreTimer);
            service.mSemaphore.release();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.w(TAG, "setCharacteristicNotification-NullPointerException");
            service.mSemaphoreHandler.removeCallbacks(service.mSemaphoreTimer);
            service.mSemaphore.release();
        }
    }
}
