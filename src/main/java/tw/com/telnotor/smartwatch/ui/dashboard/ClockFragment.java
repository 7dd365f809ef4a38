/*
 * Shows a watch's time on a two-hand ClockView and keeps that view in step with the
 * SmartWatchDevice from getDevice(). deviceListener reacts to device events by swapping the dial
 * and hand drawables for the watch model and by moving the hands to the watch time.
 * timezoneListener replays the device's current values into deviceListener on each
 * connection-state change. Once a mode button or zone pick runs clockUpdater, it reposts itself
 * every 5 seconds. In the drag mode, touch callbacks keep the hands consistent, and one second
 * after a drag ends, setTimeToHands writes the dragged time to the watch. Both listeners are
 * registered in onResume and removed in onPause.
 */
package tw.com.telnotor.smartwatch.ui.dashboard;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import tw.com.telnotor.smartwatch.binding.WatchTimeFragmentBinding;
import tw.com.telnotor.smartwatch.devices.WatchModel;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.ui.BaseDeviceFragment;
import tw.com.telnotor.smartwatch.ui.timezone.TimezoneActivity;
import tw.com.telnotor.smartwatch.view.PopupMenuHelper;
import tw.alrodor.palatis.bluetooth.PeripheralDevice;
import tw.alrodor.palatis.clockview.ClockView;

/**
 * Clock page for one watch. Hand 0 is the hour hand, whose value runs from 0 up to but not
 * including 12, with minutes as a fraction. Hand 1 is the minute hand, from 0 up to but not
 * including 60. getDevice().getTimeMode() picks the mode: 0 shows phone time, 1 lets the user drag
 * the hands and writes the result to the watch, and 2 shows time in the device's time zone.
 */
public class ClockFragment extends BaseDeviceFragment {
    /**
     * Starts true and is changed only by applyFirmwareVersionRead, which makes it false when the
     * firmware string is null or empty.
     */
    public final ObservableBoolean hasDevice = new ObservableBoolean(true);
    /**
     * Mirrors the status values set in this class: 0, 1 and 2 from getTimeMode(), and 3 after a home
     * time zone is picked.
     */
    public final ObservableInt timezoneMode = new ObservableInt(0);
    /**
     * Filled with the home time zone ID, both in onCreateView and in applyHomeTimeZoneChanged.
     */
    public final ObservableField<String> deviceName = new ObservableField<>();
    /**
     * Null until onCreateView runs, so the listener methods check it and ignore callbacks that
     * arrive before the view exists.
     */
    private WatchTimeFragmentBinding binding;

    /**
     * Main-looper handler passed to every listener adapter created in this class, including the
     * one-shot listener inside setTimeToHands.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // for updating widgets when data is changed.
    private final SmartWatchDevice.DeviceListener deviceListener = new SmartWatchDevice.NullDeviceListener(handler) {
        // Last WatchModel whose drawables were applied. Null means nothing has been drawn yet,
        // which forces all three drawables to be set on the first refresh.
        private WatchModel previousModel = null;

        @Override
        protected void applyFirmwareVersionRead(String fw) {
            // getContext() is null once the fragment is detached, so late device callbacks stop
            // here.
            if (ClockFragment.this.getContext() == null)
                return;

            if (binding == null)
                return;

            // For example "1.0" gives true, while null or "" gives false, because
            // TextUtils.isEmpty treats null as empty.
            final boolean willHaveDevice = !TextUtils.isEmpty(fw);
            if (hasDevice.get() != willHaveDevice)
                hasDevice.set(willHaveDevice);

            refreshHands();
        }

        @Override
        public void applyDisplayNameChanged(String label) {
            refreshHands();
        }

        @Override
        public void applyHomeTimeZoneChanged(String address) {
            if (ClockFragment.this.getContext() == null)
                return;

            deviceName.set(address);
        }

        // Looks up the model for the current device and re-sets only the drawables whose resource
        // ids differ from the last applied model. Hand 0 takes the hour resource and pivot, hand 1
        // the minute ones.
        private void refreshHands() {
            if (ClockFragment.this.getContext() == null)
                return;

            if (binding == null)
                return;

            final WatchModel currentModel = WatchModel.findModelFor(getDevice());
            // Compared by reference, so a separate WatchModel instance with equal values still
            // goes through the per-drawable checks below.
            if (currentModel == previousModel)
                return;

            if (previousModel == null || currentModel.dialRes != previousModel.dialRes)
                binding.clockView.setDialDrawable(currentModel.dialRes);
            if (previousModel == null || currentModel.hourHandRes != previousModel.hourHandRes)
                binding.clockView.setHandDrawable(0, currentModel.hourHandRes, currentModel.hourPivotX, currentModel.hourPivotY);
            if (previousModel == null || currentModel.minuteHandRes != previousModel.minuteHandRes)
                binding.clockView.setHandDrawable(1, currentModel.minuteHandRes, currentModel.minutePivotX, currentModel.minutePivotY);

            // Recorded only after the drawables are set, so an early return above leaves it
            // unchanged and the next call retries.
            previousModel = currentModel;
        }

        @Override
        public void applyUuidChanged(UUID uuid) {
            refreshHands();
        }

        @Override
        public void applyClockChanged(final Calendar time) {
            if (ClockFragment.this.getContext() == null)
                return;

            if (binding == null)
                return;

            if (time == null)
                return;

            // HOUR is the 12-hour field, 0 to 11. Example: 3:45 PM gives 3*60+45=225, so the hour
            // hand gets 225/60=3.75 and the minute hand gets 45.
            final float value = time.get(Calendar.HOUR) * 60 + time.get(Calendar.MINUTE);
            binding.clockView.setHandValue(0, value / 60, true);
            binding.clockView.setHandValue(1, time.get(Calendar.MINUTE), true);
        }
    };

    private final PeripheralDevice.StateListener timezoneListener = new PeripheralDevice.StateListenerAdapter(handler) {
        // Availability changes are ignored; only state changes resync the widgets.
        @Override
        protected void onAvailabilityChanged(PeripheralDevice peripheral, boolean connected) {
        }

        @Override
        protected void onStateChanged(PeripheralDevice peripheral, int state) {
            // Every state change pushes all current device values through deviceListener so the
            // widgets resync. The local time zone ID arrives as the home time zone and ends up in
            // deviceName.
            deviceListener.onHomeTimeZoneChanged(getDevice().getHomeTimeZone().getID());
            deviceListener.onClockChanged(getDevice().getDeviceTime());
            deviceListener.onDisplayNameChanged(getDevice().getDisplayName());
            deviceListener.onFirmwareVersionRead(getDevice().getFirmwareVersion());
        }
    };

    // writes the time set by dragging the hands back to the watch
    private final Runnable setTimeToHands = () -> {
        // Checked again at run time because the mode can change during the one-second delay posted
        // by onStopTrackingHand.
        if (getDevice().getTimeMode() != 1)
            return;

        // The listener stays registered until a non-null time reaches its applyClockChanged. It
        // then builds the new time on that Calendar, so the date and the AM/PM half come from the
        // watch.
        getDevice().addListener(new SmartWatchDevice.NullDeviceListener(handler) {
            @Override
            public void applyClockChanged(final Calendar time) {
                if (ClockFragment.this.getContext() == null)
                    return;

                if (binding == null)
                    return;

                if (time == null)
                    return;

                // Minutes are rounded to the nearest value and hours are truncated. Example: hour
                // hand 3.99 and minute hand 59.6 give minutes 60 and hours 3, and the carry below
                // turns that into 4:00.
                int minutes = (int) (binding.clockView.getHandValue(1) + 0.5f);
                int hours = (int) binding.clockView.getHandValue(0);
                if (minutes >= 60) {
                    hours += 1;
                    minutes -= 60;
                }
                // Example: 11 plus a carry becomes 12 and wraps to 0.
                if (hours >= 12)
                    hours -= 12;

                // The hands cover only 12 hours, so the PM half is kept from the watch: 4:00 on a
                // PM watch becomes HOUR_OF_DAY 16.
                if (time.get(Calendar.AM_PM) != Calendar.AM)
                    hours += 12;

                time.set(Calendar.HOUR_OF_DAY, hours);
                time.set(Calendar.MINUTE, minutes);

                getDevice().syncClock(time);
                // Removed after syncing, so later clock changes, including any caused by the
                // getDeviceTime() call after it, no longer reach this listener.
                getDevice().removeListener(this);
                getDevice().getDeviceTime();
            }
        });

        getDevice().getDeviceTime();
    };

    /**
     * Mode 0 uses phone time and mode 2 uses getTimeZone(). Any other mode, including 1, leaves
     * the hands in place but keeps the 5-second loop alive, so a later mode switch takes effect.
     * Callers remove pending posts before calling run() directly, which keeps a single loop
     * queued.
     */
    private Runnable clockUpdater = new Runnable() {
        @Override
        public void run() {
            final Calendar time;
            switch (getDevice().getTimeMode()) {
                case 0:
                    time = Calendar.getInstance();
                    break;

                case 2:
                    time = Calendar.getInstance(getDevice().getTimeZone());
                    break;

                default:
                    binding.clockView.postOnAnimationDelayed(this, 5 * DateUtils.SECOND_IN_MILLIS);
                    return;
            }

            final float minutes = time.get(Calendar.MINUTE);
            final float hours = time.get(Calendar.HOUR);
            binding.clockView.setHandValue(1, minutes, true);
            // Example: 10:30 gives minute hand 30 and hour hand 10 + 30/60 = 10.5. Because HOUR
            // runs 0 to 11, noon is drawn as 0.
            binding.clockView.setHandValue(0, hours + minutes / 60, true);

            binding.clockView.postOnAnimationDelayed(this, 5 * DateUtils.SECOND_IN_MILLIS);
        }
    };

    /**
     * The address goes into the arguments bundle under BluetoothDevice.EXTRA_DEVICE, and the
     * framework restores that bundle when it re-creates the fragment.
     */
    public static ClockFragment newInstance(final String btAddress) {
        final ClockFragment fragment = new ClockFragment();

        Bundle args = new Bundle(1);
        args.putString(BluetoothDevice.EXTRA_DEVICE, btAddress);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The label shows the local time zone ID, the same value applyHomeTimeZoneChanged receives from
        // timezoneListener.
        deviceName.set(getDevice().getHomeTimeZone().getID());

        // binding must be set before the hand listener and the firmware call below, because both
        // use it.
        binding = WatchTimeFragmentBinding.inflate(inflater, container, false);
        binding.setViewModel(this);

        binding.clockView.setOnHandChangedListener(new ClockView.OnHandChangedListener() {
            @Override
            public void onHandChanged(ClockView clockView, int index, float value, float previous) {
                switch (index) {
                    case 0:
                        // Hour hand drag: the value wraps into 0 to 12, then the minute hand is
                        // derived from the fraction. Example: dragging to 12.25 wraps to 0.25,
                        // which puts the minute hand at 15.
                        while (value < 0)
                            value += 12;
                        while (value >= 12)
                            value -= 12;
                        clockView.setHandValue(0, value, false);

                        value = (value - (int) value) * 60;
                        break;

                    case 1: {
                        // carry into the hour hand when the minute hand wraps around
                        float hourValue = (int) clockView.getHandValue(0);
                        // A wrap counts as a carry only when the jump from previous is under 30.
                        // Example: previous 58 and value 62 differ by 4, so 62 becomes 2 and the
                        // hour goes up one. Previous 10 and value 65 differ by 55, so the value
                        // becomes 5 with no carry.
                        while (value < 0) {
                            if (Math.abs(previous - value) < 30)
                                hourValue -= 1;
                            value += 60;
                        }
                        while (value >= 60) {
                            if (Math.abs(previous - value) < 30)
                                hourValue += 1;
                            value -= 60;
                        }

                        // The hour wraps once in each direction, for example 11+1=12 becomes 0 and
                        // 0-1=-1 becomes 11.
                        if (hourValue < 0)
                            hourValue += 12;
                        if (hourValue >= 12)
                            hourValue -= 12;

                        // The hour hand is rebuilt as the whole hour plus minutes as a fraction,
                        // for example hour 4 and minute 30 give 4.5.
                        clockView.setHandValue(0, (int) hourValue + value / 60, false);
                        break;
                    }

                    default:
                        return;
                }

                // Both cases end here. Case 0 sets the minute hand from the hour's fraction, and
                // case 1 sets it from its wrapped value.
                clockView.setHandValue(1, value, false);
            }

            @Override
            public boolean onStartTrackingHand(ClockView clockView, int index) {
                // A new drag cancels the write still pending from the previous drag, so only the
                // last release is written. The return value is true only in mode 1.
                binding.clockView.removeCallbacks(setTimeToHands);
                return getDevice().getTimeMode() == 1;
            }

            @Override
            public void onStopTrackingHand(ClockView clockView, int index) {
                if (getDevice().getTimeMode() != 1)
                    return;

                // If another drag starts within this second, onStartTrackingHand removes this
                // post.
                binding.clockView.postDelayed(setTimeToHands, DateUtils.SECOND_IN_MILLIS);
            }
        });

        // Initialize with data from SmartWatchDevice.
        deviceListener.onFirmwareVersionRead(getDevice().getFirmwareVersion());

        return binding.getRoot();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 256 comes from onPickTimezone and 257 from onPickHomeTimezone.
        switch (requestCode) {
            case 256:
                if (resultCode == Activity.RESULT_CANCELED)
                    return;

                final String currentTimezone = data.getStringExtra("timezone");
                if (currentTimezone == null)
                    return;

                // The picked zone ID is stored through setTimeZone, and the mode switches to 2. The
                // redraw happens at once instead of on the next 5-second tick.
                getDevice().setTimeZone(currentTimezone);
                getDevice().setTimeMode(2);
                timezoneMode.set(2);

                binding.clockView.removeCallbacks(clockUpdater);
                clockUpdater.run();

                // Case 256 returns here and skips super.onActivityResult, while 257 and any other
                // code reach it.
                return;

            case 257:
                if (resultCode == Activity.RESULT_CANCELED)
                    break;

                final String currentHometimezone = data.getStringExtra("timezone");
                if (currentHometimezone == null)
                    break;

                getDevice().setHomeTimeZone(currentHometimezone);
                // Mode 3 is set only on the observable; the device's getTimeMode() value is not
                // changed here.
                timezoneMode.set(3);
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The only place timezoneMode is read back from the device; every other setter uses a
        // constant.
        timezoneMode.set(getDevice().getTimeMode());
    }

    public void onPhoneTimeClicked(View v) {
        // The device mode and timezoneMode are set together so the stored mode and the observable
        // agree.
        getDevice().setTimeMode(0);
        timezoneMode.set(0);

        // this immediately updates the time.
        binding.clockView.removeCallbacks(clockUpdater);
        clockUpdater.run();
    }

    public void onSetHandsClicked(View v) {
        // In mode 1 the clockUpdater run below leaves the hands where they are and only restarts
        // the 5-second loop.
        getDevice().setTimeMode(1);
        timezoneMode.set(1);

        // this immediately updates the time.
        binding.clockView.removeCallbacks(clockUpdater);
        clockUpdater.run();
    }

    public void onPickTimezone(View v) {
        Intent intent = new Intent(v.getContext(), TimezoneActivity.class);
        intent.putExtra("title", getString(R.string.label_timezone));
        // The picker opens on the current zone ID, and its result returns to onActivityResult with
        // code 256.
        intent.putExtra("timezone", getDevice().getTimeZone().getID());
        startActivityForResult(intent, 256);
    }

    public void onPickHomeTimezone(View v) {
        Intent intent = new Intent(v.getContext(), TimezoneActivity.class);
        intent.putExtra("title", getString(R.string.timezone_title_home_time));
        // Opens on the home zone ID, and the result returns with code 257.
        intent.putExtra("timezone", getDevice().getHomeTimeZone().getID());
        startActivityForResult(intent, 257);
    }

    public void showDialPicker(View v) {
        // Item ids equal their positions, so getItem(i) finds the item just added. The last item,
        // with id modelCount, stands for findModelFor(null). A pick changes only the view: nothing
        // is stored on the device and previousModel is not updated, so a later refreshHands may
        // redraw over it.
        final PopupMenuHelper popup = new PopupMenuHelper(getContext(), v);
        final int modelCount = WatchModel.getModelCount();
        for (int i = 0; i < modelCount; ++i) {
            final WatchModel model = WatchModel.getModel(i);
            popup.getMenu().add(Menu.NONE, i, i, String.format(Locale.getDefault(), "\"%s\" - \"%s\"", model.name, model.model));
            popup.getMenu().getItem(i).setIcon(model.dialRes);
        }
        popup.getMenu().add(Menu.NONE, modelCount, modelCount, "Default");
        popup.getMenu().getItem(modelCount).setIcon(WatchModel.findModelFor(null).dialRes);

        popup.setItemClickListener(item -> {
            final int index = item.getItemId();
            // Ids above modelCount do not come from this menu and are left unhandled by returning
            // false.
            if (index > modelCount)
                return false;

            final WatchModel model;
            if (index == modelCount)
                model = WatchModel.findModelFor(null);
            else
                model = WatchModel.getModel(index);

            binding.clockView.setDialDrawable(model.dialRes);
            binding.clockView.setHandDrawable(0, model.hourHandRes, model.hourPivotX, model.hourPivotY);
            binding.clockView.setHandDrawable(1, model.minuteHandRes, model.minutePivotX, model.minutePivotY);
            return true;
        });

        popup.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        getDevice().addListener(deviceListener);
        getDevice().addListener(timezoneListener);

        // Dispatching the current connection state replays the device values into deviceListener
        // at once, instead of waiting for the next state change.
        timezoneListener.dispatchStateChanged(getDevice(), getDevice().getConnectionState());
    }

    @Override
    public void onPause() {
        // Removed in reverse order of registration, so no device callback reaches the fragment
        // while it is paused.
        getDevice().removeListener(timezoneListener);
        getDevice().removeListener(deviceListener);

        super.onPause();
    }
}
