/*
 * Wraps one Bluetooth LE smartwatch peripheral around a stored Device record and keeps the record,
 * the watch and any registered listeners in step. The constructor registers a connection listener
 * and a service-discovery listener. As services are found, they capture the GATT service objects.
 * Whenever the connection leaves the connected state, they clear those objects along with the
 * cached readings. Watch events arrive at the private deviceListener, which updates cached fields
 * or the Device record and then fans them out through ObserverDispatcher to listeners added with
 * addListener. Setters change the Device record, save it and notify observers, and some also push
 * the change to the watch, while pairing success triggers the step-goal, clock, status and
 * notification-filter sync.
 */
package tw.com.telnotor.smartwatch.devices.bluetooth.le;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.databinding.ObservableList;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceController;

import tw.com.telnotor.smartwatch.observer.HandlerNotifier;
import tw.com.telnotor.smartwatch.device.Device;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.BaseGattService;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.SBServiceBase;
import tw.alrodor.palatis.bluetooth.PeripheralDevice;
import tw.alrodor.palatis.bluetooth.services.BatteryService;
import tw.alrodor.palatis.bluetooth.services.DeviceInformationService;
import tw.alrodor.palatis.bluetooth.util.ListenerObservable;

/**
 * Each instance is bound to the Device record passed to the constructor, and the identity handed
 * to PeripheralDevice comes from that record's getSerialString(); service fields are replaced only
 * under the instance lock, which the synchronized getters and pushes also take.
 */
public class SmartWatchDevice extends PeripheralDevice {

	//=========================================================================
	// helper methods.
	//=========================================================================

	/**
	 * packs an hour (modulo 12) and a minute (modulo 100) into a single code.
	 *
	 * @param hour   the hour
	 * @param minute the minute
	 * @return hour * 100 + minute, after the modulo operations.
	 */
	public static int toHourMinuteCode(int hour, int minute) {
		// For 14 and 5 this gives 2 * 100 + 5 = 205, hour 12 wraps to 0 so 12 and 30 give 30, and
		// minutes of 100 or more wrap, so 7 and 130 give 730; negative inputs keep their sign
		// under Java's %.
		return (hour % 12) * 100 + minute % 100;
	}

	//=========================================================================
	// Device State Management
	//=========================================================================
	public interface DeviceListener extends SBServiceBase.ServiceListener, SBServiceBase.DataListener, SBServiceBase.PairingListener, BatteryService.Listener, DeviceInformationService.Listener {
		/**
		 * Beyond the service, pairing, battery and device-information callbacks it inherits, the
		 * interface adds change events for stored settings, and the setters of SmartWatchDevice
		 * fire each of these through ObserverDispatcher.
		 */
		void onWeightChanged(float weight);
		void onGenderChanged(int gender);
		void onTimeZoneChanged(String timezone);
		void onAddedDateChanged(Date date);
		void onUuidChanged(UUID uuid);
		void onAutoSleepChanged(boolean enabled);
		void onHeightChanged(float height);
		void onTimeModeChanged(int mode);
		void onHomeTimeZoneChanged(String timezone);
		void onBirthdayChanged(Date birthday);
		void onSyncEnabledChanged(boolean sync);
		void onNameChanged(String name);
		void onNotificationsEnabledChanged(boolean on);
		void onDisplayNameChanged(String name);

	}
	/**
	 * Set true only by onPairingSuccess and cleared by pairing failure or by any connection state
	 * other than connected; syncDeviceClock does nothing while it is false.
	 */
	private boolean paired = false;

	/**
	 * Each notify method hands forEachObserver a lambda that calls the matching DeviceListener
	 * method with the same arguments, so a new event needs both an interface method and a notify
	 * method here.
	 */
	private static class ObserverDispatcher extends ListenerObservable<DeviceListener> {

		void notifyPairingBegin() {
			forEachObserver(SBServiceBase.PairingListener::onPairingBegin);
		}

		void notifySosPressed(final byte event, final byte presses) {
			forEachObserver(listener -> listener.onSosPressed(event, presses));
		}

		void notifyWeightChanged(final float weight) {
			forEachObserver(listener -> listener.onWeightChanged(weight));
		}

		void notifyGenderChanged(final int gender) {
			forEachObserver(listener -> listener.onGenderChanged(gender));
		}

		void notifyStepsRecorded(int year, int month, int day, int hour, int walking,
								 int running) {
			forEachObserver(listener -> listener.onStepsRecorded(year, month, day, hour, walking, running));
		}

		void notifyTimeZoneChanged(final String timezone) {
			forEachObserver(listener -> listener.onTimeZoneChanged(timezone));
		}

		void notifyClockChanged(final Calendar calendar) {
			forEachObserver(listener -> listener.onClockChanged(calendar));
		}

		void notifyAddedDateChanged(final Date date) {
			forEachObserver(listener -> listener.onAddedDateChanged(date));
		}

		void notifyUuidChanged(final UUID uuid) {
			forEachObserver(listener -> listener.onUuidChanged(uuid));
		}

		void notifyAutoSleepChanged(final boolean enabled) {
			forEachObserver(listener -> listener.onAutoSleepChanged(enabled));
		}

		void notifyPayloadUpdated(final byte[] payload) {
			forEachObserver(listener -> listener.onPayloadUpdated(payload));
		}

		void notifyDataBegin() {
			forEachObserver(SBServiceBase.DataListener::onDataBegin);
		}

		void notifyHeightChanged(final float height) {
			forEachObserver(listener -> listener.onHeightChanged(height));
		}

		void notifyPairingSuccess(final int modes) {
			forEachObserver(listener -> listener.onPairingSuccess(modes));
		}

		void notifyHomeTimeZoneChanged(final String timezone) {
			forEachObserver(listener -> listener.onHomeTimeZoneChanged(timezone));
		}

		void notifyBirthdayChanged(final Date birthday) {
			forEachObserver(listener -> listener.onBirthdayChanged(birthday));
		}

		void notifySyncEnabledChanged(final boolean sync) {
			forEachObserver(listener -> listener.onSyncEnabledChanged(sync));
		}

		void notifyDataEnd() {
			forEachObserver(SBServiceBase.DataListener::onDataEnd);
		}

		void notifyPairingFailed(final int error) {
			forEachObserver(listener -> listener.onPairingFailed(error));
		}

		void notifyFirmwareVersionRead(final String version) {
			forEachObserver(listener -> listener.onFirmwareVersionRead(version));
		}

		void notifyNotificationsEnabledChanged(final boolean on) {
			forEachObserver(listener -> listener
					.onNotificationsEnabledChanged(on));
		}

		void notifyStepGoalChanged(final int steps) {
			forEachObserver(listener -> listener.onStepGoalChanged(steps));
		}

		void notifySerialNumberRead(final String sno) {
			forEachObserver(listener -> listener.onSerialNumberRead(sno));
		}

		void notifyFindPhone(final int level) {
			forEachObserver(listener -> listener.onFindPhone(level));
		}

		void notifyHardwareVersionRead(final String version) {
			forEachObserver(listener -> listener.onHardwareVersionRead(version));
		}

		void notifyBatteryLevelChanged(final int level) {
			forEachObserver(listener -> listener.onBatteryLevelChanged(level));
		}

		void notifyManufacturerNameRead(final String name) {
			forEachObserver(listener -> listener.onManufacturerNameRead(name));
		}

		void notifyTimeModeChanged(final int mode) {
			forEachObserver(listener -> listener.onTimeModeChanged(mode));
		}

		void notifySoftwareVersionRead(final String version) {
			forEachObserver(listener -> listener.onSoftwareVersionRead(version));
		}

		void notifyModelNameRead(final String model) {
			forEachObserver(listener -> listener.onModelNameRead(model));
		}

		void notifyNameChanged(final String name) {
			forEachObserver(listener -> listener.onNameChanged(name));
		}

		void notifyDisplayNameChanged(final String name) {
			forEachObserver(listener -> listener
					.onDisplayNameChanged(name));
		}
	}
	/**
	 * Holds the listeners added with addListener and removed with removeListener; deviceListener
	 * forwards watch events here after updating state.
	 */
	private final ObserverDispatcher observers = new ObserverDispatcher();

	/**
	 * The one listener given to every discovered service. Callbacks for stored settings and
	 * onPayloadReceived have empty bodies, since setters announce those changes themselves; the
	 * others update cached fields or the Device record and then notify observers.
	 */
	private final DeviceListener deviceListener = new DeviceListener() {

		@Override
		public void onDataBegin() {
			observers.notifyDataBegin();
		}

		@Override
		public void onSosPressed(byte event, byte presses) {
			observers.notifySosPressed(event, presses);
		}

		@Override
		public void onWeightChanged(final float weight) {}

		@Override
		public void onGenderChanged(final int gender) {}

		@Override
		public void onStepsRecorded(int year, int month, int day, int hour, int walking, int running) {
			Log.d("ExampleWatch", "onStepsDataReceived(): " + year + "/" + month + "/" + day + " " + hour + " - w = " + walking + ", r = " + running);
			// Records whose year is above 60000 are dropped before any lookup, save or
			// notification.
			if (year > 60000)
				return;

			// Records are keyed by year, month, day and hour. A new key appends an entry and
			// re-sorts the whole list. An existing key is updated in place without re-sorting.
			Device.Alarm found = findStepRecord(year, month, day, hour);
			if (found == null) {
				found = new Device.Alarm();
				found.year = year;
				found.month = month;
				found.day = day;
				found.hour = hour;
				data.alarms.add(found);
				// newest record first
				Collections.sort(data.alarms, (Device.Alarm ia, Device.Alarm ib) -> {
					if (ia.year < ib.year)
						return 1;
					if (ia.year > ib.year)
						return -1;

					if (ia.month < ib.month)
						return 1;
					if (ia.month > ib.month)
						return -1;

					if (ia.day < ib.day)
						return 1;
					if (ia.day > ib.day)
						return -1;

					if (ia.hour < ib.hour)
						return 1;
					if (ia.hour > ib.hour)
						return -1;

					return 0;
				});
			}

			// A value of -1 leaves the stored count unchanged, so the two counts can arrive
			// separately: walking 500 with running -1 sets minute to 500 and keeps the earlier
			// second. Walking is stored in minute and running in second.
			if (walking != -1)
				found.minute = walking;
			if (running != -1)
				found.second = running;

			// Observers get the merged values from the stored record, not the raw arguments, so a
			// -1 never reaches them for a count already known.
			data.save();
			observers.notifyStepsRecorded(year, month, day, hour, found.minute, found.second);
		}

		@Override
		public void onTimeZoneChanged(String timezone) {}

		@Override
		public void onClockChanged(Calendar calendar) {
			// deviceTime is what getDeviceTime returns; the disconnect reset sets it to null
			// through this same method.
			deviceTime = calendar;
			observers.notifyClockChanged(calendar);
		}

		@Override
		public void onAddedDateChanged(Date date) {}

		@Override
		public void onUuidChanged(UUID uuid) {}

		@Override
		public void onAutoSleepChanged(boolean enabled) {}

		@Override
		public void onPayloadReceived(byte[] bytes) {}

		@Override
		public void onDataEnd() {
			observers.notifyDataEnd();
		}

		@Override
		public void onHeightChanged(float height) {}

		@Override
		public void onTimeModeChanged(int mode) {}

		@Override
		public void onHomeTimeZoneChanged(String timezone) {}

		@Override
		public void onBirthdayChanged(Date birthday) {}

		@Override
		public void onSyncEnabledChanged(boolean sync) {}

		@Override
		public void onPayloadUpdated(byte[] packet) {
			// The payload timestamp is taken from the wall clock on arrival and zeroed again by
			// the disconnect reset.
			payloadTimestamp = Calendar.getInstance().getTimeInMillis();
			payload = packet;
			observers.notifyPayloadUpdated(payload);
		}

		@Override
		public void onPairingBegin() {
			Log.d("ExampleWatch", "onPairingBegin(): " + getName());
			observers.notifyPairingBegin();
		}

		@Override
		public void onBatteryLevelChanged(int level) {
			// batteryLevelTimestamp drives the 2000 ms throttle in getBatteryLevel, so a fresh
			// reading holds off further reads for that long.
			batteryLevelTimestamp = Calendar.getInstance().getTimeInMillis();
			batteryLevel = level;
			observers.notifyBatteryLevelChanged(batteryLevel);
		}

		@Override
		public void onNameChanged(String name) {}

		@Override
		public void onNotificationsEnabledChanged(boolean enabled) {}

		@Override
		public void onPairingSuccess(int modes) {
			Log.d("ExampleWatch", "onPairingSuccess(): " + getName() + ", paired = " + paired);
			// paired must be true before syncDeviceClock runs below, because syncDeviceClock
			// returns early otherwise.
			paired = true;
			// The pairing modes are kept in featureMask, which getPairingSecret returns and
			// isDataValid compares with 65535.
			data.featureMask = modes;
			data.save();
			observers.notifyPairingSuccess(modes);
			// With data.pairing set, the stored step goal is pushed to the watch. Otherwise
			// the watch is asked for its own goal, which comes back through onStepGoalChanged.
			if (data.pairing)
				setStepGoal(data.timeoutMillis);
			else
				requestStepGoal();
			// requestStatus goes through sendCommand and is dropped if another command was sent
			// less than 2000 ms earlier. The filter is then pushed or cleared according to the
			// stored sync flag.
			syncDeviceClock();
			requestStatus();
			syncNotificationFilter(data.connected);
		}

		@Override
		public void onDisplayNameChanged(String name) {}

		@Override
		public void onPairingFailed(int status) {
			Log.d("ExampleWatch", "onPairingFailed(): " + getName() + ", status = " + status);
			// Failure only clears paired; the service references kept from discovery stay in place
			// until the connection drops.
			paired = false;
			observers.notifyPairingFailed(status);
		}

		@Override
		public void onFirmwareVersionRead(String version) {
			// A null version keeps the stored data.model, and observers receive the stored value
			// either way. The disconnect reset passes data.model back in, so it re-announces the
			// stored version without changing it.
			if (version != null) {
				data.model = version;
				data.save();
			}
			versionTimestamp = Calendar.getInstance().getTimeInMillis();
			observers.notifyFirmwareVersionRead(data.model);
		}

		@Override
		public void onStepGoalChanged(int steps) {
			// The watch's goal overwrites data.timeoutMillis and is saved without setting
			// data.pairing, so the next pairing still asks the watch; the answer to
			// requestStepGoal arrives here.
			data.timeoutMillis = steps;
			data.save();
			observers.notifyStepGoalChanged(data.timeoutMillis);
		}

		@Override
		public void onSerialNumberRead(String code) {
			// Serial number, hardware version and model name live in fields rather than in the
			// Device record, so they go back to null on disconnect and are read again on the next
			// connection.
			serialTimestamp = Calendar.getInstance().getTimeInMillis();
			serialNumber = code;
			observers.notifySerialNumberRead(serialNumber);
		}

		@Override
		public void onFindPhone(int level) {
			observers.notifyFindPhone(level);
		}

		@Override
		public void onHardwareVersionRead(String version) {
			hardwareTimestamp = Calendar.getInstance().getTimeInMillis();
			hardwareVersion = version;
			observers.notifyHardwareVersionRead(hardwareVersion);
		}

		@Override
		public void onManufacturerNameRead(String name) {
			// Manufacturer name and software version are only forwarded to observers, with no
			// cache and no timestamp.
			observers.notifyManufacturerNameRead(name);
		}

		@Override
		public void onSoftwareVersionRead(String version) {
			observers.notifySoftwareVersionRead(version);
		}

		@Override
		public void onModelNameRead(String model) {
			modelTimestamp = Calendar.getInstance().getTimeInMillis();
			modelName = model;
			observers.notifyModelNameRead(modelName);
		}
	};

	//=========================================================================
	// Bonded Device Model
	//=========================================================================

	private SBServiceBase service = null;
	/**
	 * Each service reference is set when the matching service is discovered and set back to null
	 * when the connection leaves the connected state.
	 */
	private DeviceInformationService deviceInfoService = null;
	private BatteryService batteryService = null;
	private BaseGattService dfuService = null;

	//=========================================================================
	// Bonded Service Helpers
	//=========================================================================

	// pushes the record codes to the watch while syncing is enabled, clears them otherwise.
	private synchronized void syncNotificationFilter(boolean enabled) {
		if (service == null)
			return;

		if (enabled) {
			final int[] codes = new int[data.records.size()];
			for (int r = 0, cnt = codes.length; r < cnt; r++)
				codes[r] = data.records.get(r).minValue;
			service.setNotificationFilter(codes);
		} else
			service.clearNotificationFilter();
	}

	/**
	 * Requires the stored sync flag, a discovered service and a record; if any is missing the
	 * forward is dropped silently. The code sent is the record's minValue.
	 */
	private synchronized void forwardNotificationPosted(Device.Record record) {
		if (!isSyncEnabled() || service == null || record == null)
			return;

		Log.d("ExampleWatch", "messageReceived(): " + SBServiceBase.codeToString(record.minValue));
		// The forward for an added record and the one for a removed record differ only in the
		// second argument: 0 here and 2 in forwardNotificationRemoved.
		service.sendNotification(record.minValue, 0, 0, 0);
	}

	/**
	 * Dropped silently under the same conditions as forwardNotificationPosted.
	 */
	private synchronized void forwardNotificationRemoved(Device.Record record) {
		if (!isSyncEnabled() || service == null || record == null)
			return;

		Log.d("ExampleWatch", "messageRemoved(): " + SBServiceBase.codeToString(record.minValue));
		service.sendNotification(record.minValue, 2, 0, 0);
	}

	//=========================================================================
	// connection/service event handlers
	//=========================================================================

	private final PeripheralDevice.StateListener connectionListener = new PeripheralDevice.StateListenerAdapter(null) {

		// Availability changes are ignored; only connection state changes reset state.
		@Override
		public void onAvailabilityChanged(PeripheralDevice peripheralDevice,
										boolean connecting) {

		}

		@Override
		public void onStateChanged(final PeripheralDevice peripheralDevice, final int newState) {
			Log.d("ExampleWatch", "onConnectionStateChanged(): " + getAddress() + " - " + stateToString(newState) + " (" + newState + ")");

			// Every state other than STATE_CONNECTED, including connecting and disconnecting,
			// counts as a lost connection and runs the reset.
			switch (newState) {
				case BluetoothGatt.STATE_CONNECTED:
					break;
				default:
					// Holding the instance lock means a synchronized getter or push sees either
					// the old service references or none, never a mix.
					synchronized (SmartWatchDevice.this) {
						//--------------------------------------------------------
						// devices must be re-paired when we get disconnected.
						//--------------------------------------------------------
						paired = false;
						service = null;
						deviceInfoService = null;
						batteryService = null;
						dfuService = null;
						// Sending the reset values through deviceListener tells observers that the
						// battery level is back to -2 and that the cached readings are now null.
						deviceListener.onBatteryLevelChanged(batteryLevel = -2);
						// The listener calls above stamp batteryLevelTimestamp and payloadTimestamp with
						// the current time. The timestamps are zeroed after them so that, on the
						// next connection, the first getter call reads the value again instead of
						// waiting out the 2000 ms window.
						batteryLevelTimestamp = 0;
						deviceListener.onClockChanged(deviceTime = null);
						deviceListener.onPayloadUpdated(payload = null);
						deviceListener.onFirmwareVersionRead(data.model);
						deviceListener.onSerialNumberRead(serialNumber = null);
						deviceListener.onHardwareVersionRead(hardwareVersion = null);
						deviceListener.onModelNameRead(modelName = null);
						payloadTimestamp = 0;
						versionTimestamp = 0;
						serialTimestamp = 0;
						hardwareTimestamp = 0;
						modelTimestamp = 0;
					}
					break;
			}
		}
	};

	/**
	 * Branches are tried in order, so a service object matching more than one type takes only the
	 * first matching branch; services of any other type are ignored.
	 */
	private final PeripheralDevice.ServiceListener serviceDiscoveryListener = (peripheralDevice, service) -> {
		if (service instanceof SBServiceBase) {
			Log.d("ExampleWatch", "onServiceDiscovered(): " + getName() + ", found SBServiceBase");
			synchronized (SmartWatchDevice.this) {
				// Replaces any main service kept from an earlier discovery; pairing callbacks from
				// it reach deviceListener.
				SmartWatchDevice.this.service = (SBServiceBase) service;
				// deviceListener is registered both as a pairing listener and as the data listener.
				SmartWatchDevice.this.service.addPairingListener(deviceListener);
				SmartWatchDevice.this.service.setListener((SBServiceBase.DataListener) deviceListener);
			}
		} else if (service instanceof DeviceInformationService) {
			synchronized (SmartWatchDevice.this) {
				Log.d("ExampleWatch", "onServiceDiscovered(): " + getName() + ", found DeviceInformationService");
				deviceInfoService = (DeviceInformationService) service;
				deviceInfoService.setListener(deviceListener);

				// All five reads are issued together. Their answers come back through
				// deviceListener, which caches firmware, serial, hardware and model along with
				// their timestamps.
				deviceInfoService.readManufacturerName();
				deviceInfoService.readHardwareVersion();
				deviceInfoService.readSerialNumber();
				deviceInfoService.readFirmwareVersion();
				deviceInfoService.readModelName();
			}
		} else if (service instanceof BatteryService) {
			synchronized (SmartWatchDevice.this) {
				Log.d("ExampleWatch", "onServiceDiscovered(): " + getName() + ", found BatteryService");
				batteryService = (BatteryService) service;
				batteryService.setListener(deviceListener);
				// The first battery reading is requested as soon as the service appears, rather
				// than waiting for a getBatteryLevel call.
				batteryService.readBatteryLevel();
			}
		} else if (service instanceof BaseGattService) {
			synchronized (SmartWatchDevice.this) {
				// Kept only so that startDfu has a service to hand the update to.
				dfuService = (BaseGattService) service;
			}
		}
	};

	//=========================================================================
	// Device State
	//=========================================================================

	private boolean busy = false;
	/**
	 * -2 both at construction and after every disconnect; getBatteryLevel returns it until the
	 * battery service reports a value.
	 */
	private int batteryLevel = -2;
	/**
	 * Timestamps are wall-clock milliseconds; a value of zero makes the next throttled getter
	 * issue a read at once.
	 */
	private long batteryLevelTimestamp = 0;
	private byte[] payload = null;
	private long payloadTimestamp = 0;
	private long versionTimestamp = 0;
	private String serialNumber = null;
	private long serialTimestamp = 0;
	private String hardwareVersion = null;
	private long hardwareTimestamp = 0;
	private String modelName = null;
	private long modelTimestamp = 0;
	private Calendar deviceTime = null;
	/**
	 * Time of the last command actually sent; sendCommand refuses another within 2000 ms of it.
	 */
	private long lastSendTime = 0;

	//=========================================================================
	// Database Device Model
	//=========================================================================
	private Device data;

	/**
	 * Used only by reloadData, to run the delete and reload on the main looper.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The two addListener calls resolve to the PeripheralDevice overloads for state and service
	 * listeners, not to addListener(DeviceListener) of this class.
	 */
	public SmartWatchDevice(final Device device) {
		super(device.getSerialString());

		this.data = device;

		//--------------------------------------------------------------
		// Bluetooth connectivity event handlers
		//--------------------------------------------------------------
		addListener(connectionListener);
		addListener(serviceDiscoveryListener);
	}


    /**
     * Linear search that returns the first record matching all four fields, or null.
     */
    private Device.Alarm findStepRecord(int year, int month, int day, int hour) {
        for (Device.Alarm cur : data.alarms)
            if (cur.year == year &&
                    cur.month == month &&
                    cur.day == day &&
                    cur.hour == hour)
                return cur;

        return null;
    }

    public boolean isBusy() {
		return busy;
	}

	/**
	 * The display name is kept in data.hardwareVersion. An empty or null value falls back to
	 * getName, which is what setDisplayName(null) leads to, since it stores an empty string.
	 */
	public String getDisplayName() {
		if (TextUtils.isEmpty(data.hardwareVersion))
			return getName();
		else
			return data.hardwareVersion;
	}

	public Date getAddedDate() {
		return data.updatedAt;
	}

	/**
	 * Returns the cached level at once and, if the last reading is older than 2000 ms, also asks
	 * the watch, whose answer arrives later through onBatteryLevelChanged. With a timestamp of
	 * 10000, a call at 11500 only returns the cache, while one at 12500 also triggers a read.
	 */
	public synchronized int getBatteryLevel() {
		if (batteryService != null && batteryLevelTimestamp + 2000 < Calendar.getInstance().getTimeInMillis())
			batteryService.readBatteryLevel();
		return batteryLevel;
	}

	/**
	 * Uses the same throttle as getBatteryLevel, but the value comes from data.model, so a stored
	 * version is still returned while disconnected.
	 */
	public synchronized String getFirmwareVersion() {
		if (deviceInfoService != null && versionTimestamp + 2000 < Calendar.getInstance().getTimeInMillis())
			deviceInfoService.readFirmwareVersion();

		return data.model;
	}

	/**
	 * Unlike getFirmwareVersion, this returns null after a disconnect until the watch answers
	 * again; the same holds for getHardwareVersion.
	 */
	public synchronized String getSerialNumber() {
		if (deviceInfoService != null && serialTimestamp + 2000 < Calendar.getInstance().getTimeInMillis())
			deviceInfoService.readSerialNumber();

		return serialNumber;
	}

	public synchronized String getHardwareVersion() {
		if (deviceInfoService != null && hardwareTimestamp + 2000 < Calendar.getInstance().getTimeInMillis())
			deviceInfoService.readHardwareVersion();

		return hardwareVersion;
	}

	/**
	 * Every call asks the watch for its time, with no throttle, and returns the previous answer;
	 * the fresh one lands in deviceTime through onClockChanged.
	 */
	public synchronized Calendar getDeviceTime() {
		if (service != null)
			service.requestDeviceTime();

		return deviceTime;
	}

	/**
	 * Returns the goal stored now; the watch's answer replaces it later through onStepGoalChanged.
	 */
	public synchronized int requestStepGoal() {
		if (service != null)
			service.requestStepGoal();

		return data.timeoutMillis;
	}

	/**
	 * Command code 0 goes through the throttled sendCommand, so it can be dropped.
	 */
	public void requestStatus() {
		sendCommand((byte) 0);
	}

	/**
	 * Null until setServiceUuid stores one, and isConnectable stays false while it is null.
	 */
	public UUID getServiceUuid() {
		return data.uuid;
	}

	/**
	 * Disconnects before handing over to the DFU service, and returns null when no such service
	 * was discovered on the current connection.
	 */
	public DfuServiceController startDfu(Context context, Class<? extends DfuBaseService> dfuServiceClass, Uri uri) {
		if (dfuService != null) {
			// keep our own reference, disconnecting may clear the field.
			final BaseGattService dfu = dfuService;
			disconnect();
			return dfu.startDfu(context, dfuServiceClass, uri);
		}

		return null; // something's wrong, device is disconnected.
	}

	/**
	 * A command is sent only when a service exists and more than 2000 ms have passed since the
	 * last one sent; dropped commands are not queued. With lastSendTime 5000, a call at 7000 is
	 * dropped because 5000 + 2000 >= 7000, while one at 7001 is sent.
	 */
	synchronized public void sendCommand(byte code) {
		if (service == null || lastSendTime + 2000 >= Calendar.getInstance().getTimeInMillis())
			return;
		lastSendTime = Calendar.getInstance().getTimeInMillis();
		service.sendCommand(code);
	}

	/**
	 * Gender is kept in data.rssi; as in most setters here, saving and notifying happen only when
	 * the value changes.
	 */
	public void setGender(final int gender) {
		if (data.rssi != gender) {
			data.rssi = gender;
			data.save();
			observers.notifyGenderChanged(gender);
		}
	}

	/**
	 * Contacts are matched by comparing each message timestamp with contactId. The first match is
	 * overwritten, and otherwise a new message is appended. Name goes to title, phone number to
	 * body and text to sender, and the record is saved in both cases.
	 */
	public void saveEmergencyContact(final long contactId, final String name,
						  final String phoneNumber, final String text) {
		boolean found = false;
		for (Device.Message cur : data.messages)
			if (cur.timestamp == contactId) {
				found = true;
				cur.title = name;
				cur.body = phoneNumber;
				cur.sender = text;
				break;
			}

		if (!found) {
			final Device.Message message = new Device.Message();
			message.title = name;
			message.body = phoneNumber;
			message.sender = text;
			message.timestamp = contactId;
			data.messages.add(message);
		}

		data.save();
	}

	@Override
	public void setBluetoothDevice(final BluetoothDevice device) {
		super.setBluetoothDevice(device);
		if (device != null) {
			final String name = device.getName();
			if (!TextUtils.isEmpty(name) && !data.name.equalsIgnoreCase(name)) {
				data.name = name;
				data.save();
				observers.notifyNameChanged(name);
			}
		}
	}

	/**
	 * The email is kept in data.alias, and no observer is told of the change.
	 */
	public void setEmail(final String email) {
		if (!data.alias.equals(email)) {
			data.alias = email;
			data.save();
		}
	}

	/**
	 * Pushes the given time without checking pairing or time mode; syncDeviceClock is the caller
	 * that applies those rules.
	 */
	public synchronized void syncClock(final Calendar calendar) {
		if (service != null)
			service.setDeviceTime(calendar);
	}

	/**
	 * The birthday is kept in data.lastConnected, which must be non-null for the comparison.
	 */
	public void setBirthday(final Date birthday) {
		if (!data.lastConnected.equals(birthday)) {
			data.lastConnected = birthday;
			data.save();
			observers.notifyBirthdayChanged(birthday);
		}
	}

	public void setServiceUuid(final UUID uuid) {
		// The null check lets the first UUID be stored; passing null afterwards stores null and
		// makes isConnectable false.
		if (data.uuid == null || !data.uuid.equals(uuid)) {
			data.uuid = uuid;
			data.save();
			observers.notifyUuidChanged(data.uuid);
		}
	}

	/**
	 * Saves only when the contact was actually in the list.
	 */
	public void removeEmergencyContact(final Device.Message contact) {
		if (contact != null &&
				data.messages.remove(contact))
			data.save();
	}

	/**
	 * Resyncs the watch filter after removal, so the removed code is no longer in it.
	 */
	public void removeRecord(final Device.Record record) {
		if (record != null &&
				data.records.contains(record)) {
			data.records.remove(record);
			data.save();
			syncNotificationFilter(data.connected);
		}
	}

	/**
	 * Registers with ObserverDispatcher; these listeners get the events deviceListener forwards
	 * plus the setters' change events.
	 */
	public void addListener(final DeviceListener listener) {
		observers.registerObserver(listener);
	}

	/**
	 * Auto-sleep is kept in data.vibrate.
	 */
	public void setAutoSleep(final boolean enabled) {
		if (data.vibrate != enabled) {
			data.vibrate = enabled;
			data.save();
			observers.notifyAutoSleepChanged(enabled);
		}
	}

	/**
	 * The server id is kept in data.firmwareVersion.
	 */
	public String getServerId() {
		return data.firmwareVersion;
	}

	public void setAddedDate(final Date date) {
		// The Date object already held in data.updatedAt is changed in place with setTime, so a
		// caller holding it from getAddedDate sees the new time too; date must not be null.
		if (!data.updatedAt.equals(date)) {
			data.updatedAt.setTime(date.getTime());
			data.save();
			observers.notifyAddedDateChanged(data.updatedAt);
		}
	}

	/**
	 * The token is kept in data.email, and no observer is told.
	 */
	public void setApiToken(final String token) {
		if (!data.email.equals(token)) {
			data.email = token;
			data.save();
		}
	}

	public void removeListener(final DeviceListener listener) {
		observers.unregisterObserver(listener);
	}

	public void setSyncEnabled(final boolean synchronizeData) {
		// Turning sync on pushes the current record codes to the watch, and turning it off clears
		// the watch filter. The post and dismiss forwards also check this flag.
		if (data.connected != synchronizeData) {
			data.connected = synchronizeData;
			data.save();
			observers.notifySyncEnabledChanged(synchronizeData);
			syncNotificationFilter(synchronizeData);
		}
	}

	/**
	 * The int weight is kept in data.stepCount and reaches observers widened to float; setHeight
	 * does the same with data.calorieCount.
	 */
	public void setWeight(final int weight) {
		if (data.stepCount != weight) {
			data.stepCount = weight;
			data.save();
			observers.notifyWeightChanged(weight);
		}
	}

	/**
	 * For an existing code only maxValue is updated, and the method returns without a resync
	 * because the filter carries codes only. A new code appends a record, saves and resyncs.
	 */
	public void addNotification(final int code, final int alarm) {
		for (Device.Record record : data.records)
			if (record.minValue == code) {
				if (record.maxValue != alarm) {
					record.maxValue = alarm;
					data.save();
				}
				return;
			}

		final Device.Record step = new Device.Record();
		step.minValue = code;
		step.maxValue = alarm;
		data.records.add(step);
		data.save();

		syncNotificationFilter(data.connected);
	}

	public void setHeight(final int height) {
		if (data.calorieCount != height) {
			data.calorieCount = height;
			data.save();
			observers.notifyHeightChanged(height);
		}
	}

	public void setTimeZone(final String timeZone) {
		// timeZone must not be null, or this throws.
		if (!timeZone.equals(data.timeZone)) {
			data.timeZone = timeZone;
			data.save();
			observers.notifyTimeZoneChanged(timeZone);

			//--------------------------------------------------------------
			// in time mode 2 the watch clock follows this time zone, so
			// push the current time to the watch.
			//--------------------------------------------------------------
			synchronized (this) {
				if (service != null && data.gender == 2)
					service.setDeviceTime(Calendar.getInstance(this.getTimeZone()));
			}
		}
	}

	/**
	 * The notifications flag is kept in data.syncing and is not pushed to the watch.
	 */
	public void setNotificationsEnabled(final boolean enabled) {
		if (data.syncing != enabled) {
			data.syncing = enabled;
			data.save();
			observers.notifyNotificationsEnabledChanged(enabled);
		}
	}

	@Override
	public boolean isConnectable() {
		return data != null && data.uuid != null && super.isConnectable();
	}

	@Override
	public String getName() {
		// data is null until the constructor assigns it, so the null check covers any call made
		// before that.
		String address = super.getName();
		if (address == null) {
			if (data == null)
				return null;
			return data.name;
		}
		return address;
	}

	/**
	 * Calendar months are zero-based, hence the +1 to match stored months. With ignoreHour set, -1
	 * is searched as the hour, so only a record stored with hour -1 matches.
	 */
	public Device.Alarm getCurrentStepRecord(boolean ignoreHour) {
		if (data.alarms.isEmpty())
			return null;

		Calendar now = Calendar.getInstance();
		return findStepRecord(now.get(Calendar.YEAR),
				now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH), ignoreHour ? -1 : now.get(Calendar.HOUR_OF_DAY));
	}

	/**
	 * The privacy version is kept in data.distance.
	 */
	public void setPrivacyVersion(final int version) {
		if (data.distance != version) {
			data.distance = version;
			data.save();
		}
	}

	public void setHomeTimeZone(final String timezone) {
		// timezone must not be null. The home time pushed below uses getHomeTimeZone(), which
		// reads the value just stored.
		if (!timezone.equals(data.homeTimeZone)) {
			data.homeTimeZone = timezone;
			data.save();
			observers.notifyHomeTimeZoneChanged(timezone);

			//--------------------------------------------------------------
			// push the current time in the home time zone to the watch.
			//--------------------------------------------------------------
			synchronized (this) {
				if (service != null) {
					service.setHomeTime(Calendar.getInstance(this.getHomeTimeZone()));
				}
			}
		}
	}

	public int getGender() {
		return data.rssi;
	}

	/**
	 * The registered id is kept in data.battery.
	 */
	public void setRegisteredId(final int id) {
		if (data.battery != id) {
			data.battery = id;
			data.save();
		}
	}

	public void setDisplayName(final String name) {
		// Null becomes an empty string before the comparison, so clearing the name twice notifies
		// only once.
		final String value = name == null ? "" : name;
		if (!value.equals(data.hardwareVersion)) {
			data.hardwareVersion = value;
			data.save();
			observers.notifyDisplayNameChanged(value);
		}
	}

	/**
	 * A plain flag with no lock; within this class only isBusy reads it.
	 */
	public void setBusy(final boolean busy) {
		this.busy = busy;
	}

	public Date getBirthday() {
		return data.lastConnected;
	}

	/**
	 * Unlike the other setters, this always saves and notifies, even for an unchanged mode, and
	 * then reapplies the clock rules for the new mode.
	 */
	public void setTimeMode(int mode) {
		data.gender = mode;
		data.save();

		observers.notifyTimeModeChanged(mode);
		syncDeviceClock();
	}

	public void setServerId(final String serverId) {
		// A null stored id counts as changed, so the first value is always saved.
		if (data.firmwareVersion == null || !data.firmwareVersion.equals(serverId)) {
			data.firmwareVersion = serverId;
			data.save();
		}
	}

	public int getWeight() {
		return data.stepCount;
	}

	/**
	 * Only the first record with the code is forwarded, and a code with no record is dropped;
	 * dismissNotification behaves the same way.
	 */
	public void postNotification(final int code) {
		for (Device.Record record : data.records) {
			if (record.minValue == code) {
				forwardNotificationPosted(record);
				break;
			}
		}
	}

	public int getHeight() {
		return data.calorieCount;
	}

	public void dismissNotification(final int code) {
		for (Device.Record record : data.records) {
			if (record.minValue == code) {
				forwardNotificationRemoved(record);
				break;
			}
		}
	}

	public int getPrivacyVersion() {
		return data.distance;
	}

	/**
	 * data.pairing is set only when the goal changes. Once it is set, each later pairing pushes
	 * the stored goal instead of reading the watch's. The push to the watch happens on every call,
	 * changed or not, whenever a service exists.
	 */
	public void setStepGoal(final int steps) {
		if (data.timeoutMillis != steps) {
			data.pairing = true;
			data.timeoutMillis = steps;
			data.save();
			observers.notifyStepGoalChanged(steps);
		}

		synchronized (this) {
			if (service != null) {
				service.setStepGoal(steps);
			}
		}
	}

	public String getApiToken() {
		return data.email;
	}

	public int getRegisteredId() {
		return data.battery;
	}

	public int getTimeMode() {
		return data.gender;
	}

	public void syncDeviceClock() {
		if (!isPaired())
			return;

		// The mode comes from data.gender. Mode 0 sends phone local time, mode 2 sends the current
		// time in the stored time zone, and mode 1 returns without touching the watch. Any other
		// value skips the push but still requests the watch time.
		switch (data.gender) {
			case 0:
				syncClock(Calendar.getInstance());
				break;
			case 1:
				// the watch clock is left untouched in this mode.
				return;
			case 2:
				syncClock(Calendar.getInstance(data.getTimeZone()));
				break;
			default:
				break;
		}

		// Reading back the watch time after a push makes deviceTime reflect what the watch
		// actually holds.
		getDeviceTime();
	}

	public boolean isAutoSleep() {
		return data.vibrate;
	}

	public boolean isSyncEnabled() {
		return data.connected;
	}

	public boolean isServiceReady() {
		return service.isReady();
	}

	public boolean isNotificationsEnabled() {
		return data.syncing;
	}

	public boolean isPaired() { return paired == true; }

	public int getPairingSecret() {
		return data.featureMask;
	}

	/**
	 * Disconnects first. Then, on the main looper and under the instance lock, it deletes the
	 * stored record and replaces data with the repository's record for this address. Until that
	 * posted task runs, data still refers to the old object.
	 */
	public void reloadData() {
		disconnect();
		mainHandler.post(
				() -> {
					synchronized (SmartWatchDevice.this) {
						data.delete();
						data = data.repository.getDevice(getAddress());
					}
				});
	}

	/**
	 * A record counts as valid when it is loaded and its featureMask is not 65535.
	 */
	public boolean isDataValid() {
		return data != null && data.featureMask != 65535;
	}

	public TimeZone getTimeZone() {
		return data.getTimeZone();
	}

	public TimeZone getHomeTimeZone() {
		return data.getHomeTimeZone();
	}

	/**
	 * Returns the list held by data itself; editing it directly skips the save and filter sync
	 * that addNotification and removeRecord perform.
	 */
	public ObservableList<Device.Record> getNotifications() {
		return data.records;
	}

	public ObservableList<Device.Message> getEmergencyContacts() {
		return data.messages;
	}

	public ObservableList<Device.Alarm> getSteps() {
		return data.alarms;
	}

	/**
	 * Turns every DeviceListener callback into a call of the matching abstract apply method,
	 * passed to dispatch from HandlerNotifier, which is built with the given Handler; subclasses
	 * implement the apply methods instead of the callbacks.
	 */
	public abstract static class HandlerDeviceListener extends HandlerNotifier<HandlerDeviceListener>
			implements DeviceListener {

		public HandlerDeviceListener(final Handler handler) {
			super(handler);
		}

		@Override
		public void onDataBegin() {
			dispatch(HandlerDeviceListener::applyDataBegin);
		}

		@Override
		public void onSosPressed(final byte event, final byte presses) {
			dispatch(listener -> listener.applySosPressed(event, presses));
		}

		@Override
		public void onWeightChanged(final float weight) {
			dispatch(listener -> listener.applyWeightChanged(weight));
		}

		@Override
		public void onGenderChanged(final int gender) {
			dispatch(listener -> listener.applyGenderChanged(gender));
		}

		@Override
		public void onStepsRecorded(int year, int month, int day, int hour, int walking, int running) {
			dispatch(listener -> listener.applyStepsRecorded(year, month, day, hour, walking, running));
		}

		@Override
		public void onTimeZoneChanged(final String timezone) {
			dispatch(listener -> listener
					.applyTimeZoneChanged(timezone));
		}

		@Override
		public void onClockChanged(final Calendar calendar) {
			dispatch(listener -> listener.applyClockChanged(calendar));
		}

		@Override
		public void onAddedDateChanged(final Date date) {
			dispatch(listener -> listener.applyAddedDateChanged(date));
		}

		@Override
		public void onUuidChanged(final UUID uuid) {
			dispatch(listener -> listener.applyUuidChanged(uuid));
		}

		@Override
		public void onAutoSleepChanged(final boolean enabled) {
			dispatch(listener -> listener.applyAutoSleepChanged(enabled));
		}

		@Override
		public void onPayloadReceived(final byte[] bytes) {
			dispatch(listener -> listener.applyPayloadReceived(bytes));
		}

		@Override
		public void onDataEnd() {
			dispatch(HandlerDeviceListener::applyDataEnd);
		}

		@Override
		public void onHeightChanged(final float height) {
			dispatch(listener -> listener.applyHeightChanged(height));
		}

		@Override
		public void onTimeModeChanged(final int mode) {
			dispatch(listener -> listener.applyTimeModeChanged(mode));
		}

		@Override
		public void onHomeTimeZoneChanged(final String timezone) {
			dispatch(listener -> listener.applyHomeTimeZoneChanged(timezone));
		}

		@Override
		public void onBirthdayChanged(final Date birthday) {
			dispatch(listener -> listener.applyBirthdayChanged(birthday));
		}

		@Override
		public void onSyncEnabledChanged(final boolean sync) {
			dispatch(listener -> listener.applySyncEnabledChanged(sync));
		}

		@Override
		public void onPayloadUpdated(final byte[] event) {
			dispatch(listener -> listener.applyPayloadUpdated(event));
		}

		@Override
		public void onPairingBegin() {
			dispatch(HandlerDeviceListener::applyPairingBegin);
		}

		@Override
		public void onBatteryLevelChanged(final int level) {
			dispatch(listener -> listener.applyBatteryLevelChanged(level));
		}

		@Override
		public void onNameChanged(final String name) {
			dispatch(listener -> listener.applyNameChanged(name));
		}

		@Override
		public void onNotificationsEnabledChanged(final boolean on) {
			dispatch(listener -> listener
					.applyNotificationsEnabledChanged(on));
		}

		@Override
		public void onPairingSuccess(final int modes) {
			dispatch(listener -> listener.applyPairingSuccess(modes));
		}

		@Override
		public void onDisplayNameChanged(final String name) {
			dispatch(listener -> listener
					.applyDisplayNameChanged(name));
		}

		@Override
		public void onPairingFailed(final int reason) {
			dispatch(listener -> listener.applyPairingFailed(reason));
		}

		@Override
		public void onFirmwareVersionRead(final String version) {
			dispatch(listener -> listener.applyFirmwareVersionRead(version));
		}

		@Override
		public void onStepGoalChanged(final int steps) {
			dispatch(listener -> listener.applyStepGoalChanged(steps));
		}

		@Override
		public void onSerialNumberRead(final String sno) {
			dispatch(listener -> listener.applySerialNumberRead(sno));
		}

		@Override
		public void onFindPhone(final int level) {
			dispatch(listener -> listener.applyFindPhone(level));
		}

		@Override
		public void onHardwareVersionRead(final String version) {
			dispatch(listener -> listener.applyHardwareVersionRead(version));
		}

		@Override
		public void onManufacturerNameRead(final String name) {
			dispatch(listener -> listener.applyManufacturerNameRead(name));
		}

		@Override
		public void onSoftwareVersionRead(final String version) {
			dispatch(listener -> listener.applySoftwareVersionRead(version));
		}

		@Override
		public void onModelNameRead(final String model) {
			dispatch(listener -> listener.applyModelNameRead(model));
		}

		/**
		 * Each apply method receives exactly the arguments of the callback of the same event.
		 */
		protected abstract void applySosPressed(byte event, byte presses);
		protected abstract void applyStepsRecorded(int year, int month, int day, int hour, int walking, int running);
		protected abstract void applyClockChanged(Calendar calendar);
		protected abstract void applyUuidChanged(UUID uuid);
		protected abstract void applyWeightChanged(float weight);
		protected abstract void applyAddedDateChanged(Date date);
		protected abstract void applyPayloadUpdated(byte[] event);
		protected abstract void applyPairingBegin();
		protected abstract void applyHeightChanged(float height);
		protected abstract void applyBirthdayChanged(Date birthday);
		protected abstract void applyAutoSleepChanged(boolean enabled);
		protected abstract void applyPayloadReceived(byte[] bytes);
		protected abstract void applySyncEnabledChanged(boolean sync);
		protected abstract void applyDataBegin();
		protected abstract void applyNotificationsEnabledChanged(boolean on);
		protected abstract void applyDataEnd();
		protected abstract void applyBatteryLevelChanged(int level);
		protected abstract void applyPairingSuccess(int modes);
		protected abstract void applyPairingFailed(int reason);
		protected abstract void applyStepGoalChanged(int steps);
		protected abstract void applyFirmwareVersionRead(String version);
		protected abstract void applyFindPhone(int level);
		protected abstract void applySerialNumberRead(String sno);
		protected abstract void applyGenderChanged(int gender);
		protected abstract void applyHardwareVersionRead(String version);
		protected abstract void applyTimeModeChanged(int mode);
		protected abstract void applyManufacturerNameRead(String name);
		protected abstract void applySoftwareVersionRead(String version);
		protected abstract void applyModelNameRead(String model);
		protected abstract void applyTimeZoneChanged(String timezone);
		protected abstract void applyHomeTimeZoneChanged(String timezone);
		protected abstract void applyNameChanged(String name);
		protected abstract void applyDisplayNameChanged(String name);
	}

	/**
	 * Every apply method is empty, so a subclass can override only the events it needs.
	 */
	public static class NullDeviceListener extends HandlerDeviceListener {

		public NullDeviceListener(final Handler handler) {
			super(handler);
		}

		@Override
		protected void applySosPressed(byte event, byte presses) {

		}

		@Override
		protected void applyStepsRecorded(int year, int month, int day, int hour, int walking, int running) {

		}

		@Override
		protected void applyClockChanged(Calendar calendar) {

		}

		@Override
		protected void applyUuidChanged(UUID uuid) {

		}

		@Override
		protected void applyWeightChanged(float weight) {

		}

		@Override
		protected void applyAddedDateChanged(Date date) {

		}

		@Override
		protected void applyPayloadUpdated(byte[] event) {

		}

		@Override
		protected void applyPairingBegin() {

		}

		@Override
		protected void applyHeightChanged(float height) {

		}

		@Override
		protected void applyBirthdayChanged(Date birthday) {

		}

		@Override
		protected void applyAutoSleepChanged(boolean enabled) {

		}

		@Override
		protected void applyPayloadReceived(byte[] bytes) {

		}

		@Override
		protected void applySyncEnabledChanged(boolean sync) {

		}

		@Override
		protected void applyDataBegin() {

		}

		@Override
		protected void applyNotificationsEnabledChanged(boolean on) {

		}

		@Override
		protected void applyDataEnd() {

		}

		@Override
		protected void applyBatteryLevelChanged(int level) {

		}

		@Override
		protected void applyPairingSuccess(int modes) {

		}

		@Override
		protected void applyPairingFailed(int reason) {

		}

		@Override
		protected void applyStepGoalChanged(int steps) {

		}

		@Override
		protected void applyFirmwareVersionRead(String version) {

		}

		@Override
		protected void applyFindPhone(int level) {

		}

		@Override
		protected void applySerialNumberRead(String sno) {

		}

		@Override
		protected void applyGenderChanged(int gender) {

		}

		@Override
		protected void applyHardwareVersionRead(String version) {

		}

		@Override
		protected void applyTimeModeChanged(int mode) {

		}

		@Override
		protected void applyManufacturerNameRead(String name) {

		}

		@Override
		protected void applySoftwareVersionRead(String version) {

		}

		@Override
		protected void applyModelNameRead(String model) {

		}

		@Override
		protected void applyTimeZoneChanged(String timezone) {

		}

		@Override
		protected void applyHomeTimeZoneChanged(String timezone) {

		}

		@Override
		protected void applyNameChanged(String name) {

		}

		@Override
		protected void applyDisplayNameChanged(String name) {

		}
	}
}
