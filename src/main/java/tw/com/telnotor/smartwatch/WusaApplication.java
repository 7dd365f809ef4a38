package tw.com.telnotor.smartwatch;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;

import tw.com.telnotor.smartwatch.device.DevicePreferences;
import tw.com.telnotor.smartwatch.devices.BluetoothEventReceiver;
import tw.com.telnotor.smartwatch.devices.DeviceManager;
import tw.com.telnotor.smartwatch.devices.WatchModelRegistry;

/**
 * Builds the app-wide parts in the order their constructors need them: the watch models (the scan
 * filters come from them), the preferences, the device manager (it loads the saved devices), then
 * the connection manager (it asks for the device manager). Bluetooth system events reach the
 * device manager through a BluetoothEventReceiver registered here.
 */
public class WusaApplication extends Application {
    private DevicePreferences devicePreferences;
    private DeviceManager deviceManager;
    private DeviceConnectionManager connectionManager;

    @Override
    public void onCreate() {
        super.onCreate();
        WatchModelRegistry.registerModels();
        com.github.tamir7.contacts.Contacts.initialize(this);
        devicePreferences = new DevicePreferences(this);
        deviceManager = new DeviceManager(this);
        connectionManager = new DeviceConnectionManager(this);

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_UUID);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        registerReceiver(new BluetoothEventReceiver(), filter);
    }

    public DevicePreferences getDevicePreferences() {
        return devicePreferences;
    }

    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    public DeviceConnectionManager getConnectionManager() {
        return connectionManager;
    }
}
