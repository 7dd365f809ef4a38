/*
 * Runs the add-a-watch flow end to end under Robolectric. MainActivity's splash launches
 * FindMyWatchActivity, the advertised watch is tapped and its shown time entered, and back in
 * MainActivity the KeepRunningService it asked for is started by hand until a DashboardFragment
 * for the watch fills the content. An AccountServer answers on the URL put in a system property.
 * Time passes frame by frame with short real sleeps, so work on other threads can progress between
 * main-looper steps.
 */
package tw.com.telnotor.smartwatch.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.After;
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

import tw.com.telnotor.smartwatch.KeepRunningService;
import tw.com.telnotor.smartwatch.WusaApplication;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.UniversalService;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.standin.AccountServer;
import tw.com.telnotor.smartwatch.standin.StandInWatch;
import tw.com.telnotor.smartwatch.standin.StandInWatchProtocol;
import tw.com.telnotor.smartwatch.ui.dashboard.DashboardFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the launcher, with the stand-in watch advertising, through adding the watch to the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class AddWatchToDashboardTest {
    static final String ADDRESS = "0A:1B:2C:3D:4E:61";
    final WusaApplication app = (WusaApplication) RuntimeEnvironment.getApplication();
    AccountServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own AccountServer; tearDown stops it and clears the property.
        server = new AccountServer(0);
        System.setProperty("smartwatch.api.url", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("smartwatch.api.url");
    }

    /** Lets ms pass, frame by frame; the connection manager's own thread runs meanwhile. */
    static void pass(int ms) throws InterruptedException {
        // Steps in 20 ms frames, so pass(300) runs 15; each 2 ms real sleep gives background
        // threads wall-clock time between main-looper steps.
        for (int t = 0; t < ms; t += 20) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void pairingTheAdvertisedWatchLeadsToItsDashboard() throws Exception {
        ShadowChoreographer.setPaused(true); // the hands and spinners turn for ever: frames run only as time passes
        StandInWatch.radioOn();
        Calendar clock = Calendar.getInstance();
        clock.set(2024, Calendar.MAY, 4, 22, 35);
        // The watch clock reads 22:35, which the passkey folds to 10 and 35, the values entered
        // below.
        new StandInWatchProtocol(ADDRESS, "FOXTER FT601", UniversalService.UUID_SERVICE, 0x1234, clock).advertise();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        pass(1500);
        // After 1.5 s the splash is still shown and has launched the add-watch screen.
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.content) instanceof SplashFragment);
        Intent add = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(FindMyWatchActivity.class.getName(), add.getComponent().getClassName());
        // Paused as it would be under the new activity; resumed once that one has finished.
        main.pause();

        // Built from the captured intent, so it starts with whatever extras MainActivity put in
        // it.
        ActivityController<FindMyWatchActivity> find = Robolectric.buildActivity(FindMyWatchActivity.class, add).setup();
        pass(300);
        RecyclerView list = find.get().findViewById(R.id.devices);
        // The first row is the only advertised watch.
        list.getChildAt(0).performClick();
        pass(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_hour)).setText("10");
        ((EditText) dialog.findViewById(R.id.input_minute)).setText("35");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(300);
        // A right passkey finishes the add screen.
        assertTrue(find.get().isFinishing());
        find.pause().stop().destroy();

        main.resume();
        // Drains the queue of started services and keeps the last one, which must be
        // KeepRunningService.
        Intent started, keepRunning = null; // the services MainActivity asked for; the system starts them
        while ((started = shadowOf(app).getNextStartedService()) != null)
            keepRunning = started;
        assertEquals(KeepRunningService.class.getName(), keepRunning.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so it is created and started from
        // the captured intent.
        Robolectric.buildService(KeepRunningService.class, keepRunning).create().startCommand(0, 1);
        // Waits up to 100 × 100 ms of simulated time for the content to become the dashboard.
        for (int i = 0; i < 100 && !(main.get().getSupportFragmentManager().findFragmentById(R.id.content) instanceof DashboardFragment); i++)
            pass(100);
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.content) instanceof DashboardFragment);
        DashboardFragment dashboard = (DashboardFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.content);
        assertEquals(ADDRESS, dashboard.getDevice().getAddress());
    }
}
