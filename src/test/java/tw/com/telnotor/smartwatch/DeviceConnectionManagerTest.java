package tw.com.telnotor.smartwatch;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Looper;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import tw.alrodor.palatis.bluetooth.PeripheralDevice;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.SBServiceBase;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.UniversalService;
import tw.com.telnotor.smartwatch.standin.StandInWatch;
import tw.com.telnotor.smartwatch.standin.StandInWatchProtocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Auto-connect, the preferred watch, forgetting, the connection notification, find-phone, from WusaApplication. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionManagerTest {
    static final String A = "0A:1B:2C:3D:4E:01", B = "0A:1B:2C:3D:4E:02";
    final WusaApplication app = (WusaApplication) RuntimeEnvironment.getApplication();
    final DeviceConnectionManager manager = app.getConnectionManager();
    final List<String> observed = Collections.synchronizedList(new ArrayList<>());
    StandInWatchProtocol watchA, watchB;
    SmartWatchDevice a, b;

    /** Two watches, both paired once and now disconnected. */
    @Before
    public void setUp() {
        StandInWatch.radioOn();
        watchA = watch(A);
        watchB = watch(B);
        app.getDeviceManager().startScan(this);
        settle();
        a = pair(A, watchA);
        b = pair(B, watchB);
        manager.addObserver(new DeviceConnectionManager.ConnectionObserver() {
            @Override public void onError(Throwable e) { observed.add("error"); }
            @Override public void onConnectingDeviceChanged(PeripheralDevice d) { observed.add("connecting " + (d == null ? null : d.getAddress())); }
            @Override public void onConnectedDeviceChanged(PeripheralDevice d) { observed.add("connected " + (d == null ? null : d.getAddress())); }
        });
    }

    static StandInWatchProtocol watch(String address) {
        StandInWatchProtocol watch = new StandInWatchProtocol(address, "FOXTER FT601", UniversalService.UUID_SERVICE, 77, Calendar.getInstance());
        watch.setInfo("1.0", "FT601").setHardwareRevision("A1").advertise();
        return watch;
    }

    SmartWatchDevice pair(String address, StandInWatchProtocol watch) {
        SmartWatchDevice device = (SmartWatchDevice) app.getDeviceManager().getDeviceByAddress(address);
        device.connect(app);
        settle();
        Calendar shown = watch.clock();
        device.getService(SBServiceBase.class).startPairing();
        device.getService(SBServiceBase.class).submitPasskey(SmartWatchDevice.toHourMinuteCode(shown.get(Calendar.HOUR_OF_DAY), shown.get(Calendar.MINUTE)));
        watch.disconnect();
        settle();
        return device;
    }

    /** Lets the main looper and the connection manager's thread finish what is under way. */
    public static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers())
                if ("WusaConnMgr".equals(looper.getThread().getName()) && looper.getThread().isAlive())
                    shadowOf(looper).idle();
        }
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    @Test
    public void preferredWatchIsConnectedAfterTwoSecondsAndPromoted() {
        manager.setPreferredDevice(B);
        assertEquals(B, app.getDevicePreferences().getPreferredDevice());
        advance(2000);
        assertEquals(b, manager.getConnectedDevice());
        assertTrue(b.isPaired()); // bound with the stored secret
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, a.getConnectionState());
        assertTrue(observed.contains("connected " + B));
    }

    /** With no preferred and no last watch, the retry connects a paired watch. */
    @Test
    public void anyPairedWatchIsConnectedWithoutAPreference() {
        advance(500);
        assertNotNull(manager.getConnectedDevice());
        assertTrue(((SmartWatchDevice) manager.getConnectedDevice()).isPaired());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, (manager.getConnectedDevice() == a ? b : a).getConnectionState());
    }

    /** The watch that becomes the connected one is recorded as the last; with no preferred watch, a lost link waits for it. */
    @Test
    public void lastConnectedWatchIsRecordedAndReconnectedFirst() {
        b.connect(app);
        settle();
        assertEquals(b, manager.getConnectedDevice());
        assertEquals(B, app.getDevicePreferences().getLastConnectedDevice());
        watchB.disconnect();
        settle();
        advance(500);
        assertEquals(b, manager.getConnectedDevice());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, a.getConnectionState());
    }

    @Test
    public void forgottenWatchIsDisconnectedAndItsRecordDropped() {
        manager.setPreferredDevice(B);
        advance(2000);
        manager.forgetDevice(B);
        settle();
        assertNull(app.getDevicePreferences().getPreferredDevice());
        assertNull(manager.getConnectedDevice());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, b.getConnectionState());
        assertFalse(b.isDataValid());
        assertNull(app.getDevicePreferences().getDevices().get(B.toLowerCase()));
    }

    @Test
    public void disconnectionIsNotifiedUntilDisabled() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification((int) (a.getId() & 0xffffff));
        assertEquals("FOXTER FT601 is disconnected", shadowOf(shown).getContentText());
        shown.actions[0].actionIntent.send();
        settle();
        assertFalse(a.isAutoSleep());
        assertNull(shadowOf(notifications).getNotification((int) (a.getId() & 0xffffff)));
    }

    @Test
    public void findPhoneRings() throws Exception {
        a.connect(app);
        settle();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        watchA.raiseFindPhone(3);
        settle();
        Field ringtone = DeviceConnectionManager.class.getDeclaredField("ringtone");
        ringtone.setAccessible(true);
        assertTrue(((Ringtone) ringtone.get(manager)).isPlaying());
    }

    /** SOS texts each emergency contact its message (the last one is seen), once notifications are on. */
    @Test
    public void sosTextsTheEmergencyContacts() {
        a.connect(app);
        settle();
        a.saveEmergencyContact(1, "Mary", "0912345678", "help");
        a.saveEmergencyContact(2, "John", "0223456789", "help me");
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentMultipartTextMessageParams();
        watchA.raiseSos(1);
        settle();
        assertNull(sms.getLastSentMultipartTextMessageParams());
        a.setNotificationsEnabled(true);
        watchA.raiseSos(1);
        settle();
        assertEquals("0223456789", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(Arrays.asList("help me"), sms.getLastSentMultipartTextMessageParams().getParts());
    }
}
