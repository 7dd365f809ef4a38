/*
 * Adds no members beyond BaseGattService, so its use is the inherited startDfu. GattServiceFactory
 * creates it for UUID_SERVICE.
 */
package tw.com.telnotor.smartwatch.devices.bluetooth.le.services;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import tw.alrodor.palatis.bluetooth.PeripheralDevice;

public class LegacyDfuService extends BaseGattService {
    public static final UUID UUID_SERVICE = new UUID(23296205844446L, 1523193452336828707L);

    public LegacyDfuService(PeripheralDevice device, BluetoothGattService peripheral) {
        super(device, peripheral);
    }
}
