/*
 * Re-syncs each device's clock when the system time or time zone changes. onReceive dispatches on
 * the action, and other actions are ignored. Both handlers walk DeviceManager by index, cast each
 * device to SmartWatchDevice and call syncDeviceClock.
 */
package tw.com.telnotor.smartwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tw.com.telnotor.smartwatch.devices.DeviceManager;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;

public class TimezoneChangedReceiver extends BroadcastReceiver {
    private void onTimeSet(Context context, Intent intent) {
        DeviceManager devices = ((WusaApplication)context.getApplicationContext()).getDeviceManager();
        int count = devices.getDeviceCount();
        // The count is read once before the loop. The cast throws if any device is not a
        // SmartWatchDevice.
        for(int i = 0; i < count; ++i) {
            SmartWatchDevice device = (SmartWatchDevice)devices.getDeviceAt(i);
            device.syncDeviceClock();
        }
    }

    private void onTimezoneChanged(Context context, Intent intent) {
        DeviceManager devices = ((WusaApplication)context.getApplicationContext()).getDeviceManager();
        int count = devices.getDeviceCount();
        for(int i = 0; i < count; ++i) {
            SmartWatchDevice device = (SmartWatchDevice)devices.getDeviceAt(i);
            device.syncDeviceClock();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals(Intent.ACTION_TIME_CHANGED)) {
            onTimeSet(context, intent);
        } else if(action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            onTimezoneChanged(context, intent);
        }
    }
}
