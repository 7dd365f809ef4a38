// Stand-in for the watch (a device), on Robolectric's Bluetooth shadows; see the class comment.
package tw.com.telnotor.smartwatch.standin;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import tw.alrodor.palatis.bluetooth.service.ServiceHandler;
import tw.alrodor.palatis.bluetooth.services.BatteryService;
import tw.alrodor.palatis.bluetooth.services.DeviceInformationService;

import static org.robolectric.Shadows.shadowOf;

/**
 * A stand-in for the watch (the real one is a device), on Robolectric's Bluetooth shadows. It
 * advertises the model's service UUID and its name to the LE scanner, accepts the GATT
 * connection, and offers the Battery and Device Information services and the model's own
 * service, answering reads from the state its caller sets (battery level, firmware and model
 * strings). The watch protocol is added by a subclass: it puts characteristics into
 * {@link #modelService} and answers in {@link #onWrite}, sending with {@link #sendNotification}.
 */
public class StandInWatch {
    public final String address;
    public final String name;
    public final UUID modelUuid;
    public final BluetoothDevice device;
    protected final BluetoothGattService modelService;
    private final BluetoothGattService batteryService = new BluetoothGattService(BatteryService.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService infoService = new BluetoothGattService(DeviceInformationService.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private BluetoothGattService dfuService;
    private final BluetoothGattCharacteristic batteryLevel = readable(batteryService, BatteryService.UUID_BATTERY_LEVEL);
    private final BluetoothGattCharacteristic firmware = readable(infoService, DeviceInformationService.UUID_FIRMWARE_REVISION);
    private final BluetoothGattCharacteristic model = readable(infoService, DeviceInformationService.UUID_MODEL_NUMBER);
    private final BluetoothGattCharacteristic hardware = readable(infoService, DeviceInformationService.UUID_HARDWARE_REVISION);
    /** The app's side of the latest connection, and its callback. */
    protected BluetoothGatt gatt;
    protected BluetoothGattCallback app;

    /** Turns the phone's Bluetooth on, with LE and the permissions a scan needs. */
    public static void radioOn() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public StandInWatch(String address, String name, UUID modelUuid) {
        this.address = address;
        this.name = name;
        this.modelUuid = modelUuid;
        modelService = new BluetoothGattService(modelUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        setBattery(100);
    }

    private static BluetoothGattCharacteristic readable(BluetoothGattService service, UUID uuid) {
        final BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(new byte[0]); // read before set: empty (Robolectric never answers a read of no value)
        service.addCharacteristic(c);
        return c;
    }

    /** A characteristic of the model's service that the app writes and that notifies it. */
    protected BluetoothGattCharacteristic addModelCharacteristic(UUID uuid) {
        final BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(ServiceHandler.UUID_CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        modelService.addCharacteristic(c);
        return c;
    }

    public StandInWatch setHardwareRevision(String revision) {
        hardware.setValue(revision);
        return this;
    }

    /** Also offers a (bare) firmware-update service with this UUID, so that the app can start an update on it. */
    public StandInWatch serveDfu(UUID uuid) {
        dfuService = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        return this;
    }

    public StandInWatch setBattery(int level) {
        batteryLevel.setValue(new byte[] {(byte) level});
        return this;
    }

    public StandInWatch setInfo(String firmwareRevision, String modelNumber) {
        firmware.setValue(firmwareRevision);
        model.setValue(modelNumber);
        return this;
    }

    /** Puts its advertisement (service UUID, name) where the next LE scan finds it. */
    public StandInWatch advertise() {
        final ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2); adv.write(ScanRecord.DATA_TYPE_FLAGS); adv.write(0x06);
        final ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(modelUuid.getLeastSignificantBits()).putLong(modelUuid.getMostSignificantBits());
        adv.write(17); adv.write(ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE); adv.write(uuid.array(), 0, 16);
        final byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        adv.write(nameBytes.length + 1); adv.write(ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE); adv.write(nameBytes, 0, nameBytes.length);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), -50, 0));
        return this;
    }

    private void accept(BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Wire());
        for (BluetoothGattService s : new BluetoothGattService[] {batteryService, infoService, modelService, dfuService}) {
            if (s == null)
                continue;
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics())
                shadow.allowCharacteristicNotification(c);
        }
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    /** The watch drops the link. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** The app wrote value into c; the protocol answers here. */
    protected void onWrite(BluetoothGattCharacteristic c, byte[] value) {
    }

    /** Sends value to the app as a notification of c. */
    protected void sendNotification(BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c, value);
    }

    /** Hands the stack's callbacks on to the app, and the app's writes to onWrite. */
    private class Wire extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] value = c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            onWrite(c, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
    }
}
