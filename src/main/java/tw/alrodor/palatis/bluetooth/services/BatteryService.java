/*
 * Reads a peripheral's battery level and delivers it as an int to one listener. readBatteryLevel
 * queues the read through the device, and the device routes the completed read to
 * onCharacteristicRead, which decodes it.
 */
package tw.alrodor.palatis.bluetooth.services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import tw.alrodor.palatis.bluetooth.PeripheralDevice;
import tw.alrodor.palatis.bluetooth.service.ServiceHandler;

/**
 * The standard Battery service: reads the battery level (percent) and hands it to its listener.
 */
public class BatteryService extends ServiceHandler {
    public static final UUID UUID_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    public interface Listener {
        void onBatteryLevelChanged(int level);
    }

    /**
     * Holds one listener at a time; setListener replaces it, and null stops delivery.
     */
    private Listener listener;

    public BatteryService(PeripheralDevice device, BluetoothGattService service) {
        super(device, service);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean readBatteryLevel() {
        return readCharacteristic(UUID_BATTERY_LEVEL);
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
        final Listener l = listener;
        // Failed reads, other characteristics and reads with no listener set are dropped. The
        // first byte is read as unsigned 8-bit, so a byte 0x64 gives 100.
        if (l != null && status == BluetoothGatt.GATT_SUCCESS && UUID_BATTERY_LEVEL.equals(characteristic.getUuid()))
            l.onBatteryLevelChanged(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
    }
}
