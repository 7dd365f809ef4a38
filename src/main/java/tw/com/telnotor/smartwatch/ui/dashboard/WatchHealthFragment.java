/*
 * Shows a smartwatch's step and calorie history as a line chart over several ranges, and lets the
 * user edit the step goal and body profile stored on the device. loadChartData builds a ChartData
 * for the chosen range from the device's step records and profile, caches it in a field, fills
 * that range's summary text and gives the chart a new LineChartData. The tab click handlers set
 * tabIndex and then call it. healthListener is registered between onResume and onPause; when the
 * device reports new steps or profile values it drops the caches and rebuilds the visible tab. The
 * two bottom sheets edit the goal and profile and write them back through getDevice().
 */
package tw.com.telnotor.smartwatch.ui.dashboard;

import android.app.DatePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.databinding.Observable;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableInt;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.os.TraceCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lecho.lib.hellocharts.formatter.AxisValueFormatter;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;

import tw.com.telnotor.smartwatch.binding.FragmentWatchHealthBinding;
import tw.com.telnotor.smartwatch.device.Device;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.helpers.CalorieCalculator;
import tw.com.telnotor.smartwatch.ui.BaseDeviceFragment;

/**
 * A fragment to show historical health and personal data.
 */

public class WatchHealthFragment extends BaseDeviceFragment {
    /**
     * Bound from the layout through setViewModel and starts false. When true, every summary uses
     * the string that also shows running steps, and the chart gains a running line.
     */
    public final ObservableBoolean runningEnabled = new ObservableBoolean(false);
    /**
     * Selected range: 0 is daily, 1 weekly and 2 monthly, as set by the click handlers. The
     * listener reloads whichever index it holds, and the callback added in onCreate fades the goal
     * legend on each change.
     */
    public final ObservableInt tabIndex = new ObservableInt(0);

    /**
     * Handler on the main thread's looper, given to the listener base class.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each apply method returns early unless the fragment has a context and a view binding, since
     * it needs both to reload the chart or write into the sheets. Step and profile reports go
     * through clearChartCache; a goal report touches only the daily range.
     */
    private final SmartWatchDevice.DeviceListener healthListener =
            new SmartWatchDevice.NullDeviceListener(handler) {

                // Drops all three cached ranges, because a new record or profile value changes
                // both the step sums and the calories derived from gender, age, weight and height.
                // It rebuilds only the tab now shown; the others are rebuilt when next selected.
                private void clearChartCache() {
                    dailyData = weeklyData = monthlyData = null;
                    loadChartData(tabIndex.get());
                }

                @Override
                public void applyStepsRecorded(int year, int month, int day, int hour, int walking, int running) {
                    if (WatchHealthFragment.this.getContext() == null || binding == null) return;
                    clearChartCache();
                }

                @Override
                public void applyWeightChanged(float weight) {
                    if (WatchHealthFragment.this.getContext() == null || binding == null) return;
                    clearChartCache();
                    // The weight is rounded to a whole number before formatting, so 68.6 is shown
                    // as 69.
                    binding.profileSheet.weightInput.setText(WatchHealthFragment.this.getString(R.string.tab_health_profile_body_measurements_text_weight, Math.round(weight)));
                }

                @Override
                public void applyHeightChanged(float height) {
                    if (WatchHealthFragment.this.getContext() == null || binding == null) return;
                    clearChartCache();
                    binding.profileSheet.heightInput.setText(WatchHealthFragment.this.getString(R.string.tab_health_profile_body_measurements_text_height, Math.round(height)));
                }

                @Override
                public void applyBirthdayChanged(Date birthday) {
                    if (WatchHealthFragment.this.getContext() == null || binding == null) return;
                    clearChartCache();
                    binding.profileSheet.birthdayButton.setText(birthdayFormat.format(birthday));
                }

                @Override
                public void applyStepGoalChanged(int targetSteps) {
                    if (WatchHealthFragment.this.getContext() == null || binding == null) return;
                    try {
                        // The picker counts thousands of steps, so the goal is divided with
                        // integer division: a goal of 8500 shows as 8.
                        binding.goalsSheet.picker.setValue(targetSteps / 1000);
                        // Only the daily tab uses the goal, for its progress maxima and
                        // percentages. So only its cache is dropped, and it is rebuilt only when
                        // it is on screen.
                        dailyData = null;
                        if (tabIndex.get() == 0) loadChartData(0);
                    } catch (Exception e) {
                        // Any exception from setting the picker or reloading the chart is logged
                        // at debug level and otherwise ignored.
                        Log.d("WatchHealthFragment", "onTargetStepChanged()", e);
                    }
                }

                // A firmware report changes nothing on this screen.
                @Override
                protected void applyFirmwareVersionRead(String firmwareRevision) {
                }

                @Override
                public void applyGenderChanged(int gender) {
                    if (WatchHealthFragment.this.getContext() == null || binding == null) return;
                    clearChartCache();
                    binding.profileSheet.genderSpinner.setSelection(toSpinnerIndex(gender));
                }
            };
    /**
     * Set in onAttach; formats birthdays for the profile button.
     */
    private SimpleDateFormat birthdayFormat;
    private FragmentWatchHealthBinding binding;
    /**
     * Cached ranges. Null means the next loadChartData for that range builds it again;
     * clearChartCache and the goal callback reset them.
     */
    private ChartData dailyData = null;
    private ChartData weeklyData = null;
    private ChartData monthlyData = null;
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd EEE HH:mm:ss Z", Locale.US);

    /**
     * Gender codes map one to one onto spinner positions: code 0 is row 0 and code 1 is row 1.
     */
    private static int toSpinnerIndex(int gender) {
        return gender;
    }

    // An invalid row id (nothing selected) maps to -1
    private static int toIntOrNegative(long gender) {
        return gender == Long.MIN_VALUE ? -1 : (int) gender;
    }

    /**
     * Creates the fragment for one device by putting its Bluetooth address in the arguments
     * bundle, which Android keeps when it re-creates the fragment.
     */
    public static WatchHealthFragment newInstance(String deviceAddress) {
        WatchHealthFragment fragment = new WatchHealthFragment();

        Bundle args = new Bundle(1);
        args.putString(BluetoothDevice.EXTRA_DEVICE, deviceAddress);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the data for one range, or reuses its cache, and sets it on the chart: 0 is the last
     * 25 hours, 1 the last 7 days, 2 the days of the current month and any other index six months.
     * Each range first lays out one zero point per time slot in the parallel lists, newest first,
     * with x as whole hours since the epoch. It then adds each step record to the slot with the
     * same hour number, and finally turns each slot's walking and running sums into calories.
     * binding and getDevice() must be ready.
     */
    private void loadChartData(int chartIndex) {
        TraceCompat.beginSection(":Health:data");

        Resources r = getResources();
        Resources.Theme t = getContext().getTheme();
        int chartGrid = ResourcesCompat.getColor(r, R.color.chart_grid, t);
        int walkingSteps = ResourcesCompat.getColor(r, R.color.chart_walking, t);
        int runningSteps = ResourcesCompat.getColor(r, R.color.chart_running, t);
        int calories = ResourcesCompat.getColor(r, R.color.chart_calories, t);

        int gender = getDevice().getGender();
        // Age in whole years. The millisecond difference is divided as a long before the float
        // cast, so 30.9 years becomes 30, and leap days are not counted.
        float age = ((float) ((new Date().getTime() - getDevice().getBirthday().getTime()) / 365 / 24 / 60 / 60 / 1000));
        float weight = getDevice().getWeight();
        float height = getDevice().getHeight();
        ChartData chartData;

        if (chartIndex == 0) {
            if (dailyData == null) {
                // 25 slots, because the loop below walks from the current hour back to 24 hours
                // earlier.
                dailyData = new ChartData(25);
                Calendar now = Calendar.getInstance();
                // Truncated to the top of the hour, so each slot's hour number is exact and all
                // records from the same hour share it.
                now.set(Calendar.MINUTE, 0);
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);
                long time;
                Calendar earlier = (Calendar) now.clone();
                // Exclusive lower bound. With the hour now at 14:00, the slots run from 14:00
                // today down to 14:00 the previous day, and the bound itself gets no slot.
                earlier.add(Calendar.HOUR_OF_DAY, -25);

                while (now.after(earlier)) {
                    time = now.getTimeInMillis() / 3600000; // 1000 * 60 * 60
                    // The label is built from hour and minute; the minute is 0 after the
                    // truncation above.
                    dailyData.axisValues.add(new AxisValue((float) time).setLabel(getString(R.string.chart_legend_hour, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))));
                    dailyData.basePoints.add(new PointValue((float) time, 0));
                    dailyData.walkingPoints.add(new PointValue((float) time, 0));
                    dailyData.runningPoints.add(new PointValue((float) time, 0));
                    dailyData.caloriePoints.add(new PointValue((float) time, 0));
                    now.add(Calendar.HOUR_OF_DAY, -1);
                }

                // The scan stops at the first record at or before the window start, so
                // getSteps() must list records newest first. Any in-window record that comes
                // after an older one is never counted.
                for (Device.Alarm alarm : getDevice().getSteps()) {
                    // Null records and records whose hour is marked invalid are skipped without
                    // ending the scan.
                    if (alarm == null || alarm.isHourInvalid()) continue;
                    Calendar c = alarm.toCalendar();
                    // Integer division floors the record to its hour, so a record at 09:40 lands
                    // in the 09:00 slot.
                    time = c.getTimeInMillis() / 3600000;
                    if (!c.after(earlier)) {
                        break;
                    }
                    // The record's minute field is summed as walking steps and its second field as
                    // running steps. These totals feed the summary text and the progress bars.
                    dailyData.totalWalkingSteps += alarm.minute;
                    dailyData.totalRunningSteps += alarm.second;

                    // Linear search for the slot with the same hour number, stopping at the first
                    // match. A record whose hour has no slot still counts in the totals above.
                    for (PointValue p : dailyData.walkingPoints) {
                        if (p.getX() == time) {
                            p.set(p.getX(), p.getY() + alarm.minute);
                            break;
                        }
                    }

                    for (PointValue p : dailyData.runningPoints) {
                        if (p.getX() == time) {
                            p.set(p.getX(), p.getY() + alarm.second);
                            break;
                        }
                    }
                }

                // The four lists were filled in the same loop, so index i names the same time slot
                // in each.
                int n = dailyData.caloriePoints.size();

                for (int i = 0; i < n; i++) {
                    PointValue walking = dailyData.walkingPoints.get(i);
                    PointValue running = dailyData.runningPoints.get(i);
                    PointValue burn = dailyData.caloriePoints.get(i);
                    // Each slot's calories come from that slot's walking and running sums and the
                    // profile read above; the results are summed into totalCalories.
                    burn.set(burn.getX(), CalorieCalculator.calculateCalories(gender, age, weight, height, walking.getY(), running.getY()));
                    dailyData.totalCalories += burn.getY();
                }
            }

            chartData = dailyData;
            // This runs on every call, even when dailyData is cached, so the goal and its targets
            // are read fresh each time.
            int goal = getDevice().requestStepGoal();
            // The calorie target treats the step goal as split evenly between walking and running,
            // so a goal of 10000 is costed as 5000 of each.
            float halfGoal = goal / 2F;
            float totalTime = CalorieCalculator.calculateCalories(gender, age, weight, height, halfGoal, halfGoal);

            binding.dailyProgressCalories.setProgress(dailyData.totalCalories);
            binding.dailyProgressCalories.setMaxProgress(totalTime);
            binding.dailyProgressSteps.setProgress(dailyData.totalWalkingSteps + dailyData.totalRunningSteps);
            binding.dailyProgressSteps.setMaxProgress(goal);
            // The calorie percentage uses float division and is then truncated. The step
            // percentage uses int division, so 7499 of a 10000 goal shows 74.
            binding.dailyTextCalories.setText(getString(R.string.tab_health_detail_daily_text_calories, (int) (100 * dailyData.totalCalories / totalTime)));
            binding.dailyTextSteps.setText(getString(R.string.tab_health_detail_daily_text_steps, (100 * (dailyData.totalWalkingSteps + dailyData.totalRunningSteps) / goal)));

            // Both string choices receive the same arguments in this order: calories, total steps,
            // walking steps and running steps. Html.fromHtml applies the markup in the resource.
            binding.dailyTotal.setText(Html.fromHtml(getString(runningEnabled.get() ? R.string.tab_health_detail_daily_total : R.string.tab_health_detail_daily_total_no_running,
                    (int) dailyData.totalCalories,
                    dailyData.totalWalkingSteps + dailyData.totalRunningSteps,
                    dailyData.totalWalkingSteps,
                    dailyData.totalRunningSteps)));
        }
        else if (chartIndex == 1) {
            if (weeklyData == null) {
                // Short weekday names are indexed by Calendar.DAY_OF_WEEK, which runs from 1 to 7,
                // so index 0 of the array is never read.
                String[] labels = new DateFormatSymbols().getShortWeekdays();
                weeklyData = new ChartData(7);
                Calendar now = Calendar.getInstance();
                // Slots start at local midnight, so each day's hour number is the hour of its
                // midnight.
                now.set(Calendar.HOUR_OF_DAY, 0);
                now.set(Calendar.MINUTE, 0);
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);
                long time;
                Calendar earlier = (Calendar) now.clone();
                // Seven slots, from today back to six days ago; the day seven days back is the
                // excluded bound.
                earlier.add(Calendar.DAY_OF_MONTH, -7);

                while (now.after(earlier)) {
                    time = now.getTimeInMillis() / 3600000; // 1000 * 60 * 60
                    // Each slot's label is its weekday name.
                    weeklyData.axisValues.add(new AxisValue((float) time).setLabel(labels[now.get(Calendar.DAY_OF_WEEK)]));
                    weeklyData.basePoints.add(new PointValue((float) time, 0));
                    weeklyData.walkingPoints.add(new PointValue((float) time, 0));
                    weeklyData.runningPoints.add(new PointValue((float) time, 0));
                    weeklyData.caloriePoints.add(new PointValue((float) time, 0));
                    now.add(Calendar.DAY_OF_MONTH, -1);
                }

                for (Device.Alarm alarm : getDevice().getSteps()) {
                    if (alarm == null || alarm.isHourInvalid()) continue;
                    Calendar c = alarm.toCalendar();
                    // Only the hour is cleared. The division by an hour below discards the
                    // minutes, so the record's hour number still equals its day's midnight slot.
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    time = c.getTimeInMillis() / 3600000;
                    // As in the daily loop, the scan ends at the first record that is not after
                    // the bound, so it relies on the same newest-first order.
                    if (!c.after(earlier)) {
                        break;
                    }
                    weeklyData.totalWalkingSteps += alarm.minute;
                    weeklyData.totalRunningSteps += alarm.second;

                    for (PointValue p : weeklyData.walkingPoints) {
                        if (p.getX() == time) {
                            p.set(p.getX(), p.getY() + alarm.minute);
                            break;
                        }
                    }

                    for (PointValue p : weeklyData.runningPoints) {
                        if (p.getX() == time) {
                            p.set(p.getX(), p.getY() + alarm.second);
                            break;
                        }
                    }
                }

                int n = weeklyData.caloriePoints.size();

                for (int i = 0; i < n; i++) {
                    PointValue walking = weeklyData.walkingPoints.get(i);
                    PointValue running = weeklyData.runningPoints.get(i);
                    PointValue burn = weeklyData.caloriePoints.get(i);
                    burn.set(burn.getX(), CalorieCalculator.calculateCalories(gender, age, weight, height, walking.getY(), running.getY()));
                    weeklyData.totalCalories += burn.getY();
                }
            }

            chartData = weeklyData;
            // Weekly averages always divide by 7, with integer division for steps: 20000 steps
            // gives 2857 per day.
            binding.weeklyAverage.setText(Html.fromHtml(getString(runningEnabled.get() ? R.string.tab_health_detail_weekly_average : R.string.tab_health_detail_weekly_average_no_running,
                    (int) (weeklyData.totalCalories / 7),
                    (weeklyData.totalWalkingSteps + weeklyData.totalRunningSteps) / 7,
                    weeklyData.totalWalkingSteps / 7,
                    weeklyData.totalRunningSteps / 7)));
            binding.weeklyTotal.setText(Html.fromHtml(getString(runningEnabled.get() ? R.string.tab_health_detail_weekly_total : R.string.tab_health_detail_weekly_total_no_running,
                    (int) weeklyData.totalCalories,
                    weeklyData.totalWalkingSteps + weeklyData.totalRunningSteps,
                    weeklyData.totalWalkingSteps,
                    weeklyData.totalRunningSteps)));
        }
        else if (chartIndex == 2) {
            if (monthlyData == null) {
                Calendar now = Calendar.getInstance();
                now.set(Calendar.HOUR_OF_DAY, 0);
                now.set(Calendar.MINUTE, 0);
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);
                // Moves to the last day of the current month: first set the first day, then add
                // one month, then subtract one day. In a 30-day month this gives day 30.
                now.set(Calendar.DAY_OF_MONTH, 1);
                now.add(Calendar.MONTH, 1);
                now.add(Calendar.DAY_OF_MONTH, -1);

                long time;
                Calendar earlier = (Calendar) now.clone();
                // This bound is inclusive, unlike in the other ranges: the loop below runs while
                // now is not before day 1.
                earlier.set(Calendar.DAY_OF_MONTH, 1); // one month
                // The number of the last day equals the month's length, so it is the slot count.
                monthlyData = new ChartData(now.get(Calendar.DAY_OF_MONTH));

                // Slots run from the month's last day down to day 1, and days after today are laid
                // out as well.
                while (!now.before(earlier)) {
                    time = now.getTimeInMillis() / 3600000; // 1000 * 60 * 60
                    // Each slot's label is its day number.
                    monthlyData.axisValues.add(new AxisValue((float) time).setLabel(String.valueOf(now.get(Calendar.DAY_OF_MONTH))));
                    monthlyData.basePoints.add(new PointValue((float) time, 0));
                    monthlyData.walkingPoints.add(new PointValue((float) time, 0));
                    monthlyData.runningPoints.add(new PointValue((float) time, 0));
                    monthlyData.caloriePoints.add(new PointValue((float) time, 0));
                    now.add(Calendar.DAY_OF_MONTH, -1);
                }

                for (Device.Alarm alarm : getDevice().getSteps()) {
                    if (alarm == null || alarm.isHourInvalid()) continue;
                    Calendar c = alarm.toCalendar();
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    time = c.getTimeInMillis() / 3600000;
                    // Records on day 1 are kept, because the test is before the bound, not at or
                    // before it.
                    if (c.before(earlier)) {
                        break;
                    }
                    monthlyData.totalWalkingSteps += alarm.minute;
                    monthlyData.totalRunningSteps += alarm.second;

                    for (PointValue p : monthlyData.walkingPoints) {
                        if (p.getX() == time) {
                            p.set(p.getX(), p.getY() + alarm.minute);
                            break;
                        }
                    }

                    for (PointValue p : monthlyData.runningPoints) {
                        if (p.getX() == time) {
                            p.set(p.getX(), p.getY() + alarm.second);
                            break;
                        }
                    }
                }

                int n = monthlyData.caloriePoints.size();

                for (int i = 0; i < n; i++) {
                    PointValue walking = monthlyData.walkingPoints.get(i);
                    PointValue running = monthlyData.runningPoints.get(i);
                    PointValue burn = monthlyData.caloriePoints.get(i);
                    burn.set(burn.getX(), CalorieCalculator.calculateCalories(gender, age, weight, height, walking.getY(), running.getY()));
                    monthlyData.totalCalories += burn.getY();
                }
            }

            chartData = monthlyData;
            // Averages divide by today's day of the month, so they cover only the days elapsed,
            // today included. On day 10, 3000 calories average 300.
            int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            binding.monthlyAverage.setText(Html.fromHtml(getString(runningEnabled.get() ? R.string.tab_health_detail_month_average : R.string.tab_health_detail_month_average_no_running,
                    (int) (monthlyData.totalCalories / dayOfMonth),
                    (monthlyData.totalWalkingSteps + monthlyData.totalRunningSteps) / dayOfMonth,
                    monthlyData.totalWalkingSteps / dayOfMonth,
                    monthlyData.totalRunningSteps / dayOfMonth)));
            binding.monthlyTotal.setText(Html.fromHtml(getString(runningEnabled.get() ? R.string.tab_health_detail_month_total : R.string.tab_health_detail_month_total_no_running,
                    (int) monthlyData.totalCalories,
                    monthlyData.totalWalkingSteps + monthlyData.totalRunningSteps,
                    monthlyData.totalWalkingSteps,
                    monthlyData.totalRunningSteps)));
        }
        else {
            if (monthlyData == null) {
                // Six slots, from the first of this month back to the first of five months
                // earlier; the sixth month back is the excluded bound.
                monthlyData = new ChartData(6);
                // Short month names are indexed by Calendar.MONTH, which counts from 0.
                String[] labels = new DateFormatSymbols().getShortMonths();
                Calendar now = Calendar.getInstance();
                now.set(Calendar.DAY_OF_MONTH, 1);
                now.set(Calendar.HOUR_OF_DAY, 0);
                now.set(Calendar.MINUTE, 0);
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);
                long time;
                Calendar earlier = (Calendar) now.clone();
                earlier.add(Calendar.MONTH, -6);

                while (now.after(earlier)) {
                    time = now.getTimeInMillis() / 3600000; // 1000 * 60 * 60
                    monthlyData.axisValues.add(new AxisValue((float) time).setLabel(labels[now.get(Calendar.MONTH)]));
                    monthlyData.basePoints.add(new PointValue((float) time, 0));
                    monthlyData.walkingPoints.add(new PointValue((float) time, 0));
                    monthlyData.runningPoints.add(new PointValue((float) time, 0));
                    monthlyData.caloriePoints.add(new PointValue((float) time, 0));
                    now.add(Calendar.MONTH, -1);
                }

                for (Device.Alarm alarm : getDevice().getSteps()) {
                    if (alarm == null || alarm.isHourInvalid()) continue;
                    Calendar c = alarm.toCalendar();
                    // The record is moved to midnight of day 1 before its hour number is taken, so
                    // records from the same month group together.
                    c.set(Calendar.DAY_OF_MONTH, 1);
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    time = c.getTimeInMillis() / 3600000;
                    if (!c.after(earlier)) {
                        break;
                    }
                    monthlyData.totalWalkingSteps += alarm.minute;
                    monthlyData.totalRunningSteps += alarm.second;

                    for (PointValue p : monthlyData.walkingPoints) {
                        if (p.getX() == time) {
                            p.set(p.getX(), p.getY() + alarm.minute);
                            break;
                        }
                    }

                    for (PointValue p : monthlyData.runningPoints) {
                        if (p.getX() == time) {
                            p.set(p.getX(), p.getY() + alarm.second);
                            break;
                        }
                    }
                }

                int n = monthlyData.caloriePoints.size();

                for (int i = 0; i < n; i++) {
                    PointValue walking = monthlyData.walkingPoints.get(i);
                    PointValue running = monthlyData.runningPoints.get(i);
                    PointValue burn = monthlyData.caloriePoints.get(i);
                    burn.set(burn.getX(), CalorieCalculator.calculateCalories(gender, age, weight, height, walking.getY(), running.getY()));
                    monthlyData.totalCalories += burn.getY();
                }
            }

            chartData = monthlyData;
            // These averages always divide by 6, however far into the current month it is.
            binding.monthlyAverage.setText(Html.fromHtml(getString(runningEnabled.get() ? R.string.tab_health_detail_monthly_average : R.string.tab_health_detail_monthly_average_no_running,
                    (int) (monthlyData.totalCalories / 6),
                    (monthlyData.totalWalkingSteps + monthlyData.totalRunningSteps) / 6,
                    monthlyData.totalWalkingSteps / 6,
                    monthlyData.totalRunningSteps / 6)));
            binding.monthlyTotal.setText(Html.fromHtml(getString(runningEnabled.get() ? R.string.tab_health_detail_monthly_total : R.string.tab_health_detail_monthly_total_no_running,
                    (int) monthlyData.totalCalories,
                    monthlyData.totalWalkingSteps + monthlyData.totalRunningSteps,
                    monthlyData.totalWalkingSteps,
                    monthlyData.totalRunningSteps)));
        }

        ArrayList<Line> lineCharts = new ArrayList<>();
        // An invisible series over the zero-valued base points. Colour 0 is fully transparent ARGB
        // and the series draws neither lines nor points, while its labels stay enabled for every
        // point.
        Line lineLabels = new Line(chartData.basePoints)
                .setHasLabelsOnlyForSelected(false)
                .setColor(0)
                .setHasLines(false)
                .setHasPoints(false)
                .setFilled(false);
        // Walking steps are drawn with points; a value label appears only for the point the user
        // selects.
        Line walking = new Line(chartData.walkingPoints)
                .setHasLabelsOnlyForSelected(true)
                .setColor(walkingSteps)
                .setPointColor(walkingSteps)
                .setHasLabels(true)
                .setHasPoints(true);
        // Calories are drawn as a filled area with no stroke, at half opacity (128 of 255).
        Line calorie = new Line(chartData.caloriePoints)
                .setStrokeWidth(0)
                .setHasLabelsOnlyForSelected(true)
                .setColor(calories)
                .setFilled(true)
                .setHasPoints(false)
                .setAreaTransparency(128);
        lineCharts.add(lineLabels);
        lineCharts.add(walking);
        lineCharts.add(calorie);

        // The running line is added only when runningEnabled is set, the same flag that chose the
        // summary strings above.
        if (runningEnabled.get()) {
            lineCharts.add(new Line(chartData.runningPoints)
                    .setHasLabelsOnlyForSelected(true)
                    .setColor(runningSteps)
                    .setPointColor(runningSteps)
                    .setHasPoints(true));
        }

        LineChartData lineData = new LineChartData(lineCharts);
        lineData.setValueLabelBackgroundEnabled(true);
        // The bottom axis uses the slot values built above, so its labels are hours, weekdays, day
        // numbers or month names.
        Axis bottom = new Axis(chartData.axisValues).setAutoGenerated(false).setHasLines(true).setTextColor(chartGrid);
        lineData.setAxisXBottom(bottom);
        Axis axisX = new Axis().setAutoGenerated(true).setHasLines(true);

        axisX.setFormatter(new AxisValueFormatter() {
            @Override
            public int formatValueForManualAxis(char[] buffer, AxisValue value) {
                return 0;
            }

            @Override
            public int formatValueForAutoGeneratedAxis(char[] buffer, float value, int autoDecimals) {
                return 0;
            }
        });

        lineData.setAxisYLeft(axisX);
        Axis axisY = new Axis().setAutoGenerated(true).setHasLines(true);

        // The same empty formatter is used for the top axis.
        axisY.setFormatter(new AxisValueFormatter() {
            @Override
            public int formatValueForManualAxis(char[] buffer, AxisValue value) {
                return 0;
            }

            @Override
            public int formatValueForAutoGeneratedAxis(char[] buffer, float value, int autoDecimals) {
                return 0;
            }
        });

        lineData.setAxisXTop(axisY);
        // A new LineChartData replaces the chart's data on every call, even when the ChartData
        // came from the cache.
        binding.chart.setLineChartData(lineData);
        TraceCompat.endSection();
    }

    @Override // Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // binding must be set before onWeeklyClick below, which writes into it.
        binding = FragmentWatchHealthBinding.inflate(inflater, container, false);
        binding.setViewModel(this);
        // The picker holds thousands of steps. Each value is shown as a plural string of value *
        // 1000 steps, so 8 shows as 8000 steps.
        binding.goalsSheet.picker.setFormatter(value -> {
            Resources r = getResources();
            int steps = value * 1000;
            return r.getQuantityString(R.plurals.tab_health_profile_picker_steps, steps, steps);
        });
        // Each row's id comes from guids by position, so rows 0 and 1 have ids 0 and 1.
        // onSaveProfile reads that id as the gender code.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.item_gender, android.R.id.text1, getResources().getStringArray(R.array.genders)) {
            final int[] guids = new int[]{ 0, 1, -1 };

            @Override
            public int getCount() {
                // Hides the last entry of the genders array. Math.max keeps the count at zero if
                // the array is empty.
                return Math.max(0, super.getCount() - 1);
            }

            @Override
            public long getItemId(int position) {
                return guids[position];
            }
        };

        adapter.setDropDownViewResource(R.layout.item_gender_dropdown);
        binding.profileSheet.genderSpinner.setAdapter(adapter);
        binding.chart.setInteractive(true);
        binding.chart.setZoomEnabled(false);
        binding.chart.setValueSelectionEnabled(true);
        // Starts on the weekly tab, which also builds that range's data and sets the chart.
        onWeeklyClick(null);
        return binding.getRoot();
    }

    @Override // Fragment
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created here, from the resource pattern and the default locale, before onResume adds the
        // listener or formats any birthday.
        birthdayFormat = new SimpleDateFormat(getString(R.string.birthday_format), Locale.getDefault());
    }

    @Override // Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after every change of tabIndex and returns early while no view exists.
        tabIndex.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                if (binding == null) {
                    return;
                }
                ObservableInt index = (ObservableInt) sender;
                // Only visible while the daily tab is selected
                binding.chartLegendGoal.animate().alpha((float) (index.get() == 0 ? 1 : 0)).start();
            }
        });
    }

    /**
     * Each tab handler sets tabIndex before loading, so the listener and the legend follow the new
     * tab. It then fades the other two detail layouts to alpha 0 and shows its own.
     */
    public void onDailyClick(View view) {
        tabIndex.set(0);
        loadChartData(0);
        binding.layoutDetailDay.animate().alpha(1).start();
        binding.layoutDetailWeek.animate().alpha(0).start();
        binding.layoutDetailMonth.animate().alpha(0).start();
    }

    /**
     * Same pattern for the weekly range.
     */
    public void onWeeklyClick(View view) {
        tabIndex.set(1);
        loadChartData(1);
        binding.layoutDetailDay.animate().alpha(0).start();
        binding.layoutDetailWeek.animate().alpha(1).start();
        binding.layoutDetailMonth.animate().alpha(0).start();
    }

    /**
     * Same pattern for the monthly range.
     */
    public void onMonthlyClick(View view) {
        tabIndex.set(2);
        loadChartData(2);
        binding.layoutDetailDay.animate().alpha(0).start();
        binding.layoutDetailWeek.animate().alpha(0).start();
        binding.layoutDetailMonth.animate().alpha(1).start();
    }

    /**
     * Opening one sheet collapses the other, so these two handlers never leave both sheets
     * expanded.
     */
    public void onShowGoalsSheet(View view) {
        BottomSheetBehavior.from(binding.goalsSheetPanel).setState(BottomSheetBehavior.STATE_EXPANDED);
        BottomSheetBehavior.from(binding.profileSheetPanel).setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void onShowProfileSheet(View view) {
        BottomSheetBehavior.from(binding.goalsSheetPanel).setState(BottomSheetBehavior.STATE_COLLAPSED);
        BottomSheetBehavior.from(binding.profileSheetPanel).setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Discards the picker edit: the sheet collapses and the device's current goal, in thousands,
     * goes back into the picker.
     */
    public void resetStepTarget(View view) {
        BottomSheetBehavior.from(binding.goalsSheetPanel).setState(BottomSheetBehavior.STATE_COLLAPSED);
        binding.goalsSheet.picker.setValue(getDevice().requestStepGoal() / 1000);
    }

    public void onSaveStepTarget(View view) {
        BottomSheetBehavior.from(binding.goalsSheetPanel).setState(BottomSheetBehavior.STATE_COLLAPSED);
        // Converts picker thousands back to steps, so 9 saves a goal of 9000.
        getDevice().setStepGoal(binding.goalsSheet.picker.getValue() * 1000);
    }

    public void onCancelProfileEdit(View view) {
        BottomSheetBehavior.from(binding.profileSheetPanel).setState(BottomSheetBehavior.STATE_COLLAPSED);
        // Puts every profile field back from the device's stored values.
        binding.profileSheet.genderSpinner.setSelection(toSpinnerIndex(getDevice().getGender()));
        binding.profileSheet.weightInput.setText(getString(R.string.tab_health_profile_body_measurements_text_weight, getDevice().getWeight()));
        binding.profileSheet.heightInput.setText(getString(R.string.tab_health_profile_body_measurements_text_height, getDevice().getHeight()));
        binding.profileSheet.birthdayButton.setText(birthdayFormat.format(getDevice().getBirthday()));
        // Clears the pending birthday, so a later save does not write a date picked before
        // cancelling.
        binding.profileSheet.birthdayButton.setTag(R.id.tag_birthday, null);
    }

    public void onSaveProfile(View view) {
        BottomSheetBehavior.from(binding.profileSheetPanel).setState(BottomSheetBehavior.STATE_COLLAPSED);
        // The selected row's id is the gender code taken from the adapter's guids.
        getDevice().setGender(toIntOrNegative(binding.profileSheet.genderSpinner.getSelectedItemId()));
        // A field that is empty or not a plain integer keeps its stored value; the other fields
        // are still saved.
        try {
            getDevice().setWeight(Integer.parseInt(binding.profileSheet.weightInput.getText().toString()));
        } catch (NumberFormatException ignored) {
        }
        try {
            getDevice().setHeight(Integer.parseInt(binding.profileSheet.heightInput.getText().toString()));
        } catch (NumberFormatException ignored) {
        }
        // The tag is set only by onBirthdayClick and cleared by onCancelProfileEdit. Without a
        // pick it stays null and the stored birthday is left unchanged.
        Date birthday = (Date) binding.profileSheet.birthdayButton.getTag(R.id.tag_birthday);
        if (birthday != null) getDevice().setBirthday(birthday);
    }

    public void onBirthdayClick(View view) {
        Calendar calendar = Calendar.getInstance();
        // The dialog opens on the stored birthday.
        calendar.setTime(getDevice().getBirthday());
        DatePickerDialog picker = new DatePickerDialog(getContext(), android.R.style.Theme_DeviceDefault_Dialog, (p, y, m, d) -> {
            // The dialog's month counts from 0, as Calendar's does. The time of day from the
            // stored birthday is kept.
            calendar.set(y, m, d);
            binding.profileSheet.birthdayButton.setText(birthdayFormat.format(calendar.getTime()));
            binding.profileSheet.birthdayButton.setTag(R.id.tag_birthday, calendar.getTime());
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        picker.setTitle(R.string.tab_health_profile_body_measurements_set_birthday);
        picker.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added here and removed in onPause(), so updates reach this fragment only between those two
        // calls.
        getDevice().addListener(healthListener);
        // Called after addListener, so any report this request prompts can reach healthListener.
        getDevice().requestStatus();
        // Profile fields are filled again from the device's stored values on every resume.
        binding.profileSheet.genderSpinner.setSelection(toSpinnerIndex(getDevice().getGender()));
        binding.profileSheet.birthdayButton.setText(birthdayFormat.format(getDevice().getBirthday()));
        binding.profileSheet.weightInput.setText(getString(R.string.tab_health_profile_body_measurements_text_weight, getDevice().getWeight()));
        binding.profileSheet.heightInput.setText(getString(R.string.tab_health_profile_body_measurements_text_height, getDevice().getHeight()));
        // Passes the current goal and firmware version straight into the listener, without waiting
        // for the device to report them.
        healthListener.onStepGoalChanged(getDevice().requestStepGoal());
        healthListener.onFirmwareVersionRead(getDevice().getFirmwareVersion());
    }

    @Override
    public void onPause() {
        // Removed before the base class's pause work runs.
        getDevice().removeListener(healthListener);
        super.onPause();
    }

    /**
     * Chart state for one range. The five lists run in parallel, with one entry per time slot,
     * newest first. The totals sum every record counted in the range. An instance is rebuilt only
     * after its field is set to null.
     */
    private class ChartData {
        float totalCalories;
        int totalWalkingSteps;
        int totalRunningSteps;
        final ArrayList<PointValue> basePoints;
        final ArrayList<PointValue> walkingPoints;
        final ArrayList<PointValue> runningPoints;
        final ArrayList<PointValue> caloriePoints;
        final ArrayList<AxisValue> axisValues;

        /**
         * count is only the starting capacity of each list; the totals start at zero.
         */
        ChartData(int count) {
            totalCalories = 0;
            totalWalkingSteps = 0;
            totalRunningSteps = 0;
            basePoints = new ArrayList<PointValue>(count);
            walkingPoints = new ArrayList<PointValue>(count);
            runningPoints = new ArrayList<PointValue>(count);
            caloriePoints = new ArrayList<PointValue>(count);
            axisValues = new ArrayList<AxisValue>(count);
        }
    }
}
