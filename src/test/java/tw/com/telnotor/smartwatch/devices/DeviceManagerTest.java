package tw.com.telnotor.smartwatch.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import tw.alrodor.palatis.bluetooth.PeripheralDevice;
import tw.com.telnotor.smartwatch.WusaApplication;
import tw.com.telnotor.smartwatch.device.Device;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.FoxterService;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.UniversalService;
import tw.com.telnotor.smartwatch.standin.StandInWatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scanning, device records, battery/device information and adapter events, from WusaApplication. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DeviceManagerTest {
    static final String ADDRESS = "0A:1B:2C:3D:4E:5F";
    WusaApplication app;
    DeviceManager manager;
    final List<Integer> status = new ArrayList<>(); // scan status, or minus the error code

    @Before
    public void setUp() {
        // the phone has a notification sound (DeviceConnectionManager takes it as its alarm tone)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        app = (WusaApplication) RuntimeEnvironment.getApplication();
        manager = app.getDeviceManager();
        StandInWatch.radioOn();
        new StandInWatch(ADDRESS, "FOXTER FT601", UniversalService.UUID_SERVICE).setBattery(87).setInfo("FT601 1.2", "FT601").advertise();
        manager.addScanStatusObserver(new DeviceManager.ScanStatusListener() {
            @Override public void onScanStatus(int scanStatus) { status.add(scanStatus); }
            @Override public void onScanError(int error) { status.add(-error); }
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Only advertisements with a model's service UUID and a model's name prefix are listed. */
    @Test
    public void scanListsOnlyWatchesOfTheModels() {
        new StandInWatch("0A:1B:2C:3D:4E:01", "BAND 2", FoxterService.UUID_SERVICE).advertise();
        new StandInWatch("0A:1B:2C:3D:4E:02", "FOXTER", UUID.randomUUID()).advertise();
        manager.startScan(this);
        idle();
        assertEquals(1, manager.getDeviceCount());
        SmartWatchDevice found = (SmartWatchDevice) manager.getDeviceByAddress(ADDRESS);
        assertEquals(UniversalService.UUID_SERVICE, found.getServiceUuid());
        assertTrue(found.isAvailable());
        manager.stopScan(this);
        assertEquals(Arrays.asList(1, 0), status);
    }

    /** The scan runs while any user wants it; a timed user leaves after its time. */
    @Test
    public void scanStopsWhenTheLastUserLeaves() {
        manager.startScan("a");
        manager.startScanFor("b", 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1, manager.getScanningState());
        manager.stopScan("a");
        assertEquals(0, manager.getScanningState());
        assertEquals(Arrays.asList(1, -1, 0), status); // the second start finds the scan running
    }

    /** A user that stops and starts again keeps the scan past the time it first asked for. */
    @Test
    public void restartedUserKeepsTheScanPastItsFirstTime() {
        manager.startScanFor("b", 1000);
        manager.stopScan("b");
        manager.startScan("b");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1, manager.getScanningState());
    }

    /** An internal scan error is retried, and the retry starts the scan again. */
    @Test
    public void internalScanErrorStartsTheScanAgain() {
        manager.startScan(this);
        idle();
        // the scanner library passes the platform's error on to the manager's callback
        ((DeviceManager.ScanCallback) ReflectionHelpers.getField(manager, "scanCallback")).onScanFailed(DeviceManager.ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Arrays.asList(1, -3, 0, 1), status);
    }

    @Test
    public void scanReportsBluetoothOffAndMissingPermission() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        manager.startScan(this);
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        manager.startScan(this);
        assertEquals(Arrays.asList(-11, -12), status);
        assertEquals(0, manager.getScanningState());
    }

    /** A found watch is stored under its address and listed by the next start before any scan. */
    @Test
    public void foundWatchIsStoredAndListedAgain() {
        manager.startScan(this);
        idle();
        Device record = app.getDevicePreferences().getDevices().get(ADDRESS.toLowerCase());
        assertEquals(PeripheralDevice.addressToKey(ADDRESS), record.serialNumber);
        assertEquals(ADDRESS, record.getSerialString());
        assertEquals(UniversalService.UUID_SERVICE, record.uuid);

        DeviceManager restarted = new DeviceManager(app);
        PeripheralDevice listed = restarted.getDeviceByAddress(ADDRESS.toLowerCase());
        assertEquals("FOXTER FT601", listed.getName());
        assertFalse(listed.isAvailable());
    }

    /** A connection reads the battery level and the device information into the device. */
    @Test
    public void connectionReadsBatteryAndDeviceInformation() {
        manager.startScan(this);
        idle();
        SmartWatchDevice found = (SmartWatchDevice) manager.getDeviceByAddress(ADDRESS);
        found.connect(app);
        idle();
        assertEquals(BluetoothProfile.STATE_CONNECTED, found.getConnectionState());
        assertEquals(87, found.getBatteryLevel());
        assertEquals("FT601 1.2", found.getFirmwareVersion());
        assertEquals("FT601 1.2", app.getDevicePreferences().getDevice(ADDRESS).model);
    }

    /** Bluetooth off stops the scan and unbinds the watches; on resumes the scan. */
    @Test
    public void adapterOffStopsTheScanAndOnResumesIt() {
        manager.startScan(this);
        idle();
        adapter(BluetoothAdapter.STATE_OFF);
        assertEquals(0, manager.getScanningState());
        assertFalse(manager.getDeviceByAddress(ADDRESS).isAvailable());
        adapter(BluetoothAdapter.STATE_ON);
        assertEquals(1, manager.getScanningState());
        assertEquals(BluetoothAdapter.STATE_ON, manager.getScanState());
    }

    void adapter(int state) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }
}
