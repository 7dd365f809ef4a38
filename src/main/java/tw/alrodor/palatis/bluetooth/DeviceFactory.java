/*
 * Chooses a ServiceHandler for a peripheral's GATT service. A factory returns a handler or null,
 * and CompositeDeviceFactory asks its factories in array order and returns the first non-null
 * handler.
 */
package tw.alrodor.palatis.bluetooth;

import android.bluetooth.BluetoothGattService;

import tw.alrodor.palatis.bluetooth.service.ServiceHandler;

public interface DeviceFactory {
    class CompositeDeviceFactory implements DeviceFactory {
        private final DeviceFactory[] factories;

        public CompositeDeviceFactory(DeviceFactory... factory) {
            factories = factory;
        }

        @Override
        public ServiceHandler create(PeripheralDevice device, BluetoothGattService service) {
            // The earliest factory wins; the result is null when no factory matches or the array
            // is empty.
            for (DeviceFactory factory : factories) {
                ServiceHandler handler = factory.create(device, service);
                if (null != handler)
                    return handler;
            }
            return null;
        }
    }

    /**
     * The constructor reference never yields null, so a composite stops at DEFAULT.
     */
    DeviceFactory DEFAULT = ServiceHandler::new;

    ServiceHandler create(PeripheralDevice device, BluetoothGattService service);
}
