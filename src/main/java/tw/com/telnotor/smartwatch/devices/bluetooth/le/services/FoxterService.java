/*
 * Service handler that ties one GATT service UUID to a pair of characteristic UUIDs, supplying
 * them through the two getters it overrides from SBServiceBase. All three UUIDs share their low 64
 * bits and differ only in the high half. GattServiceFactory creates this handler when a discovered
 * service carries UUID_SERVICE.
 */
package tw.com.telnotor.smartwatch.devices.bluetooth.le.services;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import tw.alrodor.palatis.bluetooth.PeripheralDevice;

public class FoxterService extends SBServiceBase {
    public static final UUID UUID_SERVICE = new UUID(-704684574691143912L, -9000947431719214235L);
    public static final UUID FIRST_CHARACTERISTIC_UUID = new UUID(-704684570396176616L, -9000947431719214235L);
    public static final UUID SECOND_CHARACTERISTIC_UUID = new UUID(-704684566101209320L, -9000947431719214235L);

    public FoxterService(PeripheralDevice device, BluetoothGattService peripheral) {
        super(device, peripheral);
    }

    @Override
    UUID getFirstCharacteristicUuid() {
        return FIRST_CHARACTERISTIC_UUID;
    }

    @Override
    UUID getSecondCharacteristicUuid() {
        return SECOND_CHARACTERISTIC_UUID;
    }
}
