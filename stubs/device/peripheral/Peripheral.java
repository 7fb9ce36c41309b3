/*
 * Stand-in for a BLE device (a peripheral), which is not rebuilt: it plays one over Robolectric's
 * Bluetooth shadows. It advertises its name, rssi and service; a gatt opened to it finds that service
 * with one characteristic (read, write, notify, with the 0x2902 descriptor) and connects a moment later.
 */
package peripheral;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Peripheral {

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final BluetoothGattCharacteristic characteristic;
    private final List<BluetoothGatt> gatts = new ArrayList<>();

    /** Comes into range: the adapter must be on, as a scan needs it. A null name advertises none. */
    public Peripheral(String mac, String name, int rssi, UUID service, UUID charUuid, byte[] value) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        BluetoothGattService gattService =
            new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(charUuid,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(
            new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.setValue(value);
        gattService.addCharacteristic(characteristic);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            gatts.add(gatt);
            shadowOf(gatt).addDiscoverableService(gattService);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(mac));
        });
        ByteBuffer record = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        if (name != null) {
            byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
            record.put((byte) (bytes.length + 1)).put((byte) 0x09).put(bytes);
        }
        record.put((byte) 17).put((byte) 0x07);
        record.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
            new ScanResult(device, ScanRecord.parseFromBytes(record.array()), rssi, 0));
    }

    public byte[] value() {
        return characteristic.getValue();
    }

    /** Notifies the value on the characteristic to every connected gatt. */
    public void send(byte[] value) {
        characteristic.setValue(value);
        for (BluetoothGatt gatt : gatts) {
            if (shadowOf(gatt).isConnected()) {
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
            }
        }
    }
}
