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

public class UniversalService extends SBServiceBase {
    public static final UUID UUID_SERVICE = new UUID(-3604696271785014412L, -7295181136509247320L);
    public static final UUID FIRST_CHARACTERISTIC_UUID = new UUID(-3604696267490047116L, -7295181136509247320L);
    public static final UUID SECOND_CHARACTERISTIC_UUID = new UUID(-3604696263195079820L, -7295181136509247320L);

    public UniversalService(PeripheralDevice device, BluetoothGattService peripheral) {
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
