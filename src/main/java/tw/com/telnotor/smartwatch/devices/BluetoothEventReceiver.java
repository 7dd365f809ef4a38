/*
 * Receives Bluetooth broadcasts, maps each action to an internal event type, and forwards the
 * device or adapter data in the intent to the application's DeviceManager. Each device handler
 * first reads EXTRA_DEVICE and, if it is absent, reports a NullPointerException to Crashlytics and
 * returns without calling the manager. The manager is looked up again on every call, so the
 * receiver keeps no state of its own.
 */
package tw.com.telnotor.smartwatch.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.UUID;

import tw.com.telnotor.smartwatch.WusaApplication;
import tw.com.telnotor.smartwatch.helpers.IntentDumper;

public class BluetoothEventReceiver extends BroadcastReceiver {
    /**
     * The cast requires the application object to be a WusaApplication; any other Application
     * class makes every broadcast fail with ClassCastException.
     */
    private DeviceManager getManager(Context context) {
        return ((WusaApplication)context.getApplicationContext()).getDeviceManager();
    }

    private void onDeviceDisconnected(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            // The exception is only logged, never thrown, so a malformed broadcast ends quietly
            // instead of crashing the receiver.
            Crashlytics.logException(new NullPointerException("weird, no EXTRA_DEVICE in this "+intent.getAction()));
            return;
        }
        getManager(context).onDeviceCleared(device);
    }

    private void onDeviceConnected(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            Crashlytics.logException(new NullPointerException("weird, no EXTRA_DEVICE in this "+intent.getAction()));
            return;
        }
        // Connect, class-change and name-change broadcasts all arrive here, so the same device can
        // be registered several times during one connection.
        getManager(context).registerDevice(device);
    }

    private void onUuidsChanged(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            Crashlytics.logException(new NullPointerException("weird, no EXTRA_DEVICE in this "+intent.getAction()));
            return;
        }
        ParcelUuid parcelUuid = intent.getParcelableExtra(BluetoothDevice.EXTRA_UUID);
        // A missing EXTRA_UUID still reaches the manager, as a null UUID rather than a skipped
        // call.
        UUID uuid = parcelUuid != null ? parcelUuid.getUuid() : null;
        getManager(context).registerDeviceWithUuid(device, uuid);
    }

    private void onRssiChanged(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            Crashlytics.logException(new NullPointerException("weird, no EXTRA_DEVICE in this "+intent.getAction()));
            return;
        }
        // When EXTRA_RSSI is absent, -127 is passed in its place.
        int rssi = intent.getIntExtra(BluetoothDevice.EXTRA_RSSI, -127);
        getManager(context).updateDeviceRssi(device, rssi);
    }

    private void onAdapterStateChanged(Context context, Intent intent) {
        // Both states default to -1 when the extra is missing, and the manager receives them
        // unchanged.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        int previous = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
        getManager(context).onAdapterStateChanged(state, previous);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        IntentDumper.dumpIntent(Log.VERBOSE, "BluetoothReceiver", intent);
        // Dispatch happens in two steps: the first switch turns the action string into a type, and
        // the second calls the handler for that type.
        final int TYPE_ADAPTER_STATE_CHANGED = 0;
        final int TYPE_DEVICE_CONNECTED = 2;
        final int TYPE_DEVICE_DISCONNECTED = 3;
        final int TYPE_UUIDS_CHANGED = 4;
        final int TYPE_RSSI_CHANGED = 5;
        final int TYPE_UNKNOWN = -1;
        int type = TYPE_UNKNOWN;
        // Any action not listed keeps TYPE_UNKNOWN, which matches no case in the second switch, so
        // the broadcast is only dumped to the log.
        switch (intent.getAction()) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                type = TYPE_ADAPTER_STATE_CHANGED; break;
            case BluetoothDevice.ACTION_ACL_CONNECTED:
            case BluetoothDevice.ACTION_CLASS_CHANGED:
            case BluetoothDevice.ACTION_NAME_CHANGED:
                type = TYPE_DEVICE_CONNECTED; break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
            // A disconnect request is handled like a completed disconnect, so the device is
            // cleared before the link has actually dropped.
            case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                type = TYPE_DEVICE_DISCONNECTED; break;
            case BluetoothDevice.ACTION_UUID: type = TYPE_UUIDS_CHANGED; break;
            // Discovery results are used only to update the signal strength of the device that was
            // found.
            case BluetoothDevice.ACTION_FOUND: type = TYPE_RSSI_CHANGED; break;
        }

        switch (type) {
            case TYPE_ADAPTER_STATE_CHANGED: onAdapterStateChanged(context, intent); break;
            case TYPE_DEVICE_CONNECTED: onDeviceConnected(context, intent); break;
            case TYPE_DEVICE_DISCONNECTED: onDeviceDisconnected(context, intent); break;
            case TYPE_UUIDS_CHANGED: onUuidsChanged(context, intent); break;
            case TYPE_RSSI_CHANGED: onRssiChanged(context, intent); break;
        }
    }
}
