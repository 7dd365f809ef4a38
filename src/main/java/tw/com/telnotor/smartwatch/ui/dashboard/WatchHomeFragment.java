/*
 * Keeps a watch face, date line, step bar and calorie text in step with one device. Device events
 * reach bleListener and sensorListener. Before registering them, onResume() feeds the device's
 * current values into both listeners, so the view starts from current state rather than waiting
 * for new events. While the watch time is unknown, or the connection state is anything but 2, two
 * endlessly reversing animators move the hands at random; a known clock cancels them. Step and
 * body-measurement updates also push data to the server through ApiClient. onAttach must run
 * before onCreateView and onResume, since it builds the date format and both animators.
 */
package tw.com.telnotor.smartwatch.ui.dashboard;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Call;

import org.json.JSONObject;

import tw.com.telnotor.smartwatch.binding.FragmentWatchHomeBinding;
import tw.com.telnotor.smartwatch.device.Device;
import tw.com.telnotor.smartwatch.devices.WatchModel;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.helpers.ApiClient;
import tw.com.telnotor.smartwatch.helpers.CalorieCalculator;
import tw.com.telnotor.smartwatch.ui.BaseDeviceFragment;
import tw.com.telnotor.smartwatch.view.PopupMenuHelper;
import tw.alrodor.palatis.bluetooth.PeripheralDevice;

/**
 * Home tab: dial with hands, date text, step progress and calories. Device listeners are added in
 * onResume() and removed in onPause().
 */
public class WatchHomeFragment extends BaseDeviceFragment
{
    /**
     * Main-looper handler given to both listener adapters.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FragmentWatchHomeBinding binding;
    /**
     * Pattern comes from a localized string, and the formatted text is parsed as HTML in
     * applyClockChanged.
     */
    private SimpleDateFormat dateFormat;
    // appliedModel holds the last model drawn, so only changed dial or hand resources are
    // reset. Null forces all three on the first call, and onCreateView clears it for each new view.
    private WatchModel appliedModel = null;
    /**
     * Every callback returns early when getContext() is null or binding is null, so events arriving before
     * the view exists, or after it is gone, do nothing.
     */
    private final SmartWatchDevice.DeviceListener bleListener = new SmartWatchDevice.NullDeviceListener(handler)
    {
        // Compares the dial, hour-hand and minute-hand resources one by one, so only the parts
        // that differ are reset. For example, a new model with the same logoRes but a different
        // hour hand reloads just the hour hand. When findModelFor returns the same instance as
        // before, nothing is touched.
        private void updateDial() {
            if (getContext() == null)
                return;

            if (binding == null)
                return;

            final WatchModel model = WatchModel.findModelFor(getDevice());
            if (model != appliedModel) {
                if (appliedModel == null || model.logoRes != appliedModel.logoRes)
                    binding.logoWatch.setDialDrawable(model.logoRes);

                if (appliedModel == null || model.logoHourHandRes != appliedModel.logoHourHandRes)
                    binding.logoWatch.setHandDrawable(0, model.logoHourHandRes, model.logoHourPivotX, model.logoHourPivotY);

                if (appliedModel == null || model.logoMinuteHandRes != appliedModel.logoMinuteHandRes)
                    binding.logoWatch.setHandDrawable(1, model.logoMinuteHandRes, model.logoMinutePivotX, model.logoMinutePivotY);

                appliedModel = model;
            }
        }

        @Override
        public void applyStepsRecorded(int year, int month, int day, int hour, int walking, int running) {
            if (getContext() == null)
                return;

            if (binding == null)
                return;

            final Device.Alarm currentStepRecord = getDevice().getCurrentStepRecord(true);
            Device.Alarm record = currentStepRecord != null ? currentStepRecord : getDevice().getCurrentStepRecord(false);

            // With no record, the bar goes to 0, the text shows 0 steps and 0 calories, and
            // nothing is sent to the server.
            if (record == null) {
                if (binding.progressHealth.getProgress() != 0)
                    binding.progressHealth.setProgress(0);

                int calories = 0;

                binding.health.setText(getContext().getString(R.string.tab_health_profile_body_measurements_health, 0, calories));
                return;
            }

            // Steps are capped at half the bar maximum, and applyStepGoalChanged sets that maximum to
            // twice the goal. So the cap equals the goal: with goal 8000 the max is 16000, and
            // 9500 steps shows 8000 at mid-bar.
            int curSteps = (int) Math.min(record.minute + record.second, binding.progressHealth.getMaxProgress()/2.0f);
            int progress = (int) Math.min(curSteps, binding.progressHealth.getMaxProgress());
            // Compared as int, so fractional progress values that round to the same count don't
            // trigger a redundant set.
            if ((int) binding.progressHealth.getProgress() != progress)
                binding.progressHealth.setProgress(progress);

            Log.d("WatchHomeFragment", "onStepsDataReceived(): record = " + record);

            int gender = getDevice().getGender();
            // Long division truncates to whole 365-day years before the float conversion, so
            // someone born 30.9 years ago gets age 30. getBirthday() must be non-null here.
            float age = (new Date().getTime() - getDevice().getBirthday().getTime()) / 365 / 24 / 60 / 60 / 1000;
            float weight = getDevice().getWeight();
            float height = getDevice().getHeight();

            // The calculator gets record.minute and record.second separately, while the displayed
            // step count is their sum. The result is truncated to int.
            int calories = (int) CalorieCalculator.calculateCalories(gender, age, weight, height, record.minute, record.second);
            binding.health.setText(getContext().getString(R.string.tab_health_profile_body_measurements_health, record.minute + record.second, calories));

            // Month and day are not zero-padded in the date. The record's whole step count is
            // sent, and the reply is ignored.
            ApiClient.getInstance(getContext()).forSteps()
                    .appendPath("/" + getDevice().getServerId())
                    .addParam("date", record.year + "-" + record.month + "-" + record.day)
                    .addParam("step", record.minute + record.second)
                    .put(null);
        }

        @Override
        public void applyClockChanged(Calendar date) {
            if (getContext() == null)
                return;

            if (binding == null)
                return;

            if (date == null) {
                binding.datetime.setText(R.string.tab_home_date_unknown);
                hourAnimator.start();
                minuteAnimator.start();
            } else {
                hourAnimator.cancel();
                minuteAnimator.cancel();

                final float hour = date.get(Calendar.HOUR) + date.get(Calendar.MINUTE) / 60.0f;
                binding.logoWatch.setHandValue(0, hour, true);
                binding.logoWatch.setHandValue(1, date.get(Calendar.MINUTE), true);
                binding.datetime.setText(Html.fromHtml(dateFormat.format(date.getTime())));
            }
        }

        // UUID, firmware version and display-name changes each call updateDial, which redraws only
        // when findModelFor now returns a model other than appliedModel.
        @Override
        public void applyUuidChanged(UUID uuid) {
            updateDial();
        }

        @Override
        public void applyWeightChanged(float weight) {
            updateBodyMeasurements();
        }

        @Override
        public void applyHeightChanged(float height) {
            updateBodyMeasurements();
        }

        @Override
        public void applyBirthdayChanged(Date birthday) {
            updateBodyMeasurements();
        }

        // Rebuilds the steps-and-calories text from the current record, then posts birthday,
        // rounded weight and height (65.6 becomes 66) and gender to the user endpoint; the reply
        // is only logged. With no record it returns before posting, so the profile is not sent.
        public void updateBodyMeasurements() {
            if (getContext() == null)
                return;

            if (binding == null)
                return;

            final Device.Alarm currentStepRecord = getDevice().getCurrentStepRecord(true);
            Device.Alarm record = currentStepRecord != null ? currentStepRecord : getDevice().getCurrentStepRecord(false);

            if (record == null) {
                binding.health.setText(getContext().getString(R.string.tab_health_profile_body_measurements_health, 0, 0));
                return;
            }

            int gender = getDevice().getGender();
            float age = (new Date().getTime() - getDevice().getBirthday().getTime()) / 365 / 24 / 60 / 60 / 1000;
            float weight = getDevice().getWeight();
            float height = getDevice().getHeight();

            binding.health.setText(getContext().getString(R.string.tab_health_profile_body_measurements_health, (record.minute + record.second), (int) CalorieCalculator.calculateCalories(gender, age, weight, height, record.minute, record.second)));


            ApiClient.getInstance(getContext()).forUser()
                    .addParam("birthday", new SimpleDateFormat(WatchHomeFragment.this.getString(R.string.birthday_format), Locale.getDefault()).format(getDevice().getBirthday()))
                    .addParam("weight", Math.round(weight))
                    .addParam("height", Math.round(height))
                    .addParam("gender", gender)
                    .post(new ApiClient.ResponseCallback() {
                        public void handleResponse(JSONObject response, int id) {
                            Log.i("WatchHomeFragment", response.toString());
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(JSONObject response, int id) {
                            handleResponse(response, id);
                        }
                    });
        }

        @Override
        public void applyStepGoalChanged(int goal) {
            if (getContext() == null)
                return;

            if (binding == null)
                return;

            if (goal == 0) {
                binding.progressHealth.setMaxProgress(1);
            }else {
                int curMax = (int) binding.progressHealth.getMaxProgress();
                if (curMax != goal * 2)
                    binding.progressHealth.setMaxProgress(goal * 2);
            }

            // Pulls progress back under a lowered maximum. If the goal drops from 8000 to 3000,
            // the maximum becomes 6000 and progress 8000 is set to 6000. The next step update then
            // caps it at 3000.
            if ((int) binding.progressHealth.getProgress() > (int) binding.progressHealth.getMaxProgress())
                binding.progressHealth.setProgress(binding.progressHealth.getMaxProgress());
        }

        @Override
        public void applyFirmwareVersionRead(String version) {
            updateDial();
        }

        @Override
        public void applyBatteryLevelChanged(int battery) {
            updateBodyMeasurements();
        }

        @Override
        public void applyDisplayNameChanged(String label) {
            updateDial();
        }
    };
    /**
     * Any connection state other than 2 starts the random hands. State 2 leaves them alone;
     * applyClockChanged is what cancels them once a time is known.
     */
    private PeripheralDevice.StateListener sensorListener = new PeripheralDevice.StateListenerAdapter(handler)
    {
        @Override
        protected void onStateChanged(PeripheralDevice device, int state)
        {
            if (getContext() == null)
                return;

            if (state != 2)
            {
                // Checked so an animation that is already running is left as it is.
                if (!hourAnimator.isRunning())
                    hourAnimator.start();
                if (!minuteAnimator.isRunning())
                    minuteAnimator.start();
            }
        }

        @Override
        protected void onAvailabilityChanged(PeripheralDevice device, boolean enabled)
        {

        }
    };
    /**
     * Both animators are built in onAttach. They must exist before any listener fires; the
     * listeners are added in onResume().
     */
    private ValueAnimator hourAnimator;
    private ValueAnimator minuteAnimator;

    /**
     * The key is the literal value of BluetoothDevice.EXTRA_DEVICE, the same key DashboardFragment
     * uses.
     */
    public static WatchHomeFragment newInstance(final String deviceAddress)
    {
        final WatchHomeFragment fragment = new WatchHomeFragment();
        final Bundle args = new Bundle(1);
        args.putString("android.bluetooth.device.extra.DEVICE", deviceAddress);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        binding = FragmentWatchHomeBinding.inflate(inflater, container, false);
        appliedModel = null;
        binding.setViewModel(this);

        // The firmware version is fed in as soon as the view exists, and again in onResume().
        bleListener.onFirmwareVersionRead(getDevice().getFirmwareVersion());

        return binding.getRoot();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        dateFormat = new SimpleDateFormat(context.getString(R.string.tab_home_date), Locale.getDefault());

        // Random hand positions shown while the watch time is unknown
        hourAnimator = ValueAnimator.ofFloat((float) (Math.random() * 12), (float) (Math.random() * 24), (float) (Math.random() * 12), (float) (Math.random() * 24), (float) (Math.random() * 12), (float) (Math.random() * 24), (float) (Math.random() * 12), (float) (Math.random() * 24), (float) (Math.random() * 12), (float) (Math.random() * 24), (float) (Math.random() * 12), (float) (Math.random() * 24), (float) (Math.random() * 12), (float) (Math.random() * 24), (float) (Math.random() * 12), (float) (Math.random() * 24), (float) (Math.random() * 12), (float) (Math.random() * 24));
        // Eighteen keyframes alternate between draws from 0–12 and 0–24 (0–60 and 0–120 for the
        // minute animator). REVERSE with INFINITE repeats plays them forward and back without end.
        hourAnimator.setRepeatCount(ValueAnimator.INFINITE);
        hourAnimator.setRepeatMode(ValueAnimator.REVERSE);
        // 18 × 1700 gives 30600 ms per pass, and 18 × 2300 gives 41400 ms for the minute hand, so
        // the two hands drift out of phase.
        hourAnimator.setDuration(18 * 1700);
        // Reads the binding field on each frame, so it draws into whichever view is current;
        // binding must be non-null while either animator runs.
        hourAnimator.addUpdateListener(animation -> binding.logoWatch.setHandValue(0, (float) animation.getAnimatedValue(), false));

        minuteAnimator = ValueAnimator.ofFloat((float) (Math.random() * 60), (float) (Math.random() * 120), (float) (Math.random() * 60), (float) (Math.random() * 120), (float) (Math.random() * 60), (float) (Math.random() * 120), (float) (Math.random() * 60), (float) (Math.random() * 120), (float) (Math.random() * 60), (float) (Math.random() * 120), (float) (Math.random() * 60), (float) (Math.random() * 120), (float) (Math.random() * 60), (float) (Math.random() * 120), (float) (Math.random() * 60), (float) (Math.random() * 120), (float) (Math.random() * 60), (float) (Math.random() * 120));
        minuteAnimator.setRepeatCount(ValueAnimator.INFINITE);
        minuteAnimator.setRepeatMode(ValueAnimator.REVERSE);
        minuteAnimator.setDuration(18 * 2300);
        minuteAnimator.addUpdateListener(animation -> binding.logoWatch.setHandValue(1, (float) animation.getAnimatedValue(), false));

    }

    public void openDevices(final View view)
    {
        startActivityForResult(new Intent(getContext(), DevicesActivity.class), 8);
    }

    /**
     * Item ids 0 to modelCount−1 pick the models and modelCount picks Default. With three models,
     * Default has id 3, and any id above that is reported as unhandled.
     */
    public void showDeviceMenu(final View view)
    {
        final PopupMenuHelper popupMenu = new PopupMenuHelper(getContext(), view);

        int modelCount = WatchModel.getModelCount();
        for (int i = 0; i < modelCount; ++i)
        {
            final WatchModel model = WatchModel.getModel(i);
            popupMenu.getMenu().add(0, i, i, String.format(Locale.getDefault(), "\"%s\" - \"%s\"", model.name, model.model));
            // getItem(i) finds the item just added because each item's order equals its index. The
            // menu icon uses dialRes, while the watch face uses logoRes.
            popupMenu.getMenu().getItem(i).setIcon(model.dialRes);
        }
        popupMenu.getMenu().add(0, modelCount, modelCount, "Default");
        popupMenu.getMenu().getItem(modelCount).setIcon(WatchModel.findModelFor(null).dialRes);
        popupMenu.setItemClickListener(item ->
        {
            if (item.getItemId() > modelCount)
                return false;

            WatchModel theModel;
            if (item.getItemId() == modelCount)
                theModel = WatchModel.findModelFor(null);
            else
                theModel = WatchModel.getModel(item.getItemId());
            // Draws the chosen model directly without touching appliedModel. The choice stays
            // until updateDial sees findModelFor return a model other than appliedModel, or a new
            // view is built.
            binding.logoWatch.setDialDrawable(theModel.logoRes);
            binding.logoWatch.setHandDrawable(0, theModel.logoHourHandRes, theModel.logoHourPivotX, theModel.logoHourPivotY);
            binding.logoWatch.setHandDrawable(1, theModel.logoMinuteHandRes, theModel.logoMinutePivotX, theModel.logoMinutePivotY);

            return true;
        });
        popupMenu.show();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        bleListener.onFirmwareVersionRead(getDevice().getFirmwareVersion());
        // The step goal is fed in before the steps, so the step cap uses the updated maximum.
        bleListener.onStepGoalChanged(getDevice().requestStepGoal());
        bleListener.onStepsRecorded(0, 0, 0, 0, 0, 0);
        // Feeding in the current clock either starts the random hands (time unknown) or cancels
        // them and sets real positions.
        bleListener.onClockChanged(getDevice().getDeviceTime());
        sensorListener.dispatchStateChanged(getDevice(), getDevice().getConnectionState());

        // Registered only after the current state has been fed in above.
        getDevice().addListener(bleListener);
        getDevice().addListener(sensorListener);

    }

    @Override
    public void onPause()
    {
        // Listeners are removed before super.onPause(), in the reverse order to how onResume() added them.
        getDevice().removeListener(sensorListener);

        getDevice().removeListener(bleListener);
        // The random hands stop too; onResume()'s replay starts them again while the watch's time
        // is unknown or it is not connected.
        hourAnimator.cancel();
        minuteAnimator.cancel();

        super.onPause();
    }
}
