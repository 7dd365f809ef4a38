/*
 * Shared setup for the dashboard tab tests. The constructor starts an AccountServer and points the
 * smartwatch.api.url property at it. It gives StandInWatchProtocol its version, model, battery and
 * DFU service, and saves a device record holding the given secret. It then scans and connects,
 * waiting for the connection, paired exactly when that secret equals SECRET, before opening
 * MainActivity. tab() switches the pager and returns a tab's fragment; close() must follow to stop
 * the server and clear the property.
 */
package tw.com.telnotor.smartwatch.ui.dashboard;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import tw.com.telnotor.smartwatch.WusaApplication;
import tw.com.telnotor.smartwatch.device.Device;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.FoxterService;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.SecureDfuService;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.standin.AccountServer;
import tw.com.telnotor.smartwatch.standin.StandInWatch;
import tw.com.telnotor.smartwatch.standin.StandInWatchProtocol;
import tw.com.telnotor.smartwatch.ui.MainActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the settings and info tests meet it: a watch paired before with the stored secret, connected, and
 * MainActivity on its dashboard. A secret the watch no longer takes leaves it connected but unpaired.
 */
class TabsOnTheDashboard {
    static final String ADDRESS = "0A:1B:2C:3D:4E:61";
    /**
     * The secret the watch accepts; built with this value, the setup ends paired, and with any
     * other value it ends unpaired.
     */
    static final int SECRET = 4321;
    final WusaApplication app = (WusaApplication) RuntimeEnvironment.getApplication();
    final AccountServer server;
    final StandInWatchProtocol watch;
    final SmartWatchDevice device;
    final MainActivity activity;

    TabsOnTheDashboard(int storedSecret) throws Exception {
        ShadowChoreographer.setPaused(true); // the hands and spinners turn for ever: frames run only as time passes
        // Started first so its url is in the system property before the watch connects and the
        // activity opens.
        server = new AccountServer(0);
        System.setProperty("smartwatch.api.url", server.url());
        StandInWatch.radioOn();
        final Calendar clock = Calendar.getInstance();
        clock.set(2024, Calendar.MARCH, 5, 13, 7, 30);
        watch = new StandInWatchProtocol(ADDRESS, "FOXTER", FoxterService.UUID_SERVICE, SECRET, clock);
        // These values reappear in the info tab: 87 shows as 87%, and the hardware revision shows
        // as the model.
        watch.setInfo("1.2.3", "FT601").setHardwareRevision("FT601 rev B").setBattery(87).serveDfu(SecureDfuService.UUID_SERVICE);
        // The record is written before the watch advertises, so it exists when the scan and
        // connection run.
        final Device record = app.getDevicePreferences().getDevice(ADDRESS);
        record.featureMask = storedSecret;
        record.uuid = FoxterService.UUID_SERVICE;
        record.save();
        watch.advertise();
        app.getDeviceManager().startScan(this);
        idle();
        device = (SmartWatchDevice) app.getDeviceManager().getDeviceByAddress(ADDRESS);
        device.connect(app);
        // Paired is expected exactly when storedSecret equals SECRET, so the unpaired case still
        // waits for the connection.
        await(() -> app.getConnectionManager().getConnectedDevice() == device && device.isPaired() == (storedSecret == SECRET));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof DashboardFragment);
    }

    void close() {
        server.stop();
        System.clearProperty("smartwatch.api.url");
    }

    /** Opens the dashboard's tab (3 settings, 4 info) and gives its fragment. */
    <T extends Fragment> T tab(int index, Class<T> type) throws Exception {
        final DashboardFragment dashboard = (DashboardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // Switches without smooth scrolling; idle() then lets the pager create the fragment before
        // the child fragment manager is searched.
        activity.<ViewPager>findViewById(R.id.pager).setCurrentItem(index, false);
        idle();
        for (Fragment f : dashboard.getChildFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        // Reached when no child fragment of the dashboard has the requested type.
        throw new AssertionError("no " + type.getSimpleName() + " on the dashboard");
    }

    /** Lets 300 ms pass, frame by frame. */
    static void idle() {
        for (int i = 0; i < 15; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds: each sleeps 10 ms of real time for background threads and moves the
        // main looper 300 ms; the condition is asserted once more at the end.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
