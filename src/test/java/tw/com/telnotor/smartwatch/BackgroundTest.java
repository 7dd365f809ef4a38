package tw.com.telnotor.smartwatch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.service.notification.NotificationListenerService.Ranking;
import android.service.notification.NotificationListenerService.RankingMap;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import tw.com.telnotor.smartwatch.device.Device;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.NordicDfuService;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.FoxterService;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.SecureDfuService;
import tw.com.telnotor.smartwatch.service.PlayerMusicService;
import tw.com.telnotor.smartwatch.standin.StandInWatch;
import tw.com.telnotor.smartwatch.standin.StandInWatchProtocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The parts Android starts without a screen, each given what Android gives it, against a paired, connected stand-in watch. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    static final String ADDRESS = "0A:1B:2C:3D:4E:61";
    final WusaApplication app = (WusaApplication) RuntimeEnvironment.getApplication();
    final JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    StandInWatchProtocol watch;
    SmartWatchDevice device;

    @Before
    public void setUp() throws InterruptedException {
        StandInWatch.radioOn();
        watch = new StandInWatchProtocol(ADDRESS, "FOXTER", FoxterService.UUID_SERVICE, 4321, Calendar.getInstance());
        watch.setInfo("1.0", "FT601").setHardwareRevision("FT601").serveDfu(SecureDfuService.UUID_SERVICE);
        Device record = app.getDevicePreferences().getDevice(ADDRESS);
        record.featureMask = 4321; // paired before
        record.uuid = FoxterService.UUID_SERVICE;
        record.save();
        app.getDevicePreferences().setPreferredDevice(ADDRESS);
        watch.advertise();
        app.getDeviceManager().startScan(this);
        idle(Duration.ZERO);
        device = (SmartWatchDevice) app.getDeviceManager().getDeviceByAddress(ADDRESS);
        for (int i = 0; i < 300 && !(app.getConnectionManager().getConnectedDevice() == device && device.isPaired()); i++) {
            Thread.sleep(10);
            idle(Duration.ofSeconds(1));
        }
        assertTrue(device.isPaired());
        app.getDeviceManager().stopScan(this);
        device.addNotification(0, 0); // calls
        device.addNotification(10, 0); // WhatsApp
        device.setSyncEnabled(true);
        watch.notifications.clear();
    }

    static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** MainActivity's start: the ongoing notification, the scan job and the silent player; its "stop" ends all three. */
    @Test
    public void keepAliveRunsUntilStopped() {
        app.getDevicePreferences().setKeepAlive(true);
        ServiceController<KeepRunningService> service =
                Robolectric.buildService(KeepRunningService.class, new Intent(app, KeepRunningService.class)).create().startCommand(0, 1);
        assertEquals(0x42, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Go to app", shown.actions[0].title.toString());
        JobInfo job = shadowOf(jobs).getPendingJob(0x41);
        assertEquals(BleScannerJobService.class.getName(), job.getService().getClassName());
        assertEquals(15 * 60 * 1000, job.getIntervalMillis());
        assertEquals(PlayerMusicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Intent stop = shadowOf(shown.actions[1].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        assertNull(shadowOf(jobs).getPendingJob(0x41));
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(app.getDevicePreferences().isKeepAlive());
    }

    /** A restart by the system (a null intent) keeps keep-alive on: it runs again while a watch is connected, and stops without turning it off when none is. */
    @Test
    public void systemRestartKeepsKeepAliveOn() {
        app.getDevicePreferences().setKeepAlive(true);
        KeepRunningService service = Robolectric.buildService(KeepRunningService.class).create().get();
        assertEquals(KeepRunningService.START_STICKY, service.onStartCommand(null, 0, 1));
        assertEquals(0x42, shadowOf(service).getLastForegroundNotificationId());
        watch.disconnect();
        idle(Duration.ZERO);
        service = Robolectric.buildService(KeepRunningService.class).create().get();
        service.onStartCommand(null, 0, 2);
        assertNull(shadowOf(jobs).getPendingJob(0x41)); // the job the earlier instance scheduled
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(app.getDevicePreferences().isKeepAlive());
    }

    /** Job 0x41 scans for five minutes and is finished when the scan ends. */
    @Test
    public void scanJobLastsAsLongAsTheScan() {
        BleScannerJobService service = Robolectric.buildService(BleScannerJobService.class).create().get();
        assertTrue(service.onStartJob(new JobParameters(null, null, 0x41, null, null, null, 0, false, false, false, null, null, null)));
        assertEquals(1, app.getDeviceManager().getScanningState());
        idle(Duration.ofMinutes(4));
        assertFalse(shadowOf(service).getIsJobFinished());
        idle(Duration.ofMinutes(1));
        assertEquals(0, app.getDeviceManager().getScanningState());
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
    }

    @Test
    public void bootStartsKeepAliveAndAScan() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(Duration.ZERO);
        assertEquals(KeepRunningService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, app.getDeviceManager().getScanningState());
        idle(Duration.ofMinutes(5));
        assertEquals(0, app.getDeviceManager().getScanningState());
    }

    /** A known app's notification is posted to the watch as its code and dismissed on removal; others are not sent. */
    @Test
    public void notificationsOfEnabledAppsReachTheWatch() {
        NotificationListenerService listener = Robolectric.buildService(NotificationListenerService.class).create().get();
        RankingMap ranking = new RankingMap(new Ranking[0]);
        listener.onNotificationPosted(posted("com.whatsapp"), ranking);
        listener.onNotificationRemoved(posted("com.whatsapp"), ranking);
        listener.onNotificationPosted(posted("com.skype.raider"), ranking); // code 8, not enabled
        listener.onNotificationPosted(posted("com.example.other"), ranking);
        assertEquals(Arrays.asList(10, 0, 10, 2), flatten());
    }

    static StatusBarNotification posted(String pkg) {
        return new StatusBarNotification(pkg, pkg, 1, null, 10001, 0, new Notification(), Process.myUserHandle(), null, 0);
    }

    /** Ringing posts the call (code 0) to the watch; a missed call and an answered one that ends both dismiss it. */
    @Test
    public void callsReachTheWatch() {
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(Arrays.asList(0, 0, 0, 2, 0, 0, 0, 2), flatten());
    }

    void callState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "0912345678"));
        idle(Duration.ZERO);
    }

    @Test
    public void timeAndZoneChangesSetTheWatchClock() {
        for (String action : new String[] {Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED}) {
            watch.clock().setTimeInMillis(0);
            app.sendBroadcast(new Intent(action));
            idle(Duration.ZERO);
            assertEquals(action, (double) System.currentTimeMillis(), (double) watch.clock().getTimeInMillis(), 5000);
        }
    }

    /** A firmware update of the watch runs in NordicDfuService, which the manifest registers. */
    @Test
    public void firmwareUpdateRunsInNordicDfuService() {
        assertNotNull(device.startDfu(app, NordicDfuService.class, Uri.parse("file:///sdcard/fw.zip")));
        Intent dfu = shadowOf(app).getNextStartedService();
        assertEquals(NordicDfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(ADDRESS, dfu.getStringExtra(no.nordicsemi.android.dfu.DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertNotNull(app.getPackageManager().resolveService(dfu, 0));
    }

    List<Integer> flatten() {
        List<Integer> out = new ArrayList<>();
        for (int[] a : watch.notifications)
            for (int i : a)
                out.add(i);
        return out;
    }
}
