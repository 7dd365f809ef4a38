/*
 * Keeps a registry of BLE watch devices, seeded from stored device preferences, and runs one
 * shared BLE scan filtered by the service UUIDs of the known watch models. Raw results enter the
 * nested ScanCallback, which drops lost matches into forgetDevice and passes found results whose
 * name starts with a model name into handleScanResult and getOrCreateDevice; those add or update
 * entries and notify DeviceObserver instances. Scanning is counted by user tags in delayedStops:
 * startScan adds a user, stopScan removes one and stops the scanner only when none remain, and
 * stopScanDelayed schedules that removal on the main-looper handler. Scan status, scan errors and
 * adapter state changes go to three separate observer registries.
 */
package tw.com.telnotor.smartwatch.devices;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import tw.com.telnotor.smartwatch.WusaApplication;
import tw.com.telnotor.smartwatch.device.Device;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.GattServiceFactory;
import tw.com.telnotor.smartwatch.helpers.Transformer;
import tw.com.telnotor.smartwatch.observer.HandlerNotifier;
import tw.com.telnotor.smartwatch.observer.ObserverRegistry;
import tw.alrodor.palatis.bluetooth.DeviceFactory;
import tw.alrodor.palatis.bluetooth.PeripheralDevice;
import tw.alrodor.palatis.bluetooth.generic.PeripheralDeviceFactory;

public class DeviceManager {
    /**
     * Non-null while a scan has been started; startScan refuses to create a second one while it is
     * set, and stopScan, a double start failure and an internal scan error all reset it to null.
     */
    private no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat scanner;
    private WusaApplication app = null;
    /**
     * Main-looper handler that runs the delayed stops, the retry after an internal scan error and
     * the 3-second device-name retry.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Entries found by scanning are stored under getKey() and looked up with addressToKey of the
     * MAC, while the constructor stores preference entries under their serialNumber.
     */
    private final android.support.v4.util.LongSparseArray<PeripheralDevice> devices = new android.support.v4.util.LongSparseArray<>();
    /**
     * One service-UUID filter per distinct model UUID, built once in the constructor and reused
     * for every start.
     */
    private final ArrayList<no.nordicsemi.android.support.v18.scanner.ScanFilter> scanFilters = new ArrayList<>();
    private final ScanSettings scanSettings;
    private final ScanCallback scanCallback;
    /**
     * Keys are the current scan users; each value is that user's pending delayed-stop Runnable, or
     * null when none is pending. An empty map means nobody wants a scan.
     */
    private final android.support.v4.util.ArrayMap<Object, Runnable> delayedStops = new android.support.v4.util.ArrayMap<>();

    /**
     * Counts scanner creations in startScan; it is only written to the log.
     */
    private int startAttempts = 0;
    /**
     * Holds the adapter state from getState() or onAdapterStateChanged; it stays -1 if the
     * constructor found no Bluetooth manager or adapter.
     */
    private int scanState = -1;
    /**
     * Counts SCAN_FAILED_INTERNAL_ERROR reports; retries happen only while it is below 3, and only
     * an ALREADY_STARTED error resets it.
     */
    private int internalErrorCount = 0;

    private final DeviceObserverList deviceObservers;
    private final ScanStatusObservers scanStatusObservers;
    private final ScanStateObservers scanStateObservers;
    /**
     * Shared by every SmartWatchDevice this manager creates, so stored and discovered devices
     * connect through the same factory.
     */
    private final DeviceFactory connectionFactory;

    /**
     * Builds the scan settings and callback, seeds the registry, builds the filters and finally
     * reads the adapter state; the early returns at the end only skip that last step.
     */
    @SuppressLint("WrongConstant")
    public DeviceManager(WusaApplication app){
        // init fields
        deviceObservers = new DeviceObserverList();
        scanStatusObservers = new ScanStatusObservers();
        scanStateObservers = new ScanStateObservers();

        // First-match plus match-lost callbacks make devices both appear and disappear; a report
        // delay of 0 asks for results one by one, and filtering stays in software.
        scanSettings = new ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH | ScanSettings.CALLBACK_TYPE_MATCH_LOST)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                .setReportDelay(0L)
                .setUseHardwareBatchingIfSupported(true)
                .setUseHardwareCallbackTypesIfSupported(true)
                .setUseHardwareFilteringIfSupported(false)
                .build();
        // Found results go on to handleScanResult and lost ones to forgetDevice, after the name
        // checks in the nested class.
        scanCallback = new ScanCallback() {
            @Override
            protected void onDeviceFound(ScanResult result) {
                handleScanResult(result);
            }

            @Override
            protected void onDeviceLost(ScanResult result) {
                forgetDevice(result);
            }
        };

        // start init
        this.app = app;
        // Composite of the GATT service factory and the generic peripheral factory.
        connectionFactory = new DeviceFactory.CompositeDeviceFactory(new GattServiceFactory(false), new PeripheralDeviceFactory(false));

        android.support.v4.util.ArrayMap<String, Device> deviceMap = app.getDevicePreferences().getDevices();
        // Each stored device becomes a SmartWatchDevice with the shared factory, so it is listed
        // before any scan sees it.
        for(int i = 0, size = deviceMap.size(); i < size; ++i) {
            Device device = deviceMap.valueAt(i);
            SmartWatchDevice peripheralDevice = new SmartWatchDevice(device);
            peripheralDevice.setConnectionFactory(connectionFactory);
            devices.put(device.serialNumber, peripheralDevice);
        }

        // create filter for scanning
        final int modelCount = WatchModel.getModelCount();
        final android.support.v4.util.ArraySet<UUID> hwUUIDs = new android.support.v4.util.ArraySet<>(modelCount);
        // The set drops repeated UUIDs: two models sharing one UUID produce a single filter, and
        // models with a null UUID get none.
        for (int i = 0; i < modelCount; i++) {
            WatchModel m = WatchModel.getModel(i);
            if (m.uuid != null && !hwUUIDs.contains(m.uuid)) {
                scanFilters.add(new no.nordicsemi.android.support.v18.scanner.ScanFilter.Builder().setServiceUuid(new ParcelUuid(m.uuid)).build());
                hwUUIDs.add(m.uuid);
            }
        }
        Log.d("WusaDeviceManager", "<init>(): hw filter UUIDs = " + Arrays.toString(hwUUIDs.toArray()));

        // The adapter state is read only when both the manager and the adapter exist.
        BluetoothManager bluetoothManager = (BluetoothManager) this.app.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) return;
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) return;
        scanState = bluetoothAdapter.getState();
    }

    /**
     * 0 and 1 match the values returned by getScanningState; any other value, say 5, gives
     * "UNKNOWN (5)".
     */
    public static String stateToString(int state) {
        switch (state) {
            case 0: return "IDLE";
            case 1: return "SCANNING";
            default: return "UNKNOWN (" + state + ")";
        }
    }

    /**
     * Registers the device under the first advertised service UUID and stores its RSSI; a result
     * without a record is ignored silently.
     */
    private void handleScanResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        no.nordicsemi.android.support.v18.scanner.ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord == null) return;
        try {
            // A null UUID list throws NullPointerException and an empty one
            // IndexOutOfBoundsException; both are reported and the device is not registered.
            final UUID scanUuid = scanRecord.getServiceUuids().get(0).getUuid();
            getOrCreateDevice(device, scanUuid).setRssi(result.getRssi());
        }
        catch (NullPointerException | IndexOutOfBoundsException e) {
            com.crashlytics.android.Crashlytics.logException(new IllegalStateException("ScanResult doesn't contain ScanRecord or Service UUID, result = " + result, e));
        }
    }

    /**
     * 11, 12 and 13 are this class's own codes: startScan sends 11 when the adapter is disabled
     * and 12 when a permission is missing, and startScanInternal sends 13 when both start attempts
     * fail.
     */
    public static String errorToString(int error) {
        switch (error) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED: return "ALREADY_STARTED";
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED: return "APP_REG_FAILED";
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR: return "INTERNAL_ERROR";
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED: return "FEATURE_UNSUPPORTED";
            case ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES: return "OUT_OF_HW_RESOURCES";
            case 11: return "BT_DISABLED";
            case 12: return "NO_PERMISSION";
            case 13: return "UNKNOWN";
            default: return "UNKNOWN (" + error + ")";
        }
    }

    /**
     * A new device gets its stored Device from preferences by address, the shared factory, the
     * BluetoothDevice and any UUID, then is stored and announced as added; a known one keeps its
     * old UUID when null is passed, gets the fresh BluetoothDevice and is announced as updated.
     */
    private PeripheralDevice getOrCreateDevice(BluetoothDevice bluetoothDevice, UUID serviceUuid) {
        SmartWatchDevice peripheralDevice = (SmartWatchDevice) devices.get(PeripheralDevice.addressToKey(bluetoothDevice.getAddress()));
        if (peripheralDevice == null) {
            peripheralDevice = new SmartWatchDevice(app.getDevicePreferences().getDevice(bluetoothDevice.getAddress()));
            peripheralDevice.setConnectionFactory(connectionFactory);
            peripheralDevice.setBluetoothDevice(bluetoothDevice);
            if (serviceUuid != null) {
                peripheralDevice.setServiceUuid(serviceUuid);
            }
            devices.put(peripheralDevice.getKey(), peripheralDevice);
            deviceObservers.notifyDeviceAdded(peripheralDevice);
        }
        else {
            if (serviceUuid != null) {
                peripheralDevice.setServiceUuid(serviceUuid);
            }
            peripheralDevice.setBluetoothDevice(bluetoothDevice);
            deviceObservers.notifyDeviceUpdated(peripheralDevice);
        }
        return peripheralDevice;
    }

    /**
     * The entry stays in the registry with its BluetoothDevice cleared, so observers see it as out
     * of range; addresses never registered are ignored.
     */
    private void forgetDevice(ScanResult result) {
        BluetoothDevice bluetoothDevice = result.getDevice();
        final long key = PeripheralDevice.addressToKey(bluetoothDevice.getAddress());
        PeripheralDevice peripheralDevice = devices.get(key);
        if (peripheralDevice == null) return;
        peripheralDevice.setBluetoothDevice(null);
        deviceObservers.notifyDeviceUpdated(peripheralDevice);
    }

    /**
     * On IllegalArgumentException the scan is stopped and started once more; if that also throws,
     * the scanner is dropped so getScanningState returns 0 and a later startScan can create a new
     * one.
     */
    private void startScanInternal() {
        try {
            scanner.startScan(scanFilters, scanSettings, scanCallback);
            scanStatusObservers.notifyScanStatus(1);
            Log.d("WusaDeviceManager", "startScan(): started");
        }
        catch (IllegalArgumentException e) {
            // stop the scanner and try once more
            try {
                scanner.stopScan(scanCallback);
                scanStatusObservers.notifyScanStatus(0);
                scanner.startScan(scanFilters, scanSettings, scanCallback);
                scanStatusObservers.notifyScanStatus(1);
                Log.d("WusaDeviceManager", "startScan(): started on second try");
            }
            catch (IllegalArgumentException e2) {
                scanner = null;
                scanStatusObservers.notifyScanError(13);
                Log.d("WusaDeviceManager", "startScan(): failed");
            }
        }
    }

    /**
     * Checks if the manager is currently scanning.
     * @return 1 if on scanning, 0 if otherwise.
     */
    public int getScanningState() {
        // The value only reflects whether a scanner is held, so it reads 0 right after an internal
        // scan error even though users remain.
        if (scanner == null) return 0; // not on scanning
        return 1; // on scanning
    }

    /**
     * A null MAC returns null before any key is computed.
     */
    public PeripheralDevice getDeviceByAddress(String mac) {
        if (mac == null) return null;
        return devices.get(PeripheralDevice.addressToKey(mac));
    }

    /**
     * Off and turning-off use the null tag, which stops the scanner but leaves the user map
     * untouched, so the startScan(null) on STATE_ON resumes scanning for those same users, or does
     * nothing when there are none.
     */
    void onAdapterStateChanged(int state, int prevState) {
        switch(state) {
            case BluetoothAdapter.STATE_OFF:
            case BluetoothAdapter.STATE_TURNING_OFF:
                stopScan(null);
                // Every entry loses its BluetoothDevice, since none is reachable with the adapter
                // off.
                forEachDevice((device) -> { device.setBluetoothDevice(null); return null; });
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                break;
            case BluetoothAdapter.STATE_ON:
                startScan(null);
                break;
            default:
                break;
        }

        // Stored after the switch so observers get the previous and new state only after scanning
        // has been adjusted.
        scanState = state;
        scanStateObservers.notifyStateChanged(prevState, state);
    }

    void onDeviceCleared(BluetoothDevice bluetoothDevice) {
    }

    /**
     * A null UUID keeps whatever UUID the entry already has.
     */
    void registerDevice(BluetoothDevice bluetoothDevice) {
        getOrCreateDevice(bluetoothDevice, null);
    }

    /**
     * Creates the entry if needed, so an RSSI for an unknown device also triggers a device-added
     * notification.
     */
    void updateDeviceRssi(BluetoothDevice bluetoothDevice, int rssi) {
        getOrCreateDevice(bluetoothDevice, null).setRssi(rssi);
    }

    public void registerDeviceWithUuid(BluetoothDevice device, UUID serviceUuid) {
        getOrCreateDevice(device, serviceUuid);
    }

    /**
     * Start the scanning activity on the background.
     * @param tag the user of the scan, or null. The scan keeps running while any user
     *            remains; calling this again with the same tag cancels its pending delayed stop.
     */
    public void startScan(Object tag) {
        Log.d("WusaDeviceManager", "startScan(): from " + tag);
        // A non-null tag becomes a user with no pending stop, which also cancels a stop scheduled
        // for it earlier; a null tag only rechecks the existing users.
        if (!(tag == null)) {
            Runnable r = delayedStops.get(tag);
            if (r != null) mainHandler.removeCallbacks(r);
            delayedStops.put(tag, null);
        }

        // For example, startScan(null) after every user has stopped returns here without touching
        // the adapter.
        if (delayedStops.isEmpty()) {
            Log.d("WusaDeviceManager", "startScan(): not starting due to no user.");
            return; // don't start because no one wants it
        }
        Log.d("WusaDeviceManager", "startScan(): users = " + Arrays.toString(delayedStops.keySet().toArray(new Object[delayedStops.size()])));

        // The checks run in order and each failure reports one error code and leaves the scanner
        // null.
        if (!app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            scanStatusObservers.notifyScanError(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED);
            return;
        }
        // All three permissions are required; any one missing reports code 12.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(app, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                android.support.v4.content.ContextCompat.checkSelfPermission(app, android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
                android.support.v4.content.ContextCompat.checkSelfPermission(app, android.Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            scanStatusObservers.notifyScanError(12);
            return;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            scanStatusObservers.notifyScanError(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED);
            return;
        }
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            scanStatusObservers.notifyScanError(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED);
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            scanStatusObservers.notifyScanError(11);
            return;
        }

        // A second user joining a running scan also lands here, so observers receive
        // ALREADY_STARTED even though the scan keeps going.
        if (scanner != null) {
            scanStatusObservers.notifyScanError(ScanCallback.SCAN_FAILED_ALREADY_STARTED);
            return;
        }

        scanner = no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat.getScanner();
        if (scanner == null) {
            scanStatusObservers.notifyScanError(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED);
            return;
        }
        // Counted before the start attempt, whether or not it succeeds.
        startAttempts += 1;
        startScanInternal();
    }

    /**
     * Start the scanning activity on the background.
     * Stopped after specific of time elapsed.
     * @param tag the user of the scan. The scan keeps running while any user remains.
     * @param delayMillis the time to wait before stopping the scan for this user.
     */
    public void startScanFor(Object tag, long delayMillis) {
        // The user is first added with a null entry, then that entry is replaced by the delayed
        // stop; for example 10000 drops this user's claim after 10 seconds.
        startScan(tag);
        stopScanDelayed(tag, delayMillis);
    }

    /**
     * Walks through the device list and call transformer with the device on it as the argument.
     * @param transformer a callback object that will be called with the device as argument.
     */
    public void forEachDevice(Transformer<PeripheralDevice, Void> transformer) {
        // Holds the registry's monitor for the whole walk; the transformer's return value is
        // ignored.
        synchronized (devices) {
            for (int i = 0, c = devices.size(); i < c; ++i) {
                transformer.transform(devices.valueAt(i));
            }
        }
    }

    public void addDeviceObserver(DeviceManager.DeviceObserver observer) {
        deviceObservers.registerObserver(observer);
    }

    public void addScanStateObserver(ScanStateListener observer) {
        scanStateObservers.registerObserver(observer);
    }

    public void addScanStatusObserver(ScanStatusListener observer) {
        scanStatusObservers.registerObserver(observer);
    }

    /**
     * Counts stored and discovered entries alike, including those with no BluetoothDevice.
     */
    public int getDeviceCount() {
        return devices.size();
    }

    /**
     * Stop the scanning activity.
     * @param tag the user ID, must be the same used with startScan().
     */
    public void stopScan(Object tag) {
        Log.d("WusaDeviceManager", "stopScan(): from " + tag);

        // Removing the tag also cancels its pending stop; while other users remain the scan stays
        // on, whereas a null tag skips this and stops regardless of users.
        if (!(tag == null)) {
            Runnable r = delayedStops.remove(tag);
            if (r != null) mainHandler.removeCallbacks(r);
            if (!delayedStops.isEmpty()) {
                Log.d("WusaDeviceManager", "stopScan(): users = " + Arrays.toString(delayedStops.keySet().toArray(new Object[delayedStops.size()])));
                return; // don't stop because there are people who need it.
            }
        }

        // Stopping twice is harmless, since the second call only logs.
        if (scanner == null) {
            Log.d("WusaDeviceManager", "stopScan(): already stopped.");
            return;
        }

        scanner.stopScan(scanCallback);
        scanner = null;

        // The scanner is already null here, so this always reports status 0.
        scanStatusObservers.notifyScanStatus(getScanningState());
        Log.d("WusaDeviceManager", "stopScan(): stopped");
    }

    /**
     * Stop the scanning activity after a specific delay time from the current time.
     * @param tag the user ID, must be the same used with startScan().
     * @param delayMillis the time to wait before stopping.
     */
    public void stopScanDelayed(Object tag, long delayMillis) {
        // The Runnable captures the tag, and stopScan(tag) removes the map entry itself when it
        // runs.
        Runnable r = () -> {
            Log.d("WusaDeviceManager", "stopScanDelayed(): by " + tag + " after " + delayMillis);
            stopScan(tag);
        };

        // put returns the stop scheduled earlier, which is cancelled so only the newest delay
        // counts; a tag not yet added by startScan becomes a user here without a scan being
        // started.
        Runnable previous = delayedStops.put(tag, r);
        if (previous != null) mainHandler.removeCallbacks(previous);
        // Posts the Runnable that was just stored.
        mainHandler.postDelayed(delayedStops.get(tag), delayMillis);
    }

    /**
     * Disconnects the device, reloads its data and announces it as removed, yet the entry stays in
     * the registry and can still be looked up.
     */
    public void disconnectDevice(String macAddress) {
        SmartWatchDevice device = (SmartWatchDevice) getDeviceByAddress(macAddress);
        if (device == null) return;
        device.disconnect();
        device.reloadData();
        deviceObservers.notifyDeviceRemoved(device);
    }

    public void removeDeviceObserver(DeviceManager.DeviceObserver observer) {
        deviceObservers.unregisterObserver(observer);
    }

    public void removeScanStateObserver(ScanStateListener observer) {
        scanStateObservers.unregisterObserver(observer);
    }

    public void removeScanStatusObserver(ScanStatusListener observer) {
        scanStatusObservers.unregisterObserver(observer);
    }

    public int getScanState() {
        return scanState;
    }

    /**
     * Valid indices run from 0 to getDeviceCount() minus 1, in the key order kept by
     * LongSparseArray.
     */
    public PeripheralDevice getDeviceAt(int index) {
        return devices.valueAt(index);
    }

    /**
     * Returns on the first connected entry; false when the registry is empty.
     */
    public boolean hasConnectedDevice() {
        for (int i = 0, c = devices.size(); i < c; ++i) {
            if (devices.valueAt(i).isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fans adapter state changes out to every registered listener through dispatchToObservers.
     */
    private class ScanStateObservers extends ObserverRegistry<ScanStateListener> {
        void notifyStateChanged(int prevState, int state) {
            dispatchToObservers( obs -> obs.onStateChanged(prevState, state) );
        }
    }

    public interface ScanStateListener {
        void onStateChanged(int oldState, int newState);
    }

    /**
     * Callers subclass this and implement handleStateChanged; the final onStateChanged passes each
     * change through HandlerNotifier.dispatch to it.
     */
    public static abstract class ScanStateHandler
            extends HandlerNotifier<ScanStateHandler>
            implements ScanStateListener {
        public ScanStateHandler(Handler handler) {
            super(handler);
        }

        protected abstract void handleStateChanged(int oldState, int newState);

        @Override
        public final void onStateChanged(int prevState, final int newState) {
            dispatch( obs -> obs.handleStateChanged(prevState, newState) );
        }
    }

    /**
     * Carries both the running status (0 or 1) and the error codes that errorToString names.
     */
    private class ScanStatusObservers extends ObserverRegistry<ScanStatusListener> {
        void notifyScanStatus(final int scanStatus) {
            dispatchToObservers( obs -> obs.onScanStatus(scanStatus) );
        }

        void notifyScanError(final int error) {
            dispatchToObservers( obs -> obs.onScanError(error) );
        }
    }

    public interface ScanStatusListener {
        void onScanStatus(int scanStatus);
        void onScanError(int error);
    }

    /**
     * Routes status and error callbacks through dispatch to the two abstract handle methods, which
     * subclasses implement.
     */
    public static abstract class ScanStatusHandler
            extends HandlerNotifier<ScanStatusHandler>
            implements ScanStatusListener {
        public ScanStatusHandler(Handler handler) {
            super(handler);
        }

        protected abstract void handleScanStatus(int scanStatus);
        protected abstract void handleScanError(int error);

        @Override
        public final void onScanStatus(final int scanStatus) {
            dispatch( obs -> obs.handleScanStatus(scanStatus) );
        }

        @Override
        public final void onScanError(final int error) {
            dispatch( obs -> obs.handleScanError(error) );
        }
    }

    /**
     * Added, removed and updated events each go to every registered DeviceObserver.
     */
    private class DeviceObserverList extends ObserverRegistry<DeviceObserver> {
        void notifyDeviceAdded(final PeripheralDevice device) {
            dispatchToObservers( obs -> obs.onDeviceAdded(device) );
        }

        void notifyDeviceRemoved(final PeripheralDevice device) {
            dispatchToObservers( obs -> obs.onDeviceRemoved(device) );
        }

        void notifyDeviceUpdated(final PeripheralDevice device) {
            dispatchToObservers( obs -> obs.onDeviceUpdated(device) );
        }
    }

    public interface DeviceObserver {
        void onDeviceAdded(PeripheralDevice device);
        void onDeviceRemoved(PeripheralDevice device);
        void onDeviceUpdated(PeripheralDevice device);
    }

    /**
     * Subclasses implement the three handle methods; the final callbacks reach them only through
     * dispatch.
     */
    public static abstract class DeviceObserverAdapter
            extends HandlerNotifier<DeviceObserverAdapter>
            implements DeviceObserver {
        public DeviceObserverAdapter(Handler handler) {
            super(handler);
        }

        protected abstract void handleDeviceAdded(PeripheralDevice device);
        protected abstract void handleDeviceRemoved(PeripheralDevice device);
        protected abstract void handleDeviceUpdated(PeripheralDevice device);

        @Override
        public final void onDeviceAdded(final PeripheralDevice device) {
            dispatch( obs -> obs.handleDeviceAdded(device) );
        }

        @Override
        public final void onDeviceRemoved(final PeripheralDevice device) {
            dispatch( obs -> obs.handleDeviceRemoved(device) );
        }

        @Override
        public final void onDeviceUpdated(final PeripheralDevice device) {
            dispatch( obs -> obs.handleDeviceUpdated(device) );
        }
    }

    /**
     * Filters the raw callbacks before the manager sees them: lost matches go straight to
     * onDeviceLost, while found results must carry a device name that starts with some model name.
     */
    protected abstract class ScanCallback extends no.nordicsemi.android.support.v18.scanner.ScanCallback {
        private void dispatchByName(ScanResult result, String name) {
            // With no name from any source the raw advertisement bytes and an exception are logged
            // to Crashlytics and the result is dropped.
            if (TextUtils.isEmpty(name)) {
                no.nordicsemi.android.support.v18.scanner.ScanRecord scanRecord = result.getScanRecord();
                com.crashlytics.android.Crashlytics.log(Log.ERROR, "WusaDeviceManager", "onScanResult(): got null from all source of device name, can't continue. dev = " + result.getDevice().getAddress() + ", raw = " + ((scanRecord == null) ? "null" : Arrays.toString(scanRecord.getBytes())));
                com.crashlytics.android.Crashlytics.logException(new IllegalArgumentException("got null from all source of device name. dev = " + result.getDevice().getAddress()));
                return;
            }

            final int modelCount = WatchModel.getModelCount();
            // The first model whose name is a prefix wins and onDeviceFound runs once; for example
            // "W1-ABC" matches a model named "W1". A name matching no model is dropped silently.
            for (int i = 0; i < modelCount; i++) {
                WatchModel m = WatchModel.getModel(i);
                if (!TextUtils.isEmpty(name) && name.startsWith(m.name)) {
                    onDeviceFound(result);
                    return;
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed start holds no running scan, so the scanner is cleared; the retry uses
            // startScan(null), which starts again only if users remain, and the third consecutive
            // internal error stops the retries.
            if (errorCode == SCAN_FAILED_INTERNAL_ERROR) {
                // the scan is not running: dropping the scanner lets the retry start a new one
                scanner = null;
                ++internalErrorCount;
                // only retry if less than 3
                if (internalErrorCount < 3) {
                    Log.d("WusaDeviceManager", "notifyScanFailed(): internal errors = " + internalErrorCount + ", start attempt = " + startAttempts);
                    mainHandler.postDelayed(() -> startScan(null), 500);
                }
            }
            if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                // already scanning: reset the internal error counter
                internalErrorCount = 0;
            }

            // Every failure is reported to observers, including those already handled above.
            scanStatusObservers.notifyScanError(errorCode);
        }

        @Override
        public void onScanResult(int scanType, ScanResult result) {
            Log.d("WusaDeviceManager", "onScanResult(): type = " + scanType + ", result = " + result);

            // First-match and all-match results go on to name matching; a lost match only clears
            // the device, and unknown types are logged and ignored.
            switch (scanType) {
                case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                    // fallthrough
                case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                    break;
                case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                    onDeviceLost(result);
                    return;
                default:
                    Log.wtf("WusaDeviceManager", "unknown callback type: " + scanType);
                    return;
            }

            no.nordicsemi.android.support.v18.scanner.ScanRecord scanRecord = result.getScanRecord();
            BluetoothDevice bluetoothDevice = result.getDevice();
            // A result without a device or a scan record is dropped.
            if (bluetoothDevice == null) return;
            if (scanRecord == null) return;

            // The advertised name is preferred; the name the system cached for the device is the
            // fallback.
            String name = scanRecord.getDeviceName();
            if (TextUtils.isEmpty(name)) name = bluetoothDevice.getName();
            // When both names are empty, the cached name is read once more after 3000 ms; if it is
            // still empty, dispatchByName logs the failure and drops the result.
            if (TextUtils.isEmpty(name)) {
                // try again in 3 seconds
                mainHandler.postDelayed(() -> this.dispatchByName(result, bluetoothDevice.getName()), 3000);
                return;
            }
            this.dispatchByName(result, name);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Each batched result goes through the same path as a single all-matches result.
            for (ScanResult result: results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        protected abstract void onDeviceFound(ScanResult result);
        protected abstract void onDeviceLost(ScanResult result);
    }
}
