/*
 * Drives a SmartWatchDevice against a StandInWatchProtocol under Robolectric. setUp advertises the
 * watch, scans with the application's DeviceManager, looks the device up by address, records
 * listener callbacks into heard and connects. Most tests then pair through SBServiceBase with a
 * passkey built from the hour and minute the watch shows. They check both sides: what the listener
 * heard, what device preferences stored, and what the watch recorded (command codes, clock, step
 * goal, filter, notifications). Pairing waits in idle() before its events are checked, while
 * asserts placed straight after other device calls show those take effect at once.
 */
package tw.com.telnotor.smartwatch.devices.bluetooth.le;

import android.os.Handler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import tw.com.telnotor.smartwatch.DeviceConnectionManagerTest;
import tw.com.telnotor.smartwatch.WusaApplication;
import tw.com.telnotor.smartwatch.device.Device;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.FoxterService;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.SBServiceBase;
import tw.com.telnotor.smartwatch.standin.StandInWatch;
import tw.com.telnotor.smartwatch.standin.StandInWatchProtocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The watch protocol, from SmartWatchDevice (as WusaApplication's DeviceManager builds it) to the stand-in watch. */
@RunWith(RobolectricTestRunner.class)
public class WatchProtocolTest {
    /**
     * The watch advertises under this address; the manager lookup and the stored preferences use
     * the same key.
     */
    static final String ADDRESS = "0A:1B:2C:3D:4E:5F";
    /**
     * The watch hands this value back on a right passkey, so it shows up in the "success" event
     * and in the stored featureMask.
     */
    static final int SECRET = 4321;
    final WusaApplication app = (WusaApplication) RuntimeEnvironment.getApplication();
    /**
     * Listener events as strings, in arrival order, so a test can compare the whole sequence with
     * one list.
     */
    final List<String> heard = new ArrayList<>();
    StandInWatchProtocol watch;
    SmartWatchDevice device;

    @Before
    public void setUp() {
        // Makes Calendar fields and the hour the watch shows independent of the host's zone, so
        // 13:07 below stays 13:07.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        StandInWatch.radioOn();
        final Calendar clock = Calendar.getInstance();
        // Calendar.set leaves the milliseconds of the current instant in place; only the fields
        // down to seconds are fixed.
        clock.set(2024, Calendar.MARCH, 5, 13, 7, 30);
        // Step goal 30 is set on the watch before pairing, so the pairing follow-up can read it
        // back.
        watch = new StandInWatchProtocol(ADDRESS, "FOXTER FT601", FoxterService.UUID_SERVICE, SECRET, clock).setStepGoal(30);
        watch.setInfo("FT601 1.0", "FT601").setHardwareRevision("A1").advertise();
        app.getDeviceManager().startScan(this);
        // The scan result is only visible to getDeviceByAddress after settling.
        idle();
        device = (SmartWatchDevice) app.getDeviceManager().getDeviceByAddress(ADDRESS);
        // Each override turns one callback into a short string; steps become "hour:walk/run", so
        // hour 9 with 100 walking and 10 running reads "9:100/10".
        device.addListener(new SmartWatchDevice.NullDeviceListener(null) {
            @Override protected void applyPairingBegin() { heard.add("begin"); }
            @Override protected void applyPairingSuccess(int secret) { heard.add("success " + secret); }
            @Override protected void applyPairingFailed(int rejected) { heard.add("failed " + rejected); }
            @Override protected void applyDataBegin() { heard.add("data"); }
            @Override protected void applyStepsRecorded(int y, int m, int d, int h, int walk, int run) { heard.add(h + ":" + walk + "/" + run); }
            @Override protected void applyDataEnd() { heard.add("end"); }
        });
        // connect is asynchronous; the following idle() lets the connection finish before any test
        // pairs.
        device.connect(app);
        idle();
    }

    static void idle() {
        DeviceConnectionManagerTest.settle();
    }

    /**
     * Starts pairing, submits the code toHourMinuteCode makes from hour and minute, then settles
     * so the watch's answer reaches the listener.
     */
    void pair(int hour, int minute) {
        final SBServiceBase service = device.getService(SBServiceBase.class);
        service.startPairing();
        service.submitPasskey(SmartWatchDevice.toHourMinuteCode(hour, minute));
        idle();
    }

    /** The watch shows 13:07; the user's 13 and 7 pair, and the follow-ups reach the watch. */
    @Test
    public void rightPasskeyPairsAndStoresTheSecret() {
        pair(13, 7);
        assertEquals(Arrays.asList("begin", "success " + SECRET), heard);
        assertTrue(device.isPaired());
        assertTrue(device.isDataValid());
        // The secret returned at pairing is kept in the device record's featureMask.
        assertEquals(SECRET, app.getDevicePreferences().getDevice(ADDRESS).featureMask);
        // The step goal of 30 set on the watch ends up in timeoutMillis once pairing's follow-up
        // completes.
        assertEquals(30, app.getDevicePreferences().getDevice(ADDRESS).timeoutMillis); // the watch's goal, asked for
        assertEquals(Arrays.asList(0), watch.commandCodes); // the status request
        // The 5000 ms tolerance allows for the time between setting and reading the watch clock.
        assertEquals((double) System.currentTimeMillis(), (double) watch.clock().getTimeInMillis(), 5000); // time mode 0: phone time
    }

    @Test
    public void wrongPasskeyFailsPairing() {
        pair(1, 8);
        // 108 equals the code for hour 1 and minute 8, folded the same way 13 and 5 give 105, so
        // the watch reports the rejected code back.
        assertEquals(Arrays.asList("begin", "failed 108"), heard);
        assertFalse(device.isPaired());
        assertFalse(device.isDataValid());
    }

    /** A later connection binds with the stored secret instead of a passkey. */
    @Test
    public void storedSecretBindsTheConnection() {
        // Binding with the stored secret needs no passkey, and no idle() follows: isPaired
        // reflects the result at once.
        device.getService(SBServiceBase.class).bindToConnection(SECRET);
        assertTrue(device.isPaired());
        // A secret that differs by one unbinds the device.
        device.getService(SBServiceBase.class).bindToConnection(SECRET + 1);
        assertFalse(device.isPaired());
    }

    @Test
    public void clockFollowsTheTimeModeAndIsReadBack() {
        pair(13, 7);
        device.setTimeZone("Asia/Tokyo");
        device.setTimeMode(2); // the chosen zone
        // Tokyo is UTC+9, so the watch should read phone time plus 9 × 3600000 ms.
        assertEquals((double) (System.currentTimeMillis() + 9 * 3600000), (double) watch.clock().getTimeInMillis(), 5000);
        final Calendar given = Calendar.getInstance();
        given.set(2023, Calendar.JULY, 1, 8, 30, 0);
        // given keeps the current milliseconds from getInstance, so the asserts below compare
        // whole seconds only.
        device.syncClock(given);
        // With mode 1 the watch keeps the clock synced just before, and getDeviceTime reads that
        // same clock back.
        device.setTimeMode(1); // leave alone
        assertEquals(given.getTimeInMillis() / 1000, watch.clock().getTimeInMillis() / 1000);
        assertEquals(given.getTimeInMillis() / 1000, device.getDeviceTime().getTimeInMillis() / 1000);
        device.setHomeTimeZone("Europe/Paris"); // home time
        final long now = System.currentTimeMillis();
        // getOffset(now) includes any daylight saving in force, so the expected home time matches
        // Paris at this moment.
        assertEquals((double) (now + TimeZone.getTimeZone("Europe/Paris").getOffset(now)), (double) watch.homeTime().getTimeInMillis(), 5000);
    }

    @Test
    public void stepGoalIsSetAndRequested() {
        pair(13, 7);
        device.setStepGoal(45);
        // No idle() is needed: the goal reaches the watch during the call.
        assertEquals(45, watch.stepGoal());
        watch.setStepGoal(60);
        device.requestStepGoal();
        // requestStepGoal stores the watch's 60 in timeoutMillis, as pairing stored 30.
        assertEquals(60, app.getDevicePreferences().getDevice(ADDRESS).timeoutMillis);
    }

    /** One record per hour, newest first; a second report of an hour merges, -1 keeps a value; an empty slot is dropped. */
    @Test
    public void stepRecordsAreStoredPerHour() {
        pair(13, 7);
        watch.addStepRecord(2024, 3, 5, 9, 100, 10).addStepRecord(2024, 3, 5, 10, 200, 20)
                .addStepRecord(2024, 3, 5, 9, 150, -1).addStepRecord(65535, 255, 255, 255, 1, 1).sendStepRecords();
        // The merged hour 9 reads 150 walking and 10 running: the -1 in the second report kept the
        // earlier 10, and the last record never produced an event.
        assertEquals(Arrays.asList("begin", "success " + SECRET, "data", "9:100/10", "10:200/20", "9:150/10", "end"), heard);
        final List<Device.Alarm> steps = device.getSteps();
        assertEquals(2, steps.size());
        // Index 0 is hour 10, newer than hour 9.
        assertEquals(10, steps.get(0).hour);
        assertEquals(9, steps.get(1).hour);
        // In stored records minute holds the walking count and second the running count.
        assertEquals(150, steps.get(1).minute);
        assertEquals(10, steps.get(1).second);
        // The stored alarms list holds the same two hourly records as getSteps.
        assertEquals(2, app.getDevicePreferences().getDevice(ADDRESS).alarms.size());
    }

    /** The watch's filter holds the enabled codes while sync is on, none while it is off. */
    @Test
    public void notificationFilterFollowsSync() {
        pair(13, 7);
        device.addNotification(10, 0);
        device.addNotification(2, 0);
        // With sync off the filter stays empty even though two codes were added.
        assertEquals(Arrays.asList(), watch.filter());
        device.setSyncEnabled(true);
        // The filter lists the codes in ascending order, whatever the order they were added in.
        assertEquals(Arrays.asList(2, 10), watch.filter());
        device.postNotification(10); // posted
        device.dismissNotification(10); // removed
        // Each int array sent to the watch is flattened in order, giving two entries of two ints
        // each.
        assertEquals(Arrays.asList(10, 0, 10, 2), flatten(watch.notifications));
        device.setSyncEnabled(false);
        assertEquals(Arrays.asList(), watch.filter());
    }

    /**
     * Concatenates every array in list order into one list, so equals can compare the sent arrays.
     */
    static List<Integer> flatten(List<int[]> list) {
        final List<Integer> out = new ArrayList<>();
        for (int[] a : list)
            for (int i : a)
                out.add(i);
        return out;
    }

    /** The pairing's status request takes the 2-s window, so a command at once is dropped. */
    @Test
    public void commandsAreThrottled() {
        pair(13, 7);
        device.sendCommand((byte) 5);
        // Only the pairing's status request, code 0, was recorded; code 5 never reached the watch.
        assertEquals(Arrays.asList(0), watch.commandCodes);
    }

    @Test
    public void hourMinuteCodeFoldsTheHourToTwelve() {
        // 13 folds to 1, giving 105; 12 folds to 0, so only the 59 remains.
        assertEquals(105, SmartWatchDevice.toHourMinuteCode(13, 5));
        assertEquals(59, SmartWatchDevice.toHourMinuteCode(12, 59));
        assertEquals(1159, SmartWatchDevice.toHourMinuteCode(23, 159));
    }
}
