/*
 * Hosts the main screen and keeps its content area in step with the connection manager's connected
 * device. After resume it sets keep-alive in the device preferences, starts KeepRunningService,
 * registers the observer and replays the current connected device into it. That replay picks the
 * right content at once instead of waiting for the next change. The observer puts a
 * DashboardFragment in R.id.content for a device with valid data and a SplashFragment otherwise,
 * and skips the transaction when the right fragment is already shown. On pause the observer is
 * removed.
 */
package tw.com.telnotor.smartwatch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import tw.com.telnotor.smartwatch.DeviceConnectionManager;
import tw.com.telnotor.smartwatch.KeepRunningService;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.helpers.SafeCast;
import tw.com.telnotor.smartwatch.ui.dashboard.DashboardFragment;
import tw.alrodor.palatis.bluetooth.PeripheralDevice;

/**
 * 主畫面: 依目前裝置狀態顯示儀表板或啟動畫面.
 */
public class MainActivity extends BaseActivity {

    /**
     * Main-looper handler that is passed to the observer adapter.
     */
    private Handler handler = new Handler(
            Looper.getMainLooper()
    );

    /**
     * 裝置可用時顯示 DashboardFragment, 否則顯示 SplashFragment.
     */
    private final DeviceConnectionManager.ConnectionObserver connectionCallbacks =
            new DeviceConnectionManager.ConnectionObserverAdapter(handler) {
                @Override
                protected void handleError(Throwable th) {
                    // NOP
                }

                @Override
                protected void handleConnectingDeviceChanged(PeripheralDevice device) {
                }

                @Override
                protected void handleConnectedDeviceChanged(PeripheralDevice device) {
                    FragmentManager fm = MainActivity.this.getSupportFragmentManager();
                    FragmentTransaction transaction;
                    // Every connected device is cast to SmartWatchDevice. A null device casts to
                    // null, and the null check on the next line keeps it from being dereferenced.
                    SmartWatchDevice PheripheralDevice = (SmartWatchDevice) device;
                    boolean hasValidData = (device != null) && PheripheralDevice.isDataValid();
                    if (hasValidData) {
                        DashboardFragment dashboard = SafeCast.castOrNull(fm.findFragmentById(R.id.content), DashboardFragment.class);
                        // A dashboard that has no device yet, or that already shows a device with
                        // this id, is left in place so repeated notifications do not rebuild it.
                        if (dashboard != null && (dashboard.getDevice() == null
                                || dashboard.getDevice().getId() == device.getId())) {
                            return;
                        }
                        transaction = fm.beginTransaction()
                                .setCustomAnimations(R.anim.scale_down_fade_in, R.anim.scale_up_fade_out)
                                .replace(R.id.content, DashboardFragment.newInstance(device.getAddress()));
                    } else {
                        // Without this check, every notification with no device or invalid data
                        // would replace the splash with a fresh one.
                        if (fm.findFragmentById(R.id.content) instanceof SplashFragment) {
                            return;
                        }
                        transaction = fm.beginTransaction()
                                .replace(R.id.content, SplashFragment.newInstance());
                    }
                    transaction.commit();
                }
            };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause so no fragment transactions are driven while the activity
        // is paused.
        getConnectionManager().removeObserver(connectionCallbacks);
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDevicePreferences().setKeepAlive(true);
        Intent intent = new Intent(this, KeepRunningService.class);
        startService(intent);
        getConnectionManager().addObserver(connectionCallbacks);
        // Feeds the current connected device, possibly null, straight into the observer so the
        // content matches the state the activity resumes into.
        connectionCallbacks.onConnectedDeviceChanged(getConnectionManager().getConnectedDevice());
    }
}
