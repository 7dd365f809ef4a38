/*
 * Keeps at most one smartwatch connected and one connection attempt in progress. It picks among
 * the devices the device manager reports using a stored preferred address, the last connected
 * address and the time since a connection was lost. Device add and update events, connection state
 * changes and scan status changes all lead into the same selection logic in handleDeviceUpdated
 * and connectDevice. tryAnyDevice re-runs that logic on a timer while nothing is connected. The
 * device, state, service, error and scan listeners are all built on one handler backed by its own
 * HandlerThread, and they share connectingDevice, connectedDevice and lastConnectedTime with the
 * public methods, announcing each change to registered ConnectionObservers. It also shows a
 * per-device status notification for auto-sleep watches, answers SOS presses with SMS and
 * find-phone requests with a ringtone, and handles the notification's disable action through a
 * permission-guarded broadcast receiver.
 */
package tw.com.telnotor.smartwatch;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ResourceBusyException;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.crashlytics.android.Crashlytics;

import tw.com.telnotor.smartwatch.devices.DeviceManager;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.SBServiceBase;
import tw.com.telnotor.smartwatch.device.Device;
import tw.com.telnotor.smartwatch.device.DevicePreferences;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.observer.HandlerNotifier;
import tw.com.telnotor.smartwatch.observer.ObserverRegistry;
import tw.alrodor.palatis.bluetooth.PeripheralDevice;
import tw.alrodor.palatis.bluetooth.service.ServiceHandler;

public class DeviceConnectionManager {
    /**
     * Indexed directly by the new BluetoothProfile state, whose values 0 to 3 (disconnected,
     * connecting, connected, disconnecting) match this order; for example STATE_CONNECTING (1)
     * selects the connecting text.
     */
    private static final int[] notificationStateTitles = {
            R.string.notification_device_disconnected,
            R.string.notification_device_connecting,
            R.string.notification_device_connected,
            R.string.notification_device_disconnecting,
    };

    /**
     * Device that has been sent connect() but not yet promoted; while this is set, connectDevice
     * starts no other attempt.
     */
    private PeripheralDevice connectingDevice = null;
    /**
     * Device accepted by promoteDevice; cleared when it disconnects, when Bluetooth leaves
     * STATE_ON, or by forgetDevice.
     */
    private PeripheralDevice connectedDevice = null;
    /**
     * Time the last tracked connection was lost or setPreferredDevice ran; it starts at
     * construction, so the 60 s and 120 s fallback windows count from creation until the first
     * loss.
     */
    private long lastConnectedTime = System.currentTimeMillis();
    /**
     * Per-device SOS and find-phone listener keyed by device id, kept so handleDeviceRemoved can
     * detach the exact instance it attached.
     */
    private final LongSparseArray<SmartWatchDevice.NullDeviceListener> serviceCallbacks = new LongSparseArray<>();
    private Ringtone ringtone;

    private final WusaApplication app;
    private final Handler handler;
    private final PeripheralDevice.StateListener stateListener;
    private final PeripheralDevice.StateListener connectionListener;
    private final PeripheralDevice.ServiceListener serviceListener;
    private final PeripheralDevice.GattErrorListener gattErrorListener;
    private final DeviceManager.DeviceObserver deviceListener;
    /**
     * Callers remove this before posting it, so only one retry stays queued on handler.
     */
    private final Runnable retryRunnable = () -> tryAnyDevice();
    private final DevicePreferences preferences;
    private final ObserverList observers = new ObserverList();

    public DeviceConnectionManager(WusaApplication app) {
        this.app = app;

        // Looper thread behind handler; every listener built below is constructed with that
        // handler.
        HandlerThread thread = new HandlerThread("WusaConnMgr");
        thread.start();

        handler = new Handler(thread.getLooper());
        stateListener = new PeripheralDevice.StateListenerAdapter(handler) {
            @Override
            protected void onStateChanged(PeripheralDevice device, int newState) {
                // The notification is posted or cleared only for watches with valid data and
                // auto-sleep on; turning auto-sleep off, as the broadcast receiver does, stops
                // further notifications.
                SmartWatchDevice smartWatch = (SmartWatchDevice) device;
                if (!smartWatch.isDataValid())
                    return;

                if (!smartWatch.isAutoSleep())
                    return;

                switch (newState) {
                    case BluetoothProfile.STATE_DISCONNECTED:
                    case BluetoothProfile.STATE_CONNECTING:
                    case BluetoothProfile.STATE_DISCONNECTING: {
                        Intent intent = new Intent("tw.com.telnotor.smartwatch.foxter.action.DISABLE_DEVICE_NOTIFICATION");
                        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, smartWatch.getAddress());
                        intent.setPackage(DeviceConnectionManager.this.app.getPackageName());
                        // Request code and notification id both use the low 24 bits of the device
                        // id, e.g. id 0x1234ABCDEF gives 0xABCDEF, tying the action to that
                        // device's notification; FLAG_UPDATE_CURRENT refreshes the address extra
                        // on an existing PendingIntent with the same code.
                        PendingIntent stopSelf = PendingIntent.getBroadcast(DeviceConnectionManager.this.app, (int) (smartWatch.getId() & 0xffffff), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        NotificationManagerCompat.from(DeviceConnectionManager.this.app).notify(
                                (int) (smartWatch.getId() & 0xffffff),
                                new NotificationCompat.Builder(DeviceConnectionManager.this.app, ensureNotificationChannel(DeviceConnectionManager.this.app))
                                        .setSmallIcon(R.drawable.ic_menu_watch)
                                        .setContentTitle(DeviceConnectionManager.this.app.getString(R.string.notification_device_title))
                                        .setContentText(DeviceConnectionManager.this.app.getString(notificationStateTitles[newState], smartWatch.getDisplayName()))
                                        .addAction(R.drawable.ic_menu_close, DeviceConnectionManager.this.app.getString(R.string.notification_device_disable), stopSelf)
                                        .build());
                        break;
                    }

                    // A connected watch needs no status notice, so its notification is removed.
                    case BluetoothProfile.STATE_CONNECTED:
                        NotificationManagerCompat.from(DeviceConnectionManager.this.app).cancel((int) (smartWatch.getId() & 0xffffff));
                        break;
                }
            }

            @Override
            protected void onAvailabilityChanged(PeripheralDevice device, boolean available) {
            }
        };
        connectionListener = new PeripheralDevice.StateListenerAdapter(handler) {
            // Makes newDevice the only tracked device: any other attempt or connection is
            // disconnected and closed, then its address is saved as last connected so later
            // selection favours it.
            private void promoteDevice(PeripheralDevice newDevice) {
                // disconnect previous devices
                if (connectingDevice != null && connectingDevice != newDevice) {
                    connectingDevice.disconnect();
                    connectingDevice.close();
                    connectingDevice = null;
                    observers.notifyConnectingDeviceChanged(null);
                }
                if (connectedDevice != null && connectedDevice != newDevice) {
                    connectedDevice.disconnect();
                    connectedDevice.close();
                }

                connectedDevice = newDevice;
                preferences.setLastConnectedDevice(newDevice.getAddress());
                observers.notifyConnectedDeviceChanged(connectedDevice);
            }

            @Override
            protected void onStateChanged(PeripheralDevice device, int newState) {
                SmartWatchDevice smartWatch = (SmartWatchDevice) device;

                switch (newState) {
                    // Acceptance mirrors handleDeviceUpdated: with no preferred or last address
                    // any device is kept; more than 120000 ms after the last loss any device is
                    // kept; otherwise only the preferred or last address is kept and other
                    // connections are dropped and closed.
                    case BluetoothProfile.STATE_CONNECTED:
                        if (!smartWatch.isDataValid())
                            return;

                        /// @todo wait until device is valid?
                        String lastConnectedAddr = preferences.getLastConnectedDevice();
                        String preferredAddr = preferences.getPreferredDevice();
                        // An empty preferred address falls back to the last connected one, so the
                        // address checks below still have a target.
                        if (TextUtils.isEmpty(preferredAddr))
                            preferredAddr = lastConnectedAddr;

                        if (TextUtils.isEmpty(preferredAddr) && TextUtils.isEmpty(lastConnectedAddr)) {
                            // no preferred and last
                            promoteDevice(device);
                            return;
                        }

                        // Example: a loss at t, then a non-preferred watch connects at t+130 s;
                        // 130000 > 120000, so it is promoted rather than dropped.
                        if (System.currentTimeMillis() - lastConnectedTime > 120000L) {
                            promoteDevice(device);
                            return;
                        }

                        if (!device.getAddress().equalsIgnoreCase(preferredAddr) &&
                                !device.getAddress().equalsIgnoreCase(lastConnectedAddr)) {
                            // not preferred device
                            smartWatch.disconnect();
                            smartWatch.close();
                            return;
                        }

                        promoteDevice(device);
                        break;

                    case BluetoothProfile.STATE_DISCONNECTED:
                        // Only the tracked device's loss stamps lastConnectedTime, which restarts
                        // the fallback windows.
                        if (connectedDevice == device) {
                            lastConnectedTime = System.currentTimeMillis();
                            connectedDevice = null;
                            observers.notifyConnectedDeviceChanged(connectedDevice);
                        }

                        if (connectingDevice == device) {
                            connectingDevice = null;
                            observers.notifyConnectingDeviceChanged(connectingDevice);
                        }

                        // With nothing connected, a retry runs 500 ms later, replacing any retry
                        // already pending.
                        if (connectedDevice == null) {
                            handler.removeCallbacks(retryRunnable);
                            handler.postDelayed(retryRunnable, 500);
                        }
                        break;
                }
            }

            @Override
            protected void onAvailabilityChanged(PeripheralDevice device, boolean available) {
            }
        };
        serviceListener = new PeripheralDevice.ServiceListenerAdapter(handler) {
            @Override
            protected void onServiceDiscovered(PeripheralDevice device, ServiceHandler serviceHandler) {
                // Only SBServiceBase handlers are bound, and only once the owning watch has valid
                // data, using that watch's pairing secret.
                if (serviceHandler instanceof SBServiceBase) {
                    Log.d("WusaDevConnMgr", "onServiceDiscovered(): device = " + device + ", service = " + serviceHandler);
                    SBServiceBase service = (SBServiceBase) serviceHandler;
                    SmartWatchDevice smartWatch = service.getDevice();
                    if (smartWatch.isDataValid())
                        service.bindToConnection(smartWatch.getPairingSecret());
                }
            }
        };
        // Errors, timeouts and fatal errors are only logged; connection fields are left unchanged
        // here.
        gattErrorListener = new PeripheralDevice.GattErrorListenerAdapter(handler) {
            @Override
            protected void onGattError(PeripheralDevice device, int error) {
                Log.d("WusaDevConnMgr", "onGattError(): device = " + device.getAddress() + ", status = " + error);
            }

            @Override
            protected void onTimedOut(PeripheralDevice device, ServiceHandler serviceHandler) {
                Log.d("WusaDevConnMgr", "onTimedOut(): device = " + device.getAddress() + ", service = " + serviceHandler.getName() + ", device state = " + device.getConnectionState());
            }

            @Override
            protected void onFatalError(PeripheralDevice device, ServiceHandler serviceHandler, Throwable t) {
                Log.d("WusaDevConnMgr", "onFatalError(): device = " + device.getAddress() + ", service = " + serviceHandler.getName(), t);
            }
        };
        deviceListener = new DeviceManager.DeviceObserverAdapter(handler) {
            @Override
            public void handleDeviceAdded(PeripheralDevice device) {
                Log.d("WusaDevConnMgr", "onDeviceAdded(): " + device);

                final SmartWatchDevice smartWatch = (SmartWatchDevice) device;
                // Putting under an existing id replaces the listener stored earlier for that id in
                // the map.
                serviceCallbacks.put(device.getId(), new SmartWatchDevice.NullDeviceListener(handler) {
                    @Override
                    public void applySosPressed(byte event, byte presses) {
                        // SOS presses are ignored while the watch's notifications are off;
                        // otherwise one multipart SMS is sent per entry from getEmergencyContacts,
                        // its text split by divideMessage.
                        if (!smartWatch.isNotificationsEnabled())
                            return;

                        SmsManager smsMgr = SmsManager.getDefault();
                        for (Device.Message alarm : smartWatch.getEmergencyContacts()) {
                            smsMgr.sendMultipartTextMessage(alarm.body, null, smsMgr.divideMessage(alarm.sender), null, null);
                        }
                    }

                    @Override
                    public void applyFindPhone(int level) {
                        // Plays the notification ringtone prepared in the constructor on the alarm
                        // stream; any failure is reported to Crashlytics instead of escaping the
                        // callback.
                        try {
                            ringtone.play();
                        } catch (Exception e) {
                            /// record to crashlytics
                            Crashlytics.logException(new RuntimeException("cannot play notification ringtone", e));
                        }
                    }
                });

                // The instance just stored is attached, so handleDeviceRemoved can look it up by
                // id and remove it.
                smartWatch.addListener(serviceCallbacks.get(device.getId()));
                smartWatch.addListener(serviceListener);
                smartWatch.addListener(stateListener);
                smartWatch.addListener(connectionListener);
                smartWatch.addListener(gattErrorListener);

                // A newly added device goes straight through the selection logic, so it can be
                // connected without waiting for an update.
                handleDeviceUpdated(device);
            }

            @Override
            public void handleDeviceRemoved(PeripheralDevice device) {
                Log.d("WusaDevConnMgr", "onDeviceRemoved(): " + device);

                SmartWatchDevice smartWatch = (SmartWatchDevice) device;
                // Guarded so removing a device with no stored callback, such as a second removal,
                // skips this step.
                if (serviceCallbacks.get(smartWatch.getId()) != null) {
                    smartWatch.removeListener(serviceCallbacks.get(smartWatch.getId()));
                    serviceCallbacks.remove(smartWatch.getId());
                }

                smartWatch.removeListener(serviceListener);
                smartWatch.removeListener(stateListener);
                smartWatch.removeListener(connectionListener);
                smartWatch.removeListener(gattErrorListener);
            }

            @Override
            public void handleDeviceUpdated(PeripheralDevice device) {
                final SmartWatchDevice smartWatch = (SmartWatchDevice) device;
                if (!device.isConnectable())
                    return;

                if (!smartWatch.isDataValid())
                    return;

                Log.d("WusaDevConnMgr", "onDeviceUpdated(): " + device + ", trying = " + getPreferredAddress());

                // A device still reporting connected blocks any new attempt and cancels pending
                // retries; a stale reference whose state is no longer connected is cleared and
                // announced.
                if (connectedDevice != null && connectedDevice.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                    // TODO: trigger stale connection check
                    handler.removeCallbacks(retryRunnable);
                    Log.d("WusaDevConnMgr", "onDeviceUpdated(): already connected to " + connectedDevice);
                    return;
                } else {
                    connectedDevice = null;
                    observers.notifyConnectedDeviceChanged(connectedDevice);
                }

                // An attempt that has not fallen back to disconnected also keeps other devices
                // waiting; a finished attempt is cleared and announced.
                if (connectingDevice != null && connectingDevice.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d("WusaDevConnMgr", "onDeviceUpdated(): already trying to connect to " + connectingDevice);
                    return;
                } else {
                    connectingDevice = null;
                    observers.notifyConnectingDeviceChanged(connectingDevice);
                }

                String lastConnectedAddress = preferences.getLastConnectedDevice();
                String preferredAddress = preferences.getPreferredDevice();
                Log.d("WusaDevConnMgr", "onDeviceUpdated(): preferred = " + preferredAddress + ", last = " + lastConnectedAddress);

                if (TextUtils.isEmpty(preferredAddress))
                    preferredAddress = lastConnectedAddress;

                // With neither a preferred nor a last address stored, the first eligible device to
                // arrive here is taken.
                if (TextUtils.isEmpty(preferredAddress) && TextUtils.isEmpty(lastConnectedAddress)) {
                    Log.d("WusaDevConnMgr", "onDeviceUpdated(): no preferred and last, connect to whatever device - " + device);
                    connectDevice(device);
                    return;
                }

                if (System.currentTimeMillis() - lastConnectedTime > 120000L) {
                    Log.d("WusaDevConnMgr", "onDeviceUpdated(): time (" + (System.currentTimeMillis() - lastConnectedTime) + ") > TIMEOUT_LAST_CONNECTED_FAIL (120000), try " + device);
                    connectDevice(device);
                    return;
                }

                if (System.currentTimeMillis() - lastConnectedTime > 60000L) {
                    Log.d("WusaDevConnMgr", "onDeviceUpdated(): time (" + (System.currentTimeMillis() - lastConnectedTime) + ") > TIMEOUT_PREFERRED_FAIL (60000), try " + device);
                    if (device.getAddress().equalsIgnoreCase(preferredAddress) ||
                            device.getAddress().equalsIgnoreCase(lastConnectedAddress)) {
                        connectDevice(device);
                        return;
                    }
                }

                // Within 60 s of a loss, only the preferred address connects; any other device
                // waits for a later update or retry.
                if (device.getAddress().equalsIgnoreCase(preferredAddress)) {
                    Log.d("WusaDevConnMgr", "onDeviceUpdated(): got preferred at " + (System.currentTimeMillis() - lastConnectedTime) + " ms, dev = " + device);
                    connectDevice(device);
                } else {
                    Log.d("WusaDevConnMgr", "onDeviceUpdate(): waiting, be patient.");
                }
            }
        };

        // Assigned before any manager observer is registered or existing devices are replayed, so
        // callbacks that read preferences find it set.
        preferences = new DevicePreferences(app);

        /// @todo use which tone?
        /// @todo select tone
        ringtone = RingtoneManager.getRingtone(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Alarm stream, so find-phone plays at alarm volume.
        ringtone.setStreamType(AudioManager.STREAM_ALARM);

        DeviceManager deviceMgr = getDeviceManager();
        deviceMgr.addScanStatusObserver(new DeviceManager.ScanStatusHandler(handler) {
            @Override
            protected void handleScanStatus(int status) {
                Log.d("WusaDevConnMgr", "dispatchScanStateChanged(): newState = " + DeviceManager.stateToString(status));
                // Status 0 cancels any pending retry; status 1 runs a retry at once when nothing
                // is connected; other values are ignored.
                switch (status) {
                    case 0:
                        handler.removeCallbacks(retryRunnable);
                        break;

                    case 1:
                        if (connectedDevice == null) {
                            retryRunnable.run();
                        }
                        break;
                }
            }

            @Override
            protected void handleScanError(int errorCode) {
                Log.d("WusaDevConnMgr", "dispatchScanFailed(): error = " + DeviceManager.errorToString(errorCode));
            }
        });

        deviceMgr.addScanStateObserver(new DeviceManager.ScanStateHandler(handler) {
            @Override
            protected void handleStateChanged(int oldState, int newState) {
                // Any adapter state other than STATE_ON drops both references and tells observers,
                // without calling disconnect or close on the devices.
                if (newState != BluetoothAdapter.STATE_ON) {
                    if (connectingDevice != null) {
                        connectingDevice = null;
                        observers.notifyConnectingDeviceChanged(null);
                    }
                    if (connectedDevice != null) {
                        connectedDevice = null;
                        observers.notifyConnectedDeviceChanged(null);
                    }
                }
            }
        });
        deviceMgr.addDeviceObserver(deviceListener);
        // Devices the manager already holds go through the same add path, so they get listeners
        // and a selection pass too.
        deviceMgr.forEachDevice(device -> {
            deviceListener.onDeviceAdded(device);
            return null;
        });

        // Handles the notification's disable action. It is registered with a permission, so only
        // senders holding it are delivered. The address arrives as a String extra; auto-sleep is
        // then turned off and the notification is cancelled with the same 24-bit id.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the address extra is reported to Crashlytics as a log line
                // and an exception, then ignored.
                if (!intent.hasExtra(BluetoothDevice.EXTRA_DEVICE)) {
                    Crashlytics.log(Log.ERROR, "WusaDevConnMgr", "onReceive(): intent " + intent + " does not contain EXTRA_DEVICE");
                    Crashlytics.logException(new IllegalArgumentException("intent " + intent + " does not contain EXTRA_DEVICE"));
                    return;
                }

                String deviceAddress = intent.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                SmartWatchDevice device = (SmartWatchDevice) getDeviceManager().getDeviceByAddress(deviceAddress);
                // An address the manager does not know is ignored.
                if (device == null)
                    return;

                device.setAutoSleep(false);
                NotificationManagerCompat.from(DeviceConnectionManager.this.app).cancel((int) (device.getId() & 0xffffff));
            }
        }, new IntentFilter("tw.com.telnotor.smartwatch.foxter.action.DISABLE_DEVICE_NOTIFICATION"), "tw.com.telnotor.smartwatch.foxter.permission.DISABLE_DEVICE_NOTIFICATION", null);
    }

    /**
     * On API 26 and later it creates the low-importance channel on each call before returning its
     * id; createNotificationChannel with an existing id does not add a second channel. Older
     * versions skip channel creation and only get the id.
     */
    private String ensureNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel(
                    "connection_state",
                    context.getString(R.string.notification_channel_connection_state),
                    NotificationManager.IMPORTANCE_LOW);

            notifyMgr.createNotificationChannel(channel);
        }

        return "connection_state";
    }

    /**
     * Starts a connection only from a clean state: no other attempt recorded, no other connection
     * tracked, and the watch connectable, fully disconnected and holding valid data.
     */
    private void connectDevice(PeripheralDevice device) {
        // A different pending attempt is disconnected and closed; asking again for the device
        // already being connected returns at once.
        if (connectingDevice != null && connectingDevice != device) {
            connectingDevice.disconnect();
            connectingDevice.close();
        } else if (connectingDevice == device)
            return;

        // If the requested device already reports connected, the call is a no-op when it is the
        // tracked one; when another device is tracked, that one is disconnected and closed and the
        // call ends.
        if (device.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            if (connectedDevice == device)
                return;

            if (connectedDevice != null) {
                connectedDevice.disconnect();
                connectedDevice.close();
                return;
            }
        }

        // Proceeds only when neither reference is set.
        if (connectingDevice != null || connectedDevice != null)
            return;

        SmartWatchDevice smartWatch = (SmartWatchDevice) device;
        if (!smartWatch.isConnectable() || smartWatch.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED)
            return;

        if (!smartWatch.isDataValid())
            return;

        Log.d("WusaDevConnMgr", "connect(): device = " + device);

        // Recorded and announced before connect() is issued, so later state callbacks for this
        // device compare equal to connectingDevice.
        connectingDevice = smartWatch;
        observers.notifyConnectingDeviceChanged(connectingDevice);
        device.connect(app);
    }

    private DeviceManager getDeviceManager() {
        return app.getDeviceManager();
    }

    /**
     * Runs the update logic for each valid, connectable device in index order. Then, while the
     * scanning state is nonzero and nothing is connected or connecting, it schedules itself again
     * in 5 s, replacing any queued retry.
     */
    private void tryAnyDevice() {
        Log.d("WusaDevConnMgr", "tryWhateverDevice()");
        int deviceCount = getDeviceManager().getDeviceCount();
        for (int i = 0; i < deviceCount; ++i) {
            SmartWatchDevice smartWatch = (SmartWatchDevice) getDeviceManager().getDeviceAt(i);
            if (!smartWatch.isDataValid() || !smartWatch.isConnectable())
                continue;
            deviceListener.onDeviceUpdated(smartWatch);
        }

        if (getDeviceManager().getScanningState() != 0) {
            handler.removeCallbacks(retryRunnable);
            handler.removeCallbacks(retryRunnable);

            if (connectedDevice == null && connectingDevice == null) {
                // no device connected, retry after 5 seconds
                handler.postDelayed(retryRunnable, 5000L);
            }
        }
    }

    /**
     * Null when no device is promoted.
     */
    public PeripheralDevice getConnectedDevice() {
        return connectedDevice;
    }

    /**
     * Switches the preferred watch. If a connected device with another address is connecting or
     * disconnecting, observers get a ResourceBusyException and the preference stays unchanged; if
     * it is connected, it is disconnected and closed. Then the fallback windows restart, the
     * address is saved and, if the manager knows it, a connect follows after 2000 ms with a retry
     * 5000 ms after that.
     */
    public void setPreferredDevice(String address) {
        if (connectedDevice != null && !connectedDevice.getAddress().equalsIgnoreCase(address)) {
            switch (connectedDevice.getConnectionState()) {
                case BluetoothProfile.STATE_CONNECTING:
                case BluetoothProfile.STATE_DISCONNECTING:
                    observers.notifyError(new ResourceBusyException(connectedDevice + " is not in a stable state, try again later."));
                    return;

                case BluetoothProfile.STATE_CONNECTED:
                    // disconnect already-connected device
                    connectedDevice.disconnect();
                    connectedDevice.close();
                    break;
            }
        }

        if (connectedDevice != null && !connectedDevice.getAddress().equalsIgnoreCase(address)) {
            switch (connectedDevice.getConnectionState()) {
                case BluetoothProfile.STATE_CONNECTING:
                case BluetoothProfile.STATE_DISCONNECTING:
                    observers.notifyError(new ResourceBusyException(connectedDevice + " is not in a stable state, try again later."));
                    return;

                case BluetoothProfile.STATE_CONNECTED:
                    // disconnect already-connected device
                    connectedDevice.disconnect();
                    connectedDevice.close();
                    break;
            }
        }

        // reset the reconnect timeouts
        lastConnectedTime = System.currentTimeMillis();

        // With lastConnectedTime just reset, for the next 60 s handleDeviceUpdated connects only
        // this address.
        preferences.setPreferredDevice(address);

        // Observers see the attempt cleared first and then the new target if the manager knows the
        // address; the connectingDevice field itself is not set here.
        observers.notifyConnectingDeviceChanged(null);
        Log.d("WusaDevConnMgr", "setPreferredDevice(): setting preferred to " + address + ", preferred = " + preferences.getPreferredDevice() + ", last = " + preferences.getLastConnectedDevice());

        final PeripheralDevice devToConnect = getDeviceManager().getDeviceByAddress(address);
        if (devToConnect != null) {
            handler.removeCallbacks(retryRunnable);
            handler.removeCallbacks(retryRunnable);

            observers.notifyConnectingDeviceChanged(devToConnect);

            // The delayed connect still goes through connectDevice's checks, so it returns if
            // another attempt or connection is recorded by then.
            handler.postDelayed(() -> {
                connectDevice(devToConnect);
                handler.postDelayed(retryRunnable, 5000L);
            }, 2000L);
        }
    }

    public void addObserver(ConnectionObserver observer) {
        observers.registerObserver(observer);
    }

    /**
     * Passes a state for device to both state listeners: connection bookkeeping first, then the
     * status-notification listener.
     */
    public void notifyStateChanged(PeripheralDevice device, int state) {
        connectionListener.dispatchStateChanged(device, state);
        stateListener.dispatchStateChanged(device, state);
    }

    /**
     * Falls back to the last connected address when no preferred one is stored.
     */
    public String getPreferredAddress() {
        String preferredAddress = preferences.getPreferredDevice();
        if (!TextUtils.isEmpty(preferredAddress))
            return preferredAddress;

        return preferences.getLastConnectedDevice();
    }

    /**
     * A null address is ignored. The address is cleared from the preferred and last slots when it
     * matches ignoring case, and any tracked connection or attempt to it is disconnected, closed
     * and announced. Finally the device manager is asked to disconnect it as well.
     */
    public void forgetDevice(String address) {
        if (address == null)
            return;

        String preferredAddress = preferences.getPreferredDevice();
        if (address.equalsIgnoreCase(preferredAddress))
            preferences.setPreferredDevice(null);

        String lastConnectedAddress = preferences.getLastConnectedDevice();
        if (address.equalsIgnoreCase(lastConnectedAddress))
            preferences.setLastConnectedDevice(null);

        if (connectedDevice != null && connectedDevice.getAddress().equalsIgnoreCase(address)) {
            connectedDevice.disconnect();
            connectedDevice.close();
            connectedDevice = null;
            observers.notifyConnectedDeviceChanged(null);
        }

        if (connectingDevice != null && connectingDevice.getAddress().equalsIgnoreCase(address)) {
            connectingDevice.disconnect();
            connectingDevice.close();
            connectingDevice = null;
            observers.notifyConnectingDeviceChanged(null);
        }

        getDeviceManager().disconnectDevice(address);
    }

    public void removeObserver(ConnectionObserver observer) {
        observers.unregisterObserver(observer);
    }

    /**
     * Sends each notification to every registered ConnectionObserver through ObserverRegistry's
     * dispatchToObservers.
     */
    private class ObserverList extends ObserverRegistry<ConnectionObserver> {
        void notifyError(Throwable error) {
            dispatchToObservers(observer -> {
                observer.onError(error);
            });
        }

        void notifyConnectingDeviceChanged(PeripheralDevice device) {
            dispatchToObservers(observer -> {
                observer.onConnectingDeviceChanged(device);
            });
        }

        void notifyConnectedDeviceChanged(PeripheralDevice device) {
            dispatchToObservers(observer -> {
                observer.onConnectedDeviceChanged(device);
            });
        }
    }

    /**
     * Device arguments can be null, meaning no device currently fills that role.
     */
    public interface ConnectionObserver {
        /// @todo better error type?
        void onError(Throwable e);

        void onConnectingDeviceChanged(PeripheralDevice device);

        void onConnectedDeviceChanged(PeripheralDevice device);
    }

    /**
     * Turns each ConnectionObserver call into the matching handle method, routed through
     * HandlerNotifier's dispatch with the handler given to the constructor, so subclasses
     * implement only the three handle methods.
     */
    public static abstract class ConnectionObserverAdapter extends HandlerNotifier<ConnectionObserverAdapter> implements ConnectionObserver {
        protected ConnectionObserverAdapter(Handler handler) {
            super(handler);
        }

        @Override
        public void onError(Throwable e) {
            dispatch(observer -> observer.handleError(e));
        }

        protected abstract void handleError(Throwable e);

        @Override
        public void onConnectingDeviceChanged(PeripheralDevice device) {
            dispatch(observer -> observer.handleConnectingDeviceChanged(device));
        }

        protected abstract void handleConnectingDeviceChanged(PeripheralDevice device);

        @Override
        public void onConnectedDeviceChanged(PeripheralDevice device) {
            dispatch(observer -> observer.handleConnectedDeviceChanged(device));
        }

        protected abstract void handleConnectedDeviceChanged(PeripheralDevice device);
    }

}
