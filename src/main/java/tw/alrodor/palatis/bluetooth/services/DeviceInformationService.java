/*
 * Reads the text characteristics of a device information service and routes each value to the
 * listener method for that characteristic. Each read method queues one read through the device's
 * operation queue, so reads issued together complete one after another. onCharacteristicRead then
 * decodes the value as a string and dispatches on the characteristic UUID. A read returns false
 * when the service lacks the characteristic or no connection is open.
 */
package tw.alrodor.palatis.bluetooth.services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import tw.alrodor.palatis.bluetooth.PeripheralDevice;
import tw.alrodor.palatis.bluetooth.service.ServiceHandler;

/**
 * The standard Device Information service: reads its text characteristics and hands each to its
 * listener.
 */
public class DeviceInformationService extends ServiceHandler {
    public static final UUID UUID_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_MANUFACTURER_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");

    public interface Listener {
        void onManufacturerNameRead(String name);
        void onModelNameRead(String model);
        void onSerialNumberRead(String serial);
        void onHardwareVersionRead(String version);
        void onFirmwareVersionRead(String version);
        void onSoftwareVersionRead(String version);
    }

    /**
     * Read only when a result arrives, so a listener set after a read is queued but before it
     * completes still receives that value.
     */
    private Listener listener;

    public DeviceInformationService(PeripheralDevice device, BluetoothGattService service) {
        super(device, service);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean readManufacturerName() {
        return readCharacteristic(UUID_MANUFACTURER_NAME);
    }

    /**
     * Reads the model number characteristic; its value arrives in onModelNameRead.
     */
    public boolean readModelName() {
        return readCharacteristic(UUID_MODEL_NUMBER);
    }

    public boolean readSerialNumber() {
        return readCharacteristic(UUID_SERIAL_NUMBER);
    }

    public boolean readHardwareVersion() {
        return readCharacteristic(UUID_HARDWARE_REVISION);
    }

    public boolean readFirmwareVersion() {
        return readCharacteristic(UUID_FIRMWARE_REVISION);
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
        final Listener l = listener;
        // A failed read or a missing listener drops the value silently; the error status itself
        // reaches PeripheralDevice's error listeners.
        if (l == null || status != BluetoothGatt.GATT_SUCCESS)
            return;
        final UUID uuid = characteristic.getUuid();
        // Decodes the whole value from offset 0 as a string. The UUID chain then picks at most one
        // callback, and a characteristic not listed gets none.
        final String value = characteristic.getStringValue(0);
        if (UUID_MANUFACTURER_NAME.equals(uuid))
            l.onManufacturerNameRead(value);
        else if (UUID_MODEL_NUMBER.equals(uuid))
            l.onModelNameRead(value);
        else if (UUID_SERIAL_NUMBER.equals(uuid))
            l.onSerialNumberRead(value);
        else if (UUID_HARDWARE_REVISION.equals(uuid))
            l.onHardwareVersionRead(value);
        else if (UUID_FIRMWARE_REVISION.equals(uuid))
            l.onFirmwareVersionRead(value);
        else if (UUID_SOFTWARE_REVISION.equals(uuid))
            l.onSoftwareVersionRead(value);
    }
}
