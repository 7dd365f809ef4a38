/*
 * Tests FindMyWatchActivity under Robolectric with one watch advertising. setUp builds the
 * activity, lets time pass, then taps the only listed watch and keeps the passkey dialog it opens.
 * Each test types an hour and minute into that dialog through enter() and checks whether the
 * activity finished, what the device preferences stored and what the fields show. Frames run only
 * when idle() moves the main looper on, because the choreographer is paused.
 */
package tw.com.telnotor.smartwatch.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import tw.com.telnotor.smartwatch.WusaApplication;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.UniversalService;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.standin.StandInWatch;
import tw.com.telnotor.smartwatch.standin.StandInWatchProtocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add a watch: the advertising watch is listed, a tap pairs it with the hour and minute it shows. */
@RunWith(RobolectricTestRunner.class)
public class FindMyWatchActivityTest {
    static final String ADDRESS = "0A:1B:2C:3D:4E:5F";
    final WusaApplication app = (WusaApplication) RuntimeEnvironment.getApplication();
    ActivityController<FindMyWatchActivity> controller;
    FindMyWatchActivity activity;
    AlertDialog dialog;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true); // the hands and spinners turn for ever: frames run only as time passes
        StandInWatch.radioOn();
        Calendar clock = Calendar.getInstance();
        clock.set(2024, Calendar.MAY, 4, 22, 35);
        // The watch shows 22:35, so "10" and "35" pass and "36" does not.
        new StandInWatchProtocol(ADDRESS, "FOXTER FT601", UniversalService.UUID_SERVICE, 0x1234, clock).advertise();
        controller = Robolectric.buildActivity(FindMyWatchActivity.class).setup();
        activity = controller.get();
        idle();
        tapTheWatch();
    }

    void tapTheWatch() {
        RecyclerView list = activity.findViewById(R.id.devices);
        // Exactly one advertised watch must be listed before its row is tapped.
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    /** Lets 300 ms pass, frame by frame. */
    static void idle() {
        for (int i = 0; i < 15; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Fills both fields of the current dialog, confirms, and lets 300 ms pass for the pairing
     * result.
     */
    void enter(String hour, String minute) {
        ((EditText) dialog.findViewById(R.id.input_hour)).setText(hour);
        ((EditText) dialog.findViewById(R.id.input_minute)).setText(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void rightPasskeyStoresTheWatchAndFinishes() {
        enter("10", "35");
        assertTrue(activity.isFinishing());
        // RESULT_OK tells the caller a watch was added.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The paired address becomes the preferred device.
        assertEquals(ADDRESS, app.getDevicePreferences().getPreferredDevice());
        assertTrue(((tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice) app.getDeviceManager().getDeviceByAddress(ADDRESS)).isDataValid());
    }

    @Test
    public void leavingClosesTheDialogAndATapOnReturnPairs() throws InterruptedException {
        // Leaving the screen closes the passkey dialog.
        controller.pause().stop();
        idle();
        assertFalse(dialog.isShowing());
        controller.start().resume();
        Thread.sleep(3000); // the wait between pairing attempts runs on the wall clock
        idle();
        // The earlier dialog is gone, so a fresh tap opens a new one.
        tapTheWatch();
        enter("10", "35");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasskeyShowsTheErrorOnBothFields() {
        // One minute off the shown 10:35 is rejected.
        enter("10", "36");
        assertFalse(activity.isFinishing());
        assertNotNull(((EditText) dialog.findViewById(R.id.input_hour)).getError());
        assertNotNull(((EditText) dialog.findViewById(R.id.input_minute)).getError());
        // The confirm button is enabled again so the user can retry.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // A failed pairing leaves no preferred device.
        assertNull(app.getDevicePreferences().getPreferredDevice());
    }
}
