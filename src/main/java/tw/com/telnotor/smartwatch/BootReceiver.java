/*
 * On any broadcast it receives, starts KeepRunningService, which then decides whether keep-alive
 * stays on, and starts a five-minute device scan through the application's DeviceManager.
 */
package tw.com.telnotor.smartwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    public BootReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        WusaApplication app = (WusaApplication)context.getApplicationContext();
        app.startService(new Intent(app, KeepRunningService.class));
        app.getDeviceManager().startScanFor(this, 5 * 60 * 1000L);    // 5 minutes
    }
}
