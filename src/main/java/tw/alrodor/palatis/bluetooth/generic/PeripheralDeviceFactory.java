/*
 * Chooses a ServiceHandler for each discovered GATT service by comparing its UUID. Battery and
 * Device Information services get their own handlers. Every other service gets null, which
 * PeripheralDevice treats as no handler for that service.
 */
package tw.alrodor.palatis.bluetooth.generic;

import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.UUID;

import tw.alrodor.palatis.bluetooth.DeviceFactory;
import tw.alrodor.palatis.bluetooth.PeripheralDevice;
import tw.alrodor.palatis.bluetooth.service.ServiceHandler;
import tw.alrodor.palatis.bluetooth.services.BatteryService;
import tw.alrodor.palatis.bluetooth.services.DeviceInformationService;

/**
 * Builds the handlers of the standard services (Battery, Device Information); null for others.
 */
public class PeripheralDeviceFactory implements DeviceFactory {
    private final boolean verbose;

    public PeripheralDeviceFactory(boolean verbose) {
        this.verbose = verbose;
    }

    @Override
    public ServiceHandler create(PeripheralDevice device, BluetoothGattService service) {
        final UUID uuid = service.getUuid();
        // With verbose set, each discovered service is logged with the device address, including
        // those that end up without a handler.
        if (verbose)
            Log.d("PeripheralDeviceFactory", "create(): " + device.getAddress() + ", service = " + uuid);
        if (BatteryService.UUID_SERVICE.equals(uuid))
            return new BatteryService(device, service);
        if (DeviceInformationService.UUID_SERVICE.equals(uuid))
            return new DeviceInformationService(device, service);
        return null;
    }
}
