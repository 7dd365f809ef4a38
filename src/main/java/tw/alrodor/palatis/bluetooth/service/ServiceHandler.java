package tw.alrodor.palatis.bluetooth.service;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import tw.alrodor.palatis.bluetooth.PeripheralDevice;

/**
 * Speaks to one discovered GATT service of a PeripheralDevice. The device hands each
 * characteristic event of that service to its handler; reads and writes go through the device's
 * operation queue.
 */
public class ServiceHandler {
    public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final PeripheralDevice device;
    private final BluetoothGattService service;

    public ServiceHandler(PeripheralDevice device, BluetoothGattService service) {
        this.device = device;
        this.service = service;
    }

    public PeripheralDevice getDevice() {
        return device;
    }

    public BluetoothGattService getService() {
        return service;
    }

    public String getName() {
        return getClass().getSimpleName() + "(" + service.getUuid() + ")";
    }

    protected BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        return service.getCharacteristic(uuid);
    }

    /** Queues a read; the value arrives in onCharacteristicRead. False when the service lacks it. */
    protected boolean readCharacteristic(UUID uuid) {
        final BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
        return characteristic != null && device.readCharacteristic(this, characteristic);
    }

    /** Queues a write of value; onCharacteristicWrite tells when it is done. */
    protected boolean writeCharacteristic(UUID uuid, byte[] value) {
        final BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
        return characteristic != null && device.writeCharacteristic(this, characteristic, value);
    }

    /** Turns notifications of the characteristic on or off, writing its configuration descriptor. */
    protected boolean setNotification(UUID uuid, boolean enable) {
        final BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
        return characteristic != null && device.setNotification(this, characteristic, enable);
    }

    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
    }

    public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    public String toString() {
        return getName();
    }
}
