/*
 * Maps each GATT service found on a peripheral to a handler object by comparing the service UUID
 * with each handler class's UUID_SERVICE constant. create tests the legacy DFU, secure DFU, Foxter
 * and universal services in that order and returns a new handler for the first match. It returns
 * null when none match, so callers must expect null for services it does not handle. The verbose
 * constructor only writes debug logs naming the handled services, and the no-argument one does
 * nothing, so both build the same stateless factory.
 */
package tw.com.telnotor.smartwatch.devices.bluetooth.le.services;

import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.UUID;

import tw.alrodor.palatis.bluetooth.DeviceFactory;
import tw.alrodor.palatis.bluetooth.PeripheralDevice;
import tw.alrodor.palatis.bluetooth.service.ServiceHandler;

public final class GattServiceFactory implements DeviceFactory {
    public GattServiceFactory() {
    }

    public GattServiceFactory(boolean verbose) {
        Log.d("BLEgen", "tw.com.telnotor.smartwatch.devices.bluetooth.le.services.AnnotatedGattServiceFactory handles");
        if (verbose) {
            Log.d("BLEgen", "    tw.com.telnotor.smartwatch.devices.bluetooth.le.services.NordicLegacyDfuService");
            Log.d("BLEgen", "    tw.com.telnotor.smartwatch.devices.bluetooth.le.services.NordicSecureDfuService");
            Log.d("BLEgen", "    tw.com.telnotor.smartwatch.devices.bluetooth.le.services.SBFoxterService");
            Log.d("BLEgen", "    tw.com.telnotor.smartwatch.devices.bluetooth.le.services.SBUniversalService");
        }
    }

    @Override
    public ServiceHandler create(PeripheralDevice device, BluetoothGattService service) {
        final UUID uuid = service.getUuid();
        if (uuid.equals(LegacyDfuService.UUID_SERVICE))
            return new LegacyDfuService(device, service);
        if (uuid.equals(SecureDfuService.UUID_SERVICE))
            return new SecureDfuService(device, service);
        if (uuid.equals(FoxterService.UUID_SERVICE))
            return new FoxterService(device, service);
        if (uuid.equals(UniversalService.UUID_SERVICE))
            return new UniversalService(device, service);
        return null;
    }
}
