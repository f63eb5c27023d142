/*
 * Stand-in for the health band (a device, not to be had here), on Robolectric's Bluetooth
 * shadows. It is found by a scan, bonds, offers the GATT services 1830-1833, acknowledges every
 * write and answers as the band does: the pairing handshake, system-info, app-data, log and DFU
 * requests. A run hands it live and batch records and band events to send. See README.md,
 * "stubs/".
 */
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class Band {
    public static final String ADDRESS = "C4:7C:8D:6A:10:01";
    public static final String NAME = "Halo Band";
    public static final String[] SYSTEM_INFO = {"Galdador", "HB-100", "SNH0001", "SNL0042", "HW1.0", "FW2.3.4", "SW5.6", "BL0.9"};
    private static final int[][] GATT = {
            // service, then write and notify characteristics (a minus sign marks notify)
            {0x1830, 0x2b00, -0x2b01},
            {0x1831, 0x2b05, -0x2b06, -0x2b07},
            {0x1832, 0x2b10, -0x2b11},
            {0x1833, 0x2b15, 0x2b17, -0x2b16},
    };
    /**
     * The battery level and status are fixed values in this stub, so every battery request gets
     * the same answer, while a real band's level falls as it is worn and rises as it charges.
     */
    private static final int BATTERY_LEVEL = 80;
    private static final int BATTERY_STATUS = 1;

    /** Every frame the app wrote, as "2b10:0040" (characteristic, hex bytes), oldest first. */
    public final List<String> written = new ArrayList<>();
    /** App-data values the app set, by id; time zones, alarms and reminders by id and index. */
    private final Map<Integer, byte[]> mAppData = new HashMap<>();
    private final Map<Integer, TreeMap<Integer, byte[]>> mIndexed = new HashMap<>();
    private final Context mContext;
    private final BluetoothDevice mDevice;
    private final Handler mHandler;
    private volatile BluetoothGatt mGatt;
    private volatile BluetoothGattCallback mApp;
    private boolean mBondAnnounced = false;
    private boolean mInSetup = false;
    private boolean mRefuseSetup = false;
    private volatile boolean mOutOfRange = false;
    private String mLog = "band log: battery 80%, steps 1234";

    public Band(Context context) {
        mContext = context.getApplicationContext();
        HandlerThread thread = new HandlerThread("Band");
        thread.start();
        mHandler = new Handler(thread.getLooper());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        mDevice = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(mDevice);
        shadowDevice.setName(NAME);
        // createBond succeeds every time here, while on a real phone pairing can fail or wait for
        // the user to confirm it.
        shadowDevice.setCreatedBond(true);
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // The scan result has a fixed signal strength of -58, while a real band's signal strength
        // changes with its distance from the phone.
        scanner.addScanResult(new ScanResult(mDevice, null, -58, System.nanoTime()));
    }

    /** The band answers the next setup with "setup failed" (4110). */
    public void refuseSetup() {
        mRefuseSetup = true;
    }

    /** The band goes out of range: the link drops and does not come back. */
    public void goOutOfRange() {
        mOutOfRange = true;
        dropLink();
    }

    public void setLog(String log) {
        mLog = log;
    }

    public boolean isConnected() {
        return mGatt != null && ((ShadowBluetoothGatt) Shadow.extract(mGatt)).isConnected();
    }

    /** Sends a live record on 2b06: [id, length, little-endian value]. */
    public void sendLive(int id, byte[] value) {
        byte[] frame = new byte[value.length + 2];
        frame[0] = (byte) id;
        frame[1] = (byte) value.length;
        System.arraycopy(value, 0, frame, 2, value.length);
        notify(0x2b06, frame);
    }

    /**
     * Sends batch records on 2b07, each [epoch 4][flags 2][one 2-byte value per set flag bit,
     * lowest first], then the end marker.
     */
    public void sendBatch(int epoch, int flags, int... values) {
        byte[] frame = new byte[6 + values.length * 2];
        putLe(frame, 0, epoch, 4);
        putLe(frame, 4, flags, 2);
        for (int i = 0; i < values.length; i++) {
            putLe(frame, 6 + i * 2, values[i], 2);
        }
        notify(0x2b07, frame);
        notify(0x2b07, new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0, 0});
    }

    /** Sends a band event on 2b11: the command, then its payload. */
    public void sendEvent(int command, byte... payload) {
        byte[] frame = new byte[payload.length + 2];
        putLe(frame, 0, command, 2);
        System.arraycopy(payload, 0, frame, 2, payload.length);
        notify(0x2b11, frame);
    }

    /** Drops the GATT link, as the band does when it hands itself to the firmware link. */
    public void dropLink() {
        mHandler.post(() -> {
            if (mGatt != null) {
                mGatt.disconnect();
            }
        });
    }

    public static byte[] le(int value, int bytes) {
        byte[] out = new byte[bytes];
        putLe(out, 0, value, bytes);
        return out;
    }

    private static void putLe(byte[] frame, int offset, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            frame[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static UUID uuid(int shortId) {
        return UUID.fromString(String.format("0000%04x-7223-11e5-aeb0-0002a5d5c51b", shortId));
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        for (int[] service : GATT) {
            BluetoothGattService gattService = new BluetoothGattService(uuid(service[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 1; i < service.length; i++) {
                boolean notify = service[i] < 0;
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(Math.abs(service[i])),
                        notify ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : BluetoothGattCharacteristic.PROPERTY_WRITE,
                        notify ? BluetoothGattCharacteristic.PERMISSION_READ : BluetoothGattCharacteristic.PERMISSION_WRITE);
                if (notify) {
                    characteristic.addDescriptor(new BluetoothGattDescriptor(
                            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
                    shadowGatt.allowCharacteristicNotification(characteristic);
                }
                gattService.addCharacteristic(characteristic);
            }
            shadowGatt.addDiscoverableService(gattService);
        }
        mApp = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link());
        mGatt = gatt;
        mHandler.postDelayed(gatt::connect, 100);
    }

    /** Passes every callback on to the app, and then lets the band see what was written. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (mOutOfRange && newState == BluetoothGatt.STATE_CONNECTED) {
                return;
            }
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
            mHandler.post(Band.this::announceBond);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mApp.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] value = characteristic.getValue().clone();
            final int id = Integer.parseInt(characteristic.getUuid().toString().substring(4, 8), 16);
            mApp.onCharacteristicWrite(gatt, characteristic, status);
            mHandler.post(() -> received(id, value));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mApp.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mApp.onMtuChanged(gatt, mtu, status);
        }
    }

    /** After createBond the band accepts the bond, and Android says so. */
    private void announceBond() {
        if (mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            if (isConnected()) {
                mHandler.postDelayed(this::announceBond, 100);
            }
            return;
        }
        if (!mBondAnnounced) {
            mBondAnnounced = true;
            Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
            intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING);
            intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
            mContext.sendBroadcast(intent);
        }
    }

    private synchronized void received(int characteristic, byte[] value) {
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        written.add(String.format("%04x:%s", characteristic, hex));
        if (characteristic == 0x2b10 && value.length >= 2) {
            system((value[0] & 0xff) | (value[1] & 0xff) << 8);
        } else if (characteristic == 0x2b00 && value.length >= 3) {
            appData(value);
        }
    }

    private void system(int command) {
        if (command == 16384) {
            sendEvent(command, (byte) BATTERY_LEVEL);
        } else if (command == 16385) {
            sendEvent(command, (byte) BATTERY_STATUS);
        } else if (command >= 16386 && command <= 16393) {
            sendEvent(command, SYSTEM_INFO[command - 16386].getBytes(StandardCharsets.UTF_8));
        } else if (command == 16394) {
            byte[] text = mLog.getBytes(StandardCharsets.UTF_8);
            for (int offset = 0; offset < text.length; offset += 16) {
                sendEvent(command, Arrays.copyOfRange(text, offset, Math.min(offset + 16, text.length)));
            }
            sendEvent(command, (byte) 0xff);
        } else if (command == 12288) {
            if (mRefuseSetup) {
                mRefuseSetup = false;
                sendEvent(4110);
            } else {
                mInSetup = true;
                setupQuiet();
            }
        } else if (command == 12294) {
            mAppData.clear();
            mIndexed.clear();
        } else if (command == 12298) {
            sendEvent(12298);
            notify(0x2b07, new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0, 0});
        }
    }

    /** The settings of a setup are done when the app has been quiet for a while: 4109. */
    private final Runnable mSetupComplete = () -> {
        mInSetup = false;
        sendEvent(4109);
    };

    private void setupQuiet() {
        mHandler.removeCallbacks(mSetupComplete);
        mHandler.postDelayed(mSetupComplete, 500);
    }

    private void appData(byte[] frame) {
        int id = frame[0] & 0xff;
        int op = frame[1] & 0xff;
        byte[] payload = Arrays.copyOfRange(frame, 3, frame.length);
        boolean indexed = id == 1 || id == 2 || id == 14;
        TreeMap<Integer, byte[]> entries = mIndexed.computeIfAbsent(id, k -> new TreeMap<>());
        byte[] reply = new byte[0];
        if (op == 0) {
            if (indexed && payload.length > 0) {
                entries.put(payload[0] & 0xff, payload);
            } else {
                mAppData.put(id, payload);
            }
        } else if (op == 1) {
            byte[] stored = indexed ? entries.get(payload.length > 0 ? payload[0] & 0xff : 0) : mAppData.get(id);
            reply = stored != null ? stored : new byte[0];
        } else if (op == 2) {
            int index = 0;
            while (entries.containsKey(index)) {
                index++;
            }
            byte[] entry = new byte[payload.length + 1];
            entry[0] = (byte) index;
            System.arraycopy(payload, 0, entry, 1, payload.length);
            entries.put(index, entry);
            reply = new byte[]{(byte) index};
        } else if (op == 3 && payload.length > 0) {
            entries.remove(payload[0] & 0xff);
        }
        byte[] answer = new byte[reply.length + 3];
        answer[0] = (byte) id;
        answer[2] = (byte) reply.length;
        System.arraycopy(reply, 0, answer, 3, reply.length);
        notify(0x2b01, answer);
        if (mInSetup) {
            setupQuiet();
        }
    }

    /** Notifies the app on a characteristic, from the band's own thread. */
    private void notify(int characteristicId, byte[] value) {
        mHandler.post(() -> {
            BluetoothGatt gatt = mGatt;
            if (gatt == null || !isConnected()) {
                return;
            }
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid(characteristicId));
                if (characteristic != null) {
                    characteristic.setValue(value);
                    mApp.onCharacteristicChanged(gatt, characteristic);
                    return;
                }
            }
        });
    }
}
