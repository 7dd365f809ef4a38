/*
 * Robolectric tests of DevicesActivity against a watch that setUp pairs through StandInWatch. The
 * watch advertises, the application's device manager scans and connects, and pairing runs with the
 * passkey. Only then is the activity built, so the list starts with one row. Each test acts on
 * that row or on the screen's buttons, then checks the application's managers or the activity.
 * Each Bluetooth step is followed by idle(), since the paused choreographer and the main looper
 * run only what falls due as virtual time moves.
 */
package tw.com.telnotor.smartwatch.ui.dashboard;

import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import tw.com.telnotor.smartwatch.WusaApplication;
import tw.com.telnotor.smartwatch.binding.ActivityDevicesBinding;
import tw.com.telnotor.smartwatch.binding.ItemDevicesEntryBinding;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.SBServiceBase;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.UniversalService;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.standin.StandInWatch;
import tw.com.telnotor.smartwatch.standin.StandInWatchProtocol;
import tw.com.telnotor.smartwatch.ui.FindMyWatchActivity;
import tw.alrodor.palatis.bluetooth.PeripheralDevice;
import tw.alrodor.palatis.bluetooth.util.ListenerObservable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The devices list with one paired watch: choosing it and forgetting it; its cancel and add-watch buttons; closing it. */
@RunWith(RobolectricTestRunner.class)
public class DevicesActivityTest {
    /**
     * The address StandInWatchProtocol advertises; setUp looks the device up by it, and the
     * preferred-address check compares against it.
     */
    static final String ADDRESS = "0A:1B:2C:3D:4E:5F";
    /**
     * Its device and connection managers keep the paired watch from setUp through each test.
     */
    final WusaApplication app = (WusaApplication) RuntimeEnvironment.getApplication();
    DevicesActivity activity;
    RecyclerView list;

    /** Lets 300 ms pass, frame by frame. */
    static void idle() {
        for (int i = 0; i < 15; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true); // the hands and spinners turn for ever: frames run only as time passes
        // Runs first so the advertisement and scan below happen with the radio on.
        StandInWatch.radioOn();
        Calendar clock = Calendar.getInstance();
        clock.set(2024, Calendar.MAY, 4, 9, 5);
        // The watch's clock is set to 9:05, and the passkey submitted below is built from that
        // hour and minute.
        new StandInWatchProtocol(ADDRESS, "FOXTER FT601", UniversalService.UUID_SERVICE, 0x1234, clock).advertise();
        // getDeviceByAddress is read only after the scan has had 300 ms of virtual time; the cast
        // assumes the manager made a SmartWatchDevice.
        app.getDeviceManager().startScan(this);
        idle();
        SmartWatchDevice watch = (SmartWatchDevice) app.getDeviceManager().getDeviceByAddress(ADDRESS);
        watch.connect(app);
        idle();
        watch.getService(SBServiceBase.class).startPairing();
        idle();
        watch.getService(SBServiceBase.class).submitPasskey(SmartWatchDevice.toHourMinuteCode(9, 5));
        idle();
        // Built after pairing so the adapter lists the watch from the start; the assertion below
        // fixes the one-row starting point every test relies on.
        activity = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        idle();
        list = activity.findViewById(R.id.devices);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void tapMakesTheWatchPreferred() {
        // Ten rounds of idle() give the choice 3 s of virtual time before the preferred address is
        // read.
        list.getChildAt(0).performClick();
        for (int i = 0; i < 10; i++)
            idle();
        assertEquals(ADDRESS, app.getConnectionManager().getPreferredAddress());
    }

    @Test
    public void deleteModeForgetsTheWatch() {
        // The row's binding is reached through DevicesActivity's own view holder type, and the
        // screen's binding through the RecyclerView it contains.
        ItemDevicesEntryBinding row = ((DevicesActivity.DeviceAdapter.DeviceViewHolder) list.getChildViewHolder(list.getChildAt(0))).binding;
        ActivityDevicesBinding screen = DataBindingUtil.findBinding(list);
        // Delete mode makes each row's forget button visible; the forget click then asks for
        // confirmation in an AlertDialog.
        screen.deleteButton.performClick();
        idle();
        assertEquals(View.VISIBLE, row.buttonForget.getVisibility());
        row.buttonForget.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(((SmartWatchDevice) app.getDeviceManager().getDeviceByAddress(ADDRESS)).isDataValid());
    }

    @Test
    public void cancelClosesTheListAndAddWatchOpensTheWatchFinder() {
        ActivityDevicesBinding screen = DataBindingUtil.findBinding(list);
        // Cancel finishes without starting another activity; the add-watch button still starts
        // FindMyWatchActivity from the finishing activity.
        screen.cancelButton.performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        screen.addWatchButton.performClick();
        assertEquals(FindMyWatchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Closing the list lets go of the watch: no row of the closed screen still listens to it. */
    @Test
    public void closingTheListLetsGoOfTheWatch() throws Exception {
        SmartWatchDevice watch = (SmartWatchDevice) app.getDeviceManager().getDeviceByAddress(ADDRESS);
        // Counted while setUp's activity is still alive, so the count includes that activity's
        // row.
        int before = stateListeners(watch);
        // A second DevicesActivity must add exactly one state listener, for its one row, and
        // destroying it must remove exactly that one.
        ActivityController<DevicesActivity> other = Robolectric.buildActivity(DevicesActivity.class).setup();
        idle();
        assertEquals(before + 1, stateListeners(watch));
        other.pause().stop().destroy();
        assertEquals(before, stateListeners(watch));
    }

    /**
     * Reads PeripheralDevice's private stateListeners field by reflection and counts its
     * observers; a renamed field makes getDeclaredField throw NoSuchFieldException. The
     * one-element array lets the lambda raise the count.
     */
    static int stateListeners(PeripheralDevice device) throws ReflectiveOperationException {
        Field field = PeripheralDevice.class.getDeclaredField("stateListeners");
        field.setAccessible(true);
        int[] n = {0};
        ((ListenerObservable<?>) field.get(device)).forEachObserver(l -> n[0]++);
        return n[0];
    }
}
