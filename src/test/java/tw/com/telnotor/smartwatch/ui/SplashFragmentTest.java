/*
 * Tests MainActivity's splash when no watch is paired, under Robolectric with paused frames.
 * start() builds the activity and returns the data binding of the fragment in R.id.content,
 * through which tests read layout alpha and visibility and click buttons. bluetooth() sets the
 * shadow adapter and broadcasts the matching state change, then passes time for the views to
 * react. One test goes from Bluetooth off to on and on to FindMyWatchActivity; the other refuses
 * location permission and leaves through cancel to DevicesActivity.
 */
package tw.com.telnotor.smartwatch.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import tw.com.telnotor.smartwatch.WusaApplication;
import tw.com.telnotor.smartwatch.binding.FragmentSplashBinding;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.standin.StandInWatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher with no paired watch: the splash, its Bluetooth views and its way on to adding a watch. */
@RunWith(RobolectricTestRunner.class)
public class SplashFragmentTest {
    final WusaApplication app = (WusaApplication) RuntimeEnvironment.getApplication();
    MainActivity activity;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true); // the hands and spinners turn for ever: frames run only as time passes
        StandInWatch.radioOn();
    }

    /** Lets ms pass, frame by frame. */
    static void pass(int ms) {
        for (int t = 0; t < ms; t += 20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * 50 ms lets the splash fragment attach and build its view before its binding is read.
     */
    FragmentSplashBinding start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pass(50);
        View root = activity.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        return DataBindingUtil.getBinding(root);
    }

    void bluetooth(int state) {
        // Only STATE_ON leaves the adapter enabled; every other state disables it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // 1.5 s covers the fades the state change starts.
        pass(1500);
    }

    @Test
    public void bluetoothOffAndOnThenAddAWatch() {
        // Bluetooth is off before the activity starts, so the splash comes up in its no-Bluetooth
        // state.
        bluetooth(BluetoothAdapter.STATE_OFF);
        FragmentSplashBinding binding = start();
        pass(1500);
        // Alpha 0 splash and alpha 1 no-Bluetooth layout: only the Bluetooth prompt is visible.
        assertEquals(0f, binding.splashLayout.getAlpha(), 0.01f);
        assertEquals(1f, binding.noBluetoothLayout.getAlpha(), 0.01f);

        binding.bluetoothButton.performClick();
        // The button enables the adapter during the click; the broadcast that follows is what the
        // app reacts to.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        bluetooth(BluetoothAdapter.STATE_ON);
        assertEquals(1f, binding.splashLayout.getAlpha(), 0.01f);
        assertEquals(0f, binding.noBluetoothLayout.getAlpha(), 0.01f);

        // Once Bluetooth is on with no paired watch, the splash goes on to add a watch.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FindMyWatchActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void refusedPermissionShowsItsDialogAndTheConnectingView() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        FragmentSplashBinding binding = start();
        // The request code of the last permission request, reused below to answer it.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Removes the permission request from the started-activity queue so later reads see only
        // the app's own launches.
        shadowOf(activity).getNextStartedActivity(); // the system's permission request
        activity.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // After 1.1 s nothing has been launched and the connecting view is showing.
        pass(1100);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, binding.connectingText.getVisibility());
        // Cancel goes to the device list.
        binding.cancelLayout.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(tw.com.telnotor.smartwatch.ui.dashboard.DevicesActivity.class.getName(), next.getComponent().getClassName());
    }
}
