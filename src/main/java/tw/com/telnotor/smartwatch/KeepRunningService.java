/*
 * Keeps the app in the foreground while keep-alive is enabled and a device is connected. Any start
 * command other than the notification's stop action goes to startKeepAlive. That method schedules
 * periodic job 0x41 for BleScannerJobService, re-sends each device's connection state, posts a
 * minimum-priority notification with open-app and stop actions, starts PlayerMusicService and asks
 * for a sticky restart. When keep-alive is off, no device is connected, or the stop action
 * arrives, stopKeepAlive cancels the job, clears notifications and stops the service.
 */
package tw.com.telnotor.smartwatch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import tw.com.telnotor.smartwatch.device.DevicePreferences;
import tw.com.telnotor.smartwatch.devices.DeviceManager;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.service.PlayerMusicService;
import tw.com.telnotor.smartwatch.ui.MainActivity;

public class KeepRunningService extends Service {
    private final static String TAG = "KeepRunningService";

    /**
     * Action of the intent behind the notification's stop button, which onStartCommand checks for.
     */
    private final static String ACTION_STOP_KEEP_ALIVE = "tw.com.telnotor.smartwatch.foxter.action.STOP_KEEP_ALIVE";

    /**
     * Last JobInfo built by startKeepAlive; stopKeepAlive sets it back to null.
     */
    private JobInfo mJobInfo;

    private DeviceManager getDeviceManager() {
        return getApp().getDeviceManager();
    }

    private DeviceConnectionManager getConnectionManager() {
        return getApp().getConnectionManager();
    }

    private DevicePreferences getDevicePreferences() {
        return getApp().getDevicePreferences();
    }

    /**
     * Returns the onStartCommand result: START_STICKY once keep-alive is running, or
     * stopKeepAlive's START_NOT_STICKY when the setting is off or no device is connected.
     */
    private int startKeepAlive() {
        if(!getDevicePreferences().isKeepAlive() || !getDeviceManager().hasConnectedDevice()) {
            return stopKeepAlive();
        }

        JobScheduler jobScheduler = (JobScheduler)getApp().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The period is 15 * 60 * 1000 = 900000 ms, so the five-minute scan in
        // BleScannerJobService runs about once every 15 minutes. Scheduling the same id again
        // replaces the earlier job, so repeated starts do not stack jobs.
        mJobInfo = new JobInfo.Builder(0x41, new ComponentName(getApp(), BleScannerJobService.class))
                .setPeriodic(15 * 60 * 1000)
                .build();
        jobScheduler.schedule(mJobInfo);

        // Sends each device's current connection state through the connection manager again; the
        // null returned by the lambda carries nothing.
        getDeviceManager().forEachDevice(device -> {
            getConnectionManager().notifyStateChanged(device, device.getConnectionState());
            return null;
        });

        Intent intent = new Intent(getApp(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The two PendingIntents get separate request codes, 0x2001 and 0x2000.
        // FLAG_UPDATE_CURRENT makes a repeated start update the existing intent rather than create
        // another.
        PendingIntent mainActivityIntent = PendingIntent.getActivity(getApp(), 0x2001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        intent = new Intent(getApp(), KeepRunningService.class);
        intent.setAction(ACTION_STOP_KEEP_ALIVE);
        PendingIntent stopKeepAliveIntent = PendingIntent.getService(getApp(), 0x2000, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApp(), createChannel())
                .setSmallIcon(R.drawable.ic_menu_watch_vibrate)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_scanner_message))
                .setPriority(Notification.PRIORITY_MIN)
                .setContentIntent(mainActivityIntent)
                .addAction(R.drawable.ic_menu_login, getString(R.string.notification_scanner_go_to_app), mainActivityIntent)
                .addAction(R.drawable.ic_menu_close, getString(R.string.notification_scanner_stop), stopKeepAliveIntent);
        // The fixed id 0x42 means a repeated start replaces the same foreground notification
        // instead of adding a second one.
        startForeground(0x42, notificationBuilder.build());
        startService(new Intent(getApp(), PlayerMusicService.class));
        // A sticky restart delivers a null intent, which onStartCommand treats as a start.
        return START_STICKY;
    }

    /**
     * Returns the channel id used by the builder. From Android O the channel is created at minimum
     * importance on each call, and creating an existing channel again leaves it in place. Below O
     * only the id is returned, and no channel is created.
     */
    private String createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            final String channelId = "keep_alive_service";
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.notification_channel_keep_alive),
                    NotificationManager.IMPORTANCE_MIN);

            notificationManager.createNotificationChannel(channel);
            return channelId;
        }

        return "keep_alive_service";
    }

    /**
     * Undoes startKeepAlive. It returns START_NOT_STICKY so that the system does not restart the
     * service after stopSelf.
     */
    private int stopKeepAlive() {
        JobScheduler jobScheduler = (JobScheduler)getApp().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancelled by id: an instance started by the system again never saw the JobInfo.
        jobScheduler.cancel(0x41);
        mJobInfo = null;
        // cancelAll removes every notification this app has posted, not only the keep-alive one.
        NotificationManagerCompat.from(getApp()).cancelAll();
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * Casts the real application context through super, because getApplicationContext is
     * overridden below to call this method and would otherwise recurse.
     */
    public WusaApplication getApp() {
        return (WusaApplication) super.getApplicationContext();
    }

    @Override
    public Context getApplicationContext() {
        return getApp();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not a bind-able service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand(): intent = " + intent);

        // The notification's stop action stops the service and turns keep-alive off until the
        // setting is turned back on. Anything else, a sticky restart's null intent too, starts or
        // refreshes keep-alive.
        if(intent != null && ACTION_STOP_KEEP_ALIVE.equals(intent.getAction())) {
            getDevicePreferences().setKeepAlive(false);
            return stopKeepAlive();
        }
        return startKeepAlive();
    }
}
