/*
 * Writes one value to a characteristic over BLEService's GATT connection as a queued task, in the
 * same pattern as SetNotificationRunnable. It rejects an unready service or an empty value, waits
 * for the service's semaphore, checks the connection again, arms the ten-second timer and then
 * starts the write. A started write keeps the permit held, while an interrupt or a null pointer
 * releases it and cancels the timer.
 */
package com.galdador.android.liquidlife.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

class WriteCharacteristicRunnable implements Runnable {
    private static final String TAG = "BLEService";

    final BLEService service;
    final byte[] value;
    final BluetoothGattCharacteristic characteristic;

    WriteCharacteristicRunnable(BLEService service, final byte[] value, BluetoothGattCharacteristic characteristic) {
        this.service = service;
        this.value = value;
        this.characteristic = characteristic;
    }

    @Override
    public void run() {
        if (service.mBluetoothAdapter == null || service.mBluetoothGatt == null) {
            Log.d(TAG, "writeCharacteristic BluetoothAdapter not initialized");
            return;
        }

        // Checked before acquiring, so an empty write never takes the permit.
        if(value == null || value.length < 1) {
            Log.d(TAG, "writeCharacteristic value is null or length is 0");
            return;
        }

        try {
            Log.d(TAG, "[writeCharacteristic] - acquire");
            service.mSemaphore.acquire();
            Log.d(TAG, "[writeCharacteristic] - acquired");

            // Checked again after the wait because the connection may have dropped meanwhile;
            // below STATE_SERVICE_DISCOVERED the permit is returned and nothing is written.
            if(service.mBluetoothAdapter == null || service.mBluetoothGatt == null || service.mConnectionState < BleConstants.STATE_SERVICE_DISCOVERED) {
                Log.d(TAG, "[writeCharacteristic] return");
                service.mSemaphore.release();
                return;
            }

            service.mSemaphoreHandler.removeCallbacks(service.mSemaphoreTimer);
            service.mSemaphoreHandler.postDelayed(service.mSemaphoreTimer, 10000);

            // The value is stored on the characteristic object itself, so the log below reads it
            // back from there.
            characteristic.setValue(value);
            boolean status =  service.mBluetoothGatt.writeCharacteristic(characteristic);
            // byteToHex(byte[]) pads to 32 lowercase hex digits, so a one-byte value {0x01} logs
            // as 31 zeros followed by "1".
            Log.d(TAG, "[writeCharacteristic]-isSuccess:" + status + "  "
                    + BleUUID.UUIDTable.get(characteristic.getUuid().toString()) + ", value:" + BleUtils.byteToHex(characteristic.getValue()));
            // A write that was not started gets no callback, so its permit is returned here.
            if (!status) {
                service.mSemaphoreHandler.removeCallbacks(service.mSemaphoreTimer);
                service.mSemaphore.release();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.w(TAG, "writeCharacteristic-InterruptedException");
            service.mSemaphoreHandler.removeCallbacks(service.mSemaphoreTimer);
            service.mSemaphore.release();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.w(TAG, "writeCharacteristic-NullPointerException");
            service.mSemaphoreHandler.removeCallbacks(service.mSemaphoreTimer);
            service.mSemaphore.release();
        }
    }
}
