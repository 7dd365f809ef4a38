/*
 * Adds no members beyond BaseGattService, so what it offers is the inherited startDfu.
 * GattServiceFactory creates it for UUID_SERVICE.
 */
package tw.com.telnotor.smartwatch.devices.bluetooth.le.services;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import tw.alrodor.palatis.bluetooth.PeripheralDevice;

public class SecureDfuService extends BaseGattService {
    public static final UUID UUID_SERVICE = new UUID(279658205548544L, -9223371485494954757L);

    public SecureDfuService(PeripheralDevice device, BluetoothGattService peripheral) {
        super(device, peripheral);
    }
}
