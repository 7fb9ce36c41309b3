/*
 * Wraps Android's Bluetooth LE API in static state shared by every caller. init must run first,
 * since the context, adapter and handler it sets are used unchecked, and startScan needs a scan
 * listener already set. Scans report through that listener and end on a posted timeout or on
 * stopScan. connect keeps one GATT per mac and turns its callbacks into ConnectListener events.
 * read, write and notify find a characteristic on a connected GATT and park the caller's callback
 * where the GATT callback looks it up. destroy stops the scan, closes every GATT and drops the
 * state receiver.
 */
package net.zensara.iot.plugin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The BLE engine of the plug-in: scanning, the adapter's state, and one GATT connection a mac.
 */
public class BLERX {

    /**
     * The standard Client Characteristic Configuration descriptor; notify writes
     * ENABLE_NOTIFICATION_VALUE to it so the device starts sending.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static Context mContext;
    private static BluetoothAdapter mAdapter;
    private static Handler mHandler;
    private static BLEScanListener mScanListener;
    /**
     * Non-null exactly while a scan runs; endScan treats it as that flag.
     */
    private static ScanCallback mScanCallback;
    private static BLEPlugin.BTStateListener mStateListener;
    /**
     * Registered only once, on the first setStateListener call. It reads mStateListener at each
     * broadcast, so a later call just swaps the listener.
     */
    private static BroadcastReceiver mStateReceiver;
    /**
     * The GATT from each mac's latest connect call; close removes an entry only while it still
     * holds that same GATT.
     */
    private static final Map<String, BluetoothGatt> gatts = new HashMap<>();
    /**
     * The macs whose link is up. onConnectionStateChange fills and empties it, and isConnected and
     * find read it.
     */
    private static final Set<String> connectedMacs = new HashSet<>();
    /** The callback of the read or write under way on a characteristic: GATT runs one at a time. */
    private static final Map<BluetoothGattCharacteristic, BLEPlugin.DeviceCallback> requests =
        new HashMap<>();
    /**
     * Unlike requests, an entry here stays and serves every later change of its characteristic; a
     * second notify on the same characteristic replaces the callback.
     */
    private static final Map<BluetoothGattCharacteristic, BLEPlugin.DeviceCallback> notifyCallbacks =
        new HashMap<>();
    /**
     * startScan posts it and endScan removes it, so a scan stopped early leaves no timeout behind
     * to end the next scan.
     */
    private static final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public interface BLEScanListener {
        void onScanStarted(boolean success);

        void onScanning(BluetoothDevice device, int rssi);

        void onScanFailure(String message);

        void onScanFinished();
    }

    public static void init(Context context) {
        // The application context outlives any activity, so the state receiver can stay registered
        // on it.
        mContext = context.getApplicationContext();
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static void setScanListener(BLEScanListener listener) {
        mScanListener = listener;
    }

    public static void startScan(Context context, long millis, UUID[] serviceUuids) {
        // Any running scan is ended silently: its timeout is cancelled and it gets no
        // onScanFinished.
        endScan();
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        // The adapter gives no scanner while Bluetooth is off. The listener then hears a failed
        // start followed by a failure message.
        if (scanner == null) {
            mScanListener.onScanStarted(false);
            mScanListener.onScanFailure("Bluetooth is off, no scan");
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        // Each UUID gets its own filter, and a device matching any one of them is reported. An
        // empty array adds no filters, so every device is reported.
        for (UUID uuid : serviceUuids) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                mScanListener.onScanning(result.getDevice(), result.getRssi());
            }

            @Override
            public void onScanFailed(int errorCode) {
                mScanListener.onScanFailure("scan failed: " + errorCode);
            }
        };
        // Reported before startScan, so the listener hears the start ahead of any result.
        mScanListener.onScanStarted(true);
        scanner.startScan(filters, new ScanSettings.Builder().build(), mScanCallback);
        mHandler.postDelayed(scanTimeout, millis);
    }

    public static void stopScan() {
        // Only a running scan is reported as finished, so a second stopScan, or the timeout after
        // a stop, reports nothing.
        if (endScan()) {
            mScanListener.onScanFinished();
        }
    }

    /** Stops the running scan without a report; false when none runs. */
    private static boolean endScan() {
        if (mScanCallback == null) {
            return false;
        }
        mHandler.removeCallbacks(scanTimeout);
        // With the adapter off there is no scanner to stop. The callback is still dropped so that
        // a later scan can start.
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
        mScanCallback = null;
        return true;
    }

    public static void setStateListener(Context context, BLEPlugin.BTStateListener listener) {
        mStateListener = listener;
        if (mStateReceiver != null) {
            return;
        }
        mStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as ERROR. reason maps that to null, as it does every state
                // except the four it names.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                mStateListener.onStateChange(state, reason(state));
            }
        };
        mContext.registerReceiver(mStateReceiver,
            new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private static String reason(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_ON:
                return "on";
            case BluetoothAdapter.STATE_OFF:
                return "off";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "turning_on";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "turning_off";
            default:
                return null;
        }
    }

    public static void connect(Context context, final String mac,
                               final BLEPlugin.ConnectListener listener) {
        // An address that fails checkBluetoothAddress, such as "no address", gives a null device.
        // In that case, or with the adapter off, onError is reported at once and no GATT is kept.
        final BluetoothDevice device =
            BluetoothAdapter.checkBluetoothAddress(mac) ? mAdapter.getRemoteDevice(mac) : null;
        if (device == null || !mAdapter.isEnabled()) {
            listener.onError("cannot connect to " + mac, device);
            return;
        }
        listener.onConnecting(device);
        // autoConnect false asks for a direct connection now, rather than waiting for the device
        // to appear.
        gatts.put(mac, device.connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // The mac is removed first, so wasConnected tells whether this change ends a link
                // that was up; a successful connection adds the mac back.
                boolean wasConnected = connectedMacs.remove(mac);
                if (status == BluetoothGatt.GATT_SUCCESS
                    && newState == BluetoothProfile.STATE_CONNECTED) {
                    connectedMacs.add(mac);
                    listener.onConnectSuccess(device);
                    // A discovery that cannot even start takes the failed-discovery path, which
                    // closes the GATT and reports onError.
                    if (!gatt.discoverServices()) {
                        onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
                    }
                    return;
                }
                // Any other status or state closes the GATT. Losing a link that was up is reported
                // as a disconnect; failing to get a link is reported as an error.
                close(mac, gatt);
                if (wasConnected) {
                    listener.onDisconnect(device);
                } else {
                    listener.onError("connection failed, status " + status, device);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    listener.onBondSuccess(device);
                    return;
                }
                close(mac, gatt);
                listener.onError("service discovery failed, status " + status, device);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic,
                                              int status) {
                // Removing the entry answers each pending request exactly once. If there is no
                // entry, answer gets null and ignores the event.
                answer(requests.remove(characteristic), characteristic, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic,
                                             int status) {
                answer(requests.remove(characteristic), characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                // Uses get rather than remove, so the same callback fires on every notification.
                BLEPlugin.DeviceCallback callback = notifyCallbacks.get(characteristic);
                if (callback != null) {
                    callback.onMsg(characteristic.getValue());
                }
            }
        }));
    }

    private static void close(String mac, BluetoothGatt gatt) {
        connectedMacs.remove(mac);
        gatts.remove(mac, gatt);
        gatt.close();
    }

    private static void answer(BLEPlugin.DeviceCallback callback,
                               BluetoothGattCharacteristic characteristic, int status) {
        if (callback == null) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.onSuccess(characteristic.getValue());
        } else {
            callback.onFailure("status " + status);
        }
    }

    /**
     * This only asks for a disconnect. The outcome arrives through onConnectionStateChange, which
     * closes the GATT and reports onDisconnect. An unknown mac does nothing.
     */
    public static void disconnect(String mac) {
        BluetoothGatt gatt = gatts.get(mac);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public static boolean isConnected(String mac) {
        return connectedMacs.contains(mac);
    }

    /**
     * The characteristic of a connected device, its callback kept in callbacks; or null after
     * telling the callback why not.
     */
    private static BluetoothGattCharacteristic find(String mac, String serviceUuid,
                                                    String charUuid,
                                                    BLEPlugin.DeviceCallback callback,
                                                    Map<BluetoothGattCharacteristic,
                                                        BLEPlugin.DeviceCallback> callbacks) {
        // This is checked first, so gatts.get below is reached only for a mac with a live link. A
        // UUID string that does not parse throws IllegalArgumentException from UUID.fromString.
        if (!connectedMacs.contains(mac)) {
            callback.onFailure("not connected");
            return null;
        }
        BluetoothGattService service = gatts.get(mac).getService(UUID.fromString(serviceUuid));
        BluetoothGattCharacteristic characteristic =
            service == null ? null : service.getCharacteristic(UUID.fromString(charUuid));
        if (characteristic == null) {
            callback.onFailure("characteristic not found: " + serviceUuid + " " + charUuid);
        } else {
            // Stored before the operation starts, so the GATT callback can find it when the result
            // arrives.
            callbacks.put(characteristic, callback);
        }
        return characteristic;
    }

    public static void write(String mac, String serviceUuid, String charUuid, byte[] data,
                             BLEPlugin.DeviceCallback callback) {
        BluetoothGattCharacteristic characteristic =
            find(mac, serviceUuid, charUuid, callback, requests);
        if (characteristic == null) {
            return;
        }
        // setValue puts the bytes on the local characteristic, and writeCharacteristic then sends
        // them.
        characteristic.setValue(data);
        // false means no request went out, so no onCharacteristicWrite will answer; the failure is
        // reported here instead.
        if (!gatts.get(mac).writeCharacteristic(characteristic)) {
            callback.onFailure("write refused");
        }
    }

    public static void read(String mac, String serviceUuid, String charUuid,
                            BLEPlugin.DeviceCallback callback) {
        BluetoothGattCharacteristic characteristic =
            find(mac, serviceUuid, charUuid, callback, requests);
        if (characteristic != null && !gatts.get(mac).readCharacteristic(characteristic)) {
            callback.onFailure("read refused");
        }
    }

    public static void notify(String mac, String serviceUuid, String charUuid,
                              BLEPlugin.DeviceCallback callback) {
        BluetoothGattCharacteristic characteristic =
            find(mac, serviceUuid, charUuid, callback, notifyCallbacks);
        if (characteristic == null) {
            return;
        }
        BluetoothGatt gatt = gatts.get(mac);
        // This only turns on delivery at the phone; the descriptor write below asks the device to
        // send. Without that descriptor nothing further is written and nothing is reported.
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onFailure("notification refused");
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(descriptor)) {
                callback.onFailure("notification descriptor refused");
            }
        }
    }

    /**
     * The scan ends without onScanFinished, and the GATTs are closed without disconnecting first,
     * so listeners hear nothing. Unregistering the receiver lets a later setStateListener register
     * a fresh one.
     */
    public static void destroy(Context context) {
        endScan();
        for (BluetoothGatt gatt : gatts.values()) {
            gatt.close();
        }
        gatts.clear();
        connectedMacs.clear();
        if (mStateReceiver != null) {
            mContext.unregisterReceiver(mStateReceiver);
            mStateReceiver = null;
        }
    }
}
