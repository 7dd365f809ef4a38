/*
 * Base class for GATT service handlers built on ServiceHandler, adding a way to start a firmware
 * update on the handler's device. startDfu fills a DfuServiceInitiator with the device's address
 * and name and the firmware zip at fwUri, with notifications disabled and the bond kept. It then
 * starts the given DFU service class and returns the controller for that update.
 */
package tw.com.telnotor.smartwatch.devices.bluetooth.le.services;

import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.net.Uri;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

import tw.alrodor.palatis.bluetooth.PeripheralDevice;
import tw.alrodor.palatis.bluetooth.service.ServiceHandler;

public abstract class BaseGattService extends ServiceHandler {
    public BaseGattService(final PeripheralDevice device, final BluetoothGattService peripheral) {
        super(device, peripheral);
    }

    public DfuServiceController startDfu(Context context, final Class<? extends DfuBaseService> serviceClass, final Uri fwUri) {
        return new DfuServiceInitiator(getDevice().getAddress())
                .setDisableNotification(true)
                .setDeviceName(getDevice().getName())
                .setZip(fwUri)
                .setKeepBond(true)
                .start(context, serviceClass);
    }
}
