/*
 * Robolectric tests that drive MainActivity's dashboard against a local AccountServer and a
 * StandInWatchProtocol watch that the device manager scans for, connects to and pairs with. setUp
 * must run in a fixed order: the server URL and default time zone come first, then the saved
 * device record, advertising and scanning, then the device profile, and the activity is built only
 * once the watch is connected and paired. Each test reaches the dashboard's pager pages through
 * page() and pageFragment(), feeds step records or zone replies through the watch and the
 * activity's shadow, and waits on results with idle(), settle() and await(). The page tests cover
 * the home, health and clock tabs, and the remaining tests cover login, uploads, session checks,
 * permission requests and the scanning notice.
 */
package tw.com.telnotor.smartwatch.ui.dashboard;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import com.zhy.http.okhttp.OkHttpUtils;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.PointValue;
import tw.alrodor.palatis.clockview.ClockView;
import tw.com.telnotor.smartwatch.WusaApplication;
import tw.com.telnotor.smartwatch.binding.DialogLoginBinding;
import tw.com.telnotor.smartwatch.binding.DialogWatchFirstTimeSetupBinding;
import tw.com.telnotor.smartwatch.binding.FragmentWatchBinding;
import tw.com.telnotor.smartwatch.binding.FragmentWatchHealthBinding;
import tw.com.telnotor.smartwatch.binding.FragmentWatchHomeBinding;
import tw.com.telnotor.smartwatch.binding.WatchTimeFragmentBinding;
import tw.com.telnotor.smartwatch.device.Device;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.FoxterService;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.helpers.CalorieCalculator;
import tw.com.telnotor.smartwatch.standin.AccountServer;
import tw.com.telnotor.smartwatch.standin.StandInWatch;
import tw.com.telnotor.smartwatch.standin.StandInWatchProtocol;
import tw.com.telnotor.smartwatch.ui.MainActivity;
import tw.com.telnotor.smartwatch.ui.timezone.TimezoneActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard MainActivity shows for the connected stand-in watch: its home, health and clock tabs. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * The watch advertises under this address, and the saved record and getDeviceByAddress look it
     * up; setUp finds the device only if all three match.
     */
    static final String ADDRESS = "0A:1B:2C:3D:4E:60";
    /**
     * Passed both to the watch and to the saved record's featureMask, so the app treats the watch
     * as one it paired with before.
     */
    static final int SECRET = 4321;
    final WusaApplication app = (WusaApplication) RuntimeEnvironment.getApplication();
    /**
     * Taken in setUp after the default zone is set, so daysAgo, addRecord and the date keys all
     * use that zone.
     */
    Calendar now;
    AccountServer server;
    StandInWatchProtocol watch;
    SmartWatchDevice device;
    /**
     * Kept so tests can pause, resume, stop and start the activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Binding of the DashboardFragment view as first built; a test that rebuilds that view must
     * fetch a new binding instead.
     */
    FragmentWatchBinding dashboard;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer(0);
        // The app reads this property for its API calls; tearDown clears it so the next test gets
        // its own server.
        System.setProperty("smartwatch.api.url", server.url());
        // Set before now is read and before any zone arithmetic, so shifted() and the date buckets
        // work from a known offset.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        now = Calendar.getInstance();
        // Switched on before the watch advertises and the scan starts.
        StandInWatch.radioOn();
        Calendar clock = Calendar.getInstance();
        clock.set(2024, Calendar.MARCH, 5, 13, 7, 30);
        // The 8000-step goal set here is what the home ring's 16000 maximum and the health tab's
        // 8000 maximum are later derived from.
        watch = new StandInWatchProtocol(ADDRESS, "FOXTER", FoxterService.UUID_SERVICE, SECRET, clock).setStepGoal(8000);
        // The record is saved before the scan so the connection manager already knows the watch's
        // feature mask and service when it finds it; the test then waits for isPaired.
        Device record = app.getDevicePreferences().getDevice(ADDRESS);
        record.featureMask = SECRET; // paired before
        record.uuid = FoxterService.UUID_SERVICE;
        record.save();
        watch.advertise();
        app.getDeviceManager().startScan(this);
        // Delivers the scan results posted to the main looper, so getDeviceByAddress can return
        // the device on the next line.
        idle();
        // The cast holds only because the watch advertises the FoxterService UUID that the record
        // also carries.
        device = (SmartWatchDevice) app.getDeviceManager().getDeviceByAddress(ADDRESS);
        device.setGender(1); // the profile: male, 70 kg, 175 cm, 30 years old
        device.setWeight(70);
        device.setHeight(175);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        // Two days earlier puts the thirtieth birthday just in the past, so an age derived from it
        // is 30, the same as kcal's age argument.
        birthday.add(Calendar.DAY_OF_MONTH, -2);
        device.setBirthday(birthday.getTime());
        // Both waits run before the activity is built, so the dashboard starts with a connected,
        // paired watch.
        await(() -> app.getConnectionManager().getConnectedDevice() == device);
        await(device::isPaired);
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The DashboardFragment may be added after setup() returns, so this polls instead of
        // reading it once.
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof DashboardFragment);
        dashboard = DataBindingUtil.getBinding(activity.getSupportFragmentManager().findFragmentById(R.id.content).getView());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("smartwatch.api.url");
    }

    /**
     * Runs every task already queued on the main looper without moving the Robolectric clock
     * forward, so delayed tasks and animations stay pending.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void settle() {
        // Moves the clock forward one second, long enough for the sheet slides and fades these
        // tests check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times, sleeping 10 ms each time (about 3 s in all), and idles the main
        // looper between checks so results posted from network or Bluetooth threads get delivered;
        // a condition already true returns at once.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Checked once more so a timeout fails the test here, not at some later assert.
        assertTrue(done.getAsBoolean());
    }

    /** Turns to the page and gives its fragment's binding. */
    <T extends android.databinding.ViewDataBinding> T page(int position) {
        // Without smooth scrolling the pager switches at once, and idle() lets it create the
        // page's fragment.
        dashboard.pager.setCurrentItem(position, false);
        idle();
        return DataBindingUtil.getBinding(pageFragment(position).getView());
    }

    Fragment pageFragment(int position) {
        // Pager fragments are tagged with their position after the last colon, so ":1" matches
        // page 1 but not page 11.
        for (Fragment f : activity.getSupportFragmentManager().findFragmentById(R.id.content).getChildFragmentManager().getFragments())
            if (f.getTag().endsWith(":" + position))
                return f;
        // Reached when the page has no fragment attached, for example before the pager has made
        // it.
        throw new AssertionError("no page " + position);
    }

    Calendar daysAgo(int days, int hour) {
        // Cloned so that callers never shift now itself.
        Calendar c = (Calendar) now.clone();
        c.add(Calendar.DAY_OF_MONTH, -days);
        // A negative hour keeps now's hour; callers pass -1 when only the day matters.
        if (hour >= 0)
            c.set(Calendar.HOUR_OF_DAY, hour);
        return c;
    }

    void addRecord(Calendar at, int hour, int walking, int running) {
        // Calendar months count from zero, so one is added; for example Calendar.MARCH, which is
        // 2, is sent as 3. Tests pass hour -1 for a whole day's total instead of one hour.
        watch.addStepRecord(at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1, at.get(Calendar.DAY_OF_MONTH), hour, walking, running);
    }

    static float kcal(float walking, float running) {
        // The fixed arguments match the profile set in setUp (gender 1, 30 years, 70 kg, 175 cm),
        // so the result equals what the app computes from the device.
        return CalorieCalculator.calculateCalories(1, 30, 70, 175, walking, running);
    }

    @Test
    public void homeTabShowsTheWatchTimeTodaysStepsAndTheGoalRing() throws Exception {
        String[] titles = activity.getResources().getStringArray(R.array.navbar_titles);
        // Only the first five tabs are checked, each against its title in the same position.
        for (int i = 0; i < 5; i++)
            assertEquals(titles[i], ((TextView) dashboard.tabLayout.getTabAt(i).findViewById(R.id.title)).getText().toString());
        // Gives the home page's subtitle; the clock test checks the third title the same way.
        assertEquals(activity.getResources().getStringArray(R.array.dashboard_titles)[0], dashboard.subtitleText.getText().toString());
        FragmentWatchHomeBinding home = page(0);

        Calendar shown = Calendar.getInstance();
        shown.set(2024, Calendar.MARCH, 5, 13, 7, 30);
        device.syncClock(shown); // the watch shows 13:07
        // syncClock writes the time and getDeviceTime reads it back; idle() delivers the reply to
        // the home tab.
        device.getDeviceTime();
        idle();
        assertEquals("Tue, 5 Mar 2024 13:07", home.datetime.getText().toString());
        // The hour hand turns on a 12-hour dial, so 13:07 gives 1 + 7/60 ≈ 1.117.
        assertEquals(1 + 7 / 60f, home.logoWatch.getHandValue(0), 0.001);
        assertEquals(7, home.logoWatch.getHandValue(1), 0.001);

        // Hour -1 makes this a day total: 3000 walking plus 500 running, or 3500 steps.
        addRecord(now, -1, 3000, 500); // today's total
        watch.sendStepRecords();
        idle();
        // Shows the combined 3500 steps and the calories cut to a whole number.
        assertEquals(activity.getString(R.string.tab_health_profile_body_measurements_health, 3500, (int) kcal(3000, 500)),
                home.health.getText().toString());
        assertEquals(16000, home.progressHealth.getMaxProgress(), 0); // twice the watch's 8000-step goal
        assertEquals(3500, home.progressHealth.getProgress(), 0);
        device.setStepGoal(2000);
        idle();
        // A 2000-step goal doubles to a 4000 maximum, rescaling the ring with no new records.
        assertEquals(4000, home.progressHealth.getMaxProgress(), 0);

        home.actionButton.performClick();
        // The action button opens DevicesActivity, seen as the next started intent on the shadow.
        Intent devices = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicesActivity.class.getName(), devices.getComponent().getClassName());

        page(3); // the pager destroys the home page's view; back on it, the new view has its dial and hands
        home = page(0);
        // dial and hands are private, so reflection is the only way to check the rebuilt
        // ClockView; index 1 of hands is the minute hand that getHandValue(1) reads.
        Field dial = ClockView.class.getDeclaredField("dial"), hands = ClockView.class.getDeclaredField("hands");
        dial.setAccessible(true);
        hands.setAccessible(true);
        assertNotNull(dial.get(home.logoWatch));
        assertNotNull(((Object[]) hands.get(home.logoWatch))[1]);
    }

    /** The link lost, the home tab's hands wander until the watch's time is read again; pausing the tab stops them. */
    @Test
    public void homeTabsWanderingHandsStopWhilePaused() throws Exception {
        page(0);
        // hourAgo's animator is private to WatchHomeFragment, so it is read by reflection from the
        // live page fragment.
        Field field = WatchHomeFragment.class.getDeclaredField("hourAnimator");
        field.setAccessible(true);
        android.animation.ValueAnimator hands = (android.animation.ValueAnimator) field.get(pageFragment(0));
        device.close(); // the home tab hears of it before the watch is connected again
        // Runs queued tasks one at a time, at most 20, and stops once the animator starts, before
        // any reconnect can read the watch's time and stop the hands.
        for (int i = 0; i < 20 && !hands.isRunning(); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(hands.isRunning());
        controller.pause();
        // Pausing the activity must stop the animator.
        assertFalse(hands.isRunning());
    }

    /** Makes an account and logs in, from the login dialog that the dashboard opens for a paired watch with none. */
    void logInFromTheDashboard() throws Exception {
        android.support.v4.app.FragmentManager fm = activity.getSupportFragmentManager();
        // The dashboard opens this dialog after its session check finds no account.
        await(() -> fm.findFragmentByTag("user_login_dialog") != null);
        DialogLoginBinding login = DataBindingUtil.getBinding(fm.findFragmentByTag("user_login_dialog").getView());
        // Register opens the profile form as a second dialog; idle() commits it so its binding can
        // be read.
        login.registerButton.performClick();
        idle();
        DialogWatchFirstTimeSetupBinding form = DataBindingUtil.getBinding(fm.findFragmentByTag("user_profile_dialog").getView());
        form.textEmail.setText("ann@example.com");
        form.textPassword.setText("pw");
        // The password and its confirmation must match, and the weight, height and goal fill the
        // form with the same profile the device already holds.
        form.textConfirmPassword.setText("pw");
        form.textWeight.setText("70");
        form.textHeight.setText("175");
        form.textGoals.setText("8000");
        form.registerButton.performClick();
        // Waits for the server to store the new account before logging in with it.
        await(() -> server.user("ann@example.com") != null);
        // The login dialog is still open under the form, so its binding from before is used again.
        login.textEmail.setText("ann@example.com");
        login.textPassword.setText("pw");
        login.loginButton.performClick();
        // A positive registered id is the sign that the device now holds the login's result.
        await(() -> device.getRegisteredId() > 0);
    }

    @Test
    public void aPairedWatchWithNoAccountLogsInFromTheDashboard() throws Exception {
        // A privacy text with version 1 is set before login, so a privacy dialog is expected once
        // login ends.
        server.setPrivacy("en", "Policy", "<p>v1</p>", 1);
        logInFromTheDashboard();
        // The API token stored on the device must be the one the server issued for this account.
        assertEquals(server.user("ann@example.com").token, device.getApiToken());
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("privacy_dialog") != null);
    }

    /** Logged in, the home tab uploads the day's steps under the watch's server id and the profile as it changes. */
    @Test
    public void homeTabUploadsTheStepsAndTheProfile() throws Exception {
        logInFromTheDashboard();
        controller.pause().resume(); // back in the app: the session check reads the account's devices
        // The server id arrives only with the session check's list of the account's devices.
        await(() -> !TextUtils.isEmpty(device.getServerId()));

        addRecord(now, -1, 3000, 500);
        addRecord(daysAgo(1, -1), -1, 2100, 0); // an older day's record: today's count is not sent under its date
        watch.sendStepRecords();
        // The date key has no zero padding, so a month of 3 and day 5 appear as "-3-5".
        String today = now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH);
        // Waits on the first device that the server holds for this account.
        await(() -> server.devices().get(0).steps.containsKey(today));
        assertEquals(3500, (int) server.devices().get(0).steps.get(today));
        device.setWeight(72); // the weight
        await(() -> server.user("ann@example.com").weight == 72);
        // The height is still the 175 from the registration form; only the weight was sent again.
        assertEquals(175, server.user("ann@example.com").height);
        device.setStepGoal(2000); // a goal below the day's count
        idle();
        controller.pause().resume(); // the home tab's replay sends today's record again, under its own date
        idle();
        // Waits for every OkHttp call to end, so an upload still in flight cannot add a key after
        // the check.
        await(() -> OkHttpUtils.getClient().dispatcher().runningCallsCount() == 0);
        // Only today's key is present: the older day's record was not uploaded under today's date
        // or its own.
        assertEquals(Collections.singleton(today), server.devices().get(0).steps.keySet());
        assertEquals(3500, (int) server.devices().get(0).steps.get(today)); // the whole count, not the goal
    }

    /** The session check answers after the app has left: no dialog then, and the login dialog once it is back. */
    @Test
    public void aSessionAnswerAfterTheAppLeftOpensTheLoginOnItsReturn() throws Exception {
        android.support.v4.app.FragmentManager fm = activity.getSupportFragmentManager();
        await(() -> fm.findFragmentByTag("user_login_dialog") != null); // the first check's answer
        // commitNow removes the dialog at once, so a dialog found later must come from a new
        // session check.
        fm.beginTransaction().remove(fm.findFragmentByTag("user_login_dialog")).commitNow();
        synchronized (server) { // the server answers the next check only once the app has left
            // The resume sends a new session check, and the pause and stop take the activity away
            // before the held reply can come back.
            controller.pause().resume().pause().stop();
        }
        await(() -> OkHttpUtils.getClient().dispatcher().runningCallsCount() == 0);
        idle();
        // The answer arrived while the activity was stopped, so no dialog was shown.
        assertNull(fm.findFragmentByTag("user_login_dialog"));
        controller.start().resume();
        // Starting and resuming again must bring the login dialog.
        await(() -> fm.findFragmentByTag("user_login_dialog") != null);
    }

    /** A refused Bluetooth/location permission brings its explanation; back in the app, it is not asked for again. */
    @Test
    public void aRefusedPermissionIsNotAskedForOnEachReturn() {
        // With the permission denied, the resume below makes the activity ask for its permissions.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        controller.pause().resume();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Answers the request with its third permission refused; the three results assume the
        // request asked for three permissions.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The refusal brings a dialog explaining why the permission is needed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        controller.pause().resume();
        // The same request object means the second resume asked for nothing new.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    /** With scanning off, the notice shows on the view that the dashboard builds again when the user comes back to it. */
    @Test
    public void theScanningOffNoticeShowsOnARebuiltView() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth disabled, stopping the scan makes the dashboard show its notice; settle()
        // lets the fade finish.
        app.getDeviceManager().stopScan(null);
        settle();
        assertEquals(1f, dashboard.bleScanningDisabledText.getAlpha(), 0.01f);
        android.support.v4.app.FragmentManager fm = activity.getSupportFragmentManager();
        // Replacing the dashboard and putting it on the back stack destroys its view but keeps the
        // fragment.
        fm.beginTransaction().replace(R.id.content, new Fragment()).addToBackStack(null).commit();
        idle();
        // Going back makes the dashboard build a new view, whose binding must be read afresh
        // instead of using dashboard.
        fm.popBackStack();
        settle();
        FragmentWatchBinding rebuilt = DataBindingUtil.getBinding(fm.findFragmentById(R.id.content).getView());
        assertEquals(1f, rebuilt.bleScanningDisabledText.getAlpha(), 0.01f);
    }

    /** Hourly, daily and per-day-of-month buckets hold the watch's hourly records; day totals are left out. */
    @Test
    public void healthChartsBucketTheRecordsAndTotalThem() {
        Calendar hourAgo = (Calendar) now.clone();
        // Near midnight this hour falls on the previous day, a case the daily asserts allow for.
        hourAgo.add(Calendar.HOUR_OF_DAY, -1);
        addRecord(now, now.get(Calendar.HOUR_OF_DAY), 400, 40);
        addRecord(hourAgo, hourAgo.get(Calendar.HOUR_OF_DAY), 600, 60);
        addRecord(now, -1, 9999, 999); // a day total, not an hour
        // Two records two days ago, at 15:00 and 9:00, add up to 1500 for that day.
        addRecord(daysAgo(2, -1), 15, 1000, 0);
        addRecord(daysAgo(2, -1), 9, 500, 0);
        // Nine days back lies outside the 7-day chart and falls in the monthly chart only when the
        // month is the same.
        addRecord(daysAgo(9, -1), 10, 700, 0);
        watch.sendStepRecords();
        FragmentWatchHealthBinding health = page(1);

        health.layoutTabs.getChildAt(0).performClick(); // the last 25 hours
        List<PointValue> walking = health.chart.getLineChartData().getLines().get(1).getValues();
        assertEquals(25, walking.size());
        // Points run newest first: index 0 is the current hour and index 1 the hour before.
        assertEquals(400, walking.get(0).getY(), 0);
        assertEquals(600, walking.get(1).getY(), 0);
        // The percentage is integer arithmetic: 100 × 1100 / 8000 = 13 after truncation, the 9999
        // day total having no part in it.
        assertEquals(activity.getString(R.string.tab_health_detail_daily_text_steps, 100 * 1100 / 8000), health.dailyTextSteps.getText().toString());
        assertEquals(1100, health.dailyProgressSteps.getProgress(), 0); // walking and running
        assertEquals(8000, health.dailyProgressSteps.getMaxProgress(), 0);
        // The calories progress is the sum for the two hourly records.
        assertEquals(kcal(400, 40) + kcal(600, 60), health.dailyProgressCalories.getProgress(), 0.01);

        health.layoutTabs.getChildAt(1).performClick(); // the last 7 days, by day
        walking = health.chart.getLineChartData().getLines().get(1).getValues();
        assertEquals(7, walking.size());
        // Index 0 is today: 400 + 600 = 1000 when the hour before is still today, or only 400 when
        // it fell on yesterday.
        assertEquals(hourAgo.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH) ? 1000 : 400, walking.get(0).getY(), 0);
        // Index 2 is two days back, 1000 + 500 = 1500.
        assertEquals(1500, walking.get(2).getY(), 0);
        // Walking totals 400 + 600 + 1500 = 2500, running 40 + 60 = 100, and steps 2600; the 9999
        // day total and the nine-day-old record are left out.
        assertEquals(android.text.Html.fromHtml(activity.getString(R.string.tab_health_detail_weekly_total_no_running, (int) totalKcal(health), 2600, 2500, 100)).toString(),
                health.weeklyTotal.getText().toString());

        health.layoutTabs.getChildAt(2).performClick(); // this month, by day
        walking = health.chart.getLineChartData().getLines().get(1).getValues();
        // One point for each day of the current month.
        assertEquals(now.getActualMaximum(Calendar.DAY_OF_MONTH), walking.size());
        // The last point is labelled "1", so the month runs from its last day back to its first.
        assertEquals("1", new String(health.chart.getLineChartData().getAxisXBottom().getValues().get(walking.size() - 1).getLabelAsChars()));
        int month = 0, monthRunning = 0;
        // Only records in now's month count, so early in a month the two- and nine-day-old records
        // drop out.
        Object[][] records = {{now, 400, 40}, {hourAgo, 600, 60}, {daysAgo(2, -1), 1500, 0}, {daysAgo(9, -1), 700, 0}};
        for (Object[] r : records)
            if (((Calendar) r[0]).get(Calendar.MONTH) == now.get(Calendar.MONTH)) {
                month += (int) r[1];
                monthRunning += (int) r[2];
            }
        assertEquals(month, sum(walking), 0);
        // The monthly text shows the calories cut to a whole number and steps that include
        // running.
        assertEquals(android.text.Html.fromHtml(activity.getString(R.string.tab_health_detail_month_total_no_running, (int) totalKcal(health), month + monthRunning)).toString(),
                health.monthlyTotal.getText().toString());

        ((WatchHealthFragment) pageFragment(1)).runningEnabled.set(true);
        // Going back to the hourly tab after enabling running rebuilds the chart with the running
        // line.
        health.layoutTabs.getChildAt(0).performClick();
        Line running = health.chart.getLineChartData().getLines().get(3);
        assertEquals(ContextCompat.getColor(activity, R.color.chart_running), running.getColor());
        // Index 0 is the current hour's 40 running steps.
        assertEquals(40, running.getValues().get(0).getY(), 0);
    }

    static float sum(List<PointValue> points) {
        float total = 0;
        for (PointValue p : points)
            total += p.getY();
        return total;
    }

    static float totalKcal(FragmentWatchHealthBinding health) {
        // Sums the calories line, which the weekly and monthly texts show as a whole number.
        return sum(health.chart.getLineChartData().getLines().get(2).getValues());
    }

    /** The goal sheet's picker, in thousands, sets the daily goal on the watch; cancel puts the stored goal back. */
    @Test
    public void stepGoalSheetSetsTheWatchsGoal() throws Exception {
        FragmentWatchHealthBinding health = page(1);
        health.goalButton.performClick();
        settle();
        // settle() lets the sheet finish sliding before its state is read.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(health.goalsSheetPanel).getState());
        // The picker counts thousands, so the 8000 goal shows as 8 and 12 means 12000.
        assertEquals(8, health.goalsSheet.picker.getValue());
        health.goalsSheet.picker.setValue(12);
        health.goalsSheet.saveButton.performClick();
        await(() -> watch.stepGoal() == 12000);
        // Reads the goal back from the device, which must agree with the watch.
        assertEquals(12000, device.requestStepGoal());
        settle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(health.goalsSheetPanel).getState());

        health.goalButton.performClick();
        health.goalsSheet.picker.setValue(3);
        health.goalsSheet.cancelButton.performClick();
        // Cancel puts the picker back to the stored 12 instead of the 3 last picked.
        assertEquals(12, health.goalsSheet.picker.getValue());
        // The cancelled pick never reached the watch.
        assertEquals(12000, watch.stepGoal());
    }

    /** The profile sheet shows and saves gender, weight, height and birthday into their own places. */
    @Test
    public void profileSheetEditsTheProfile() {
        FragmentWatchHealthBinding health = page(1);
        health.profileButton.performClick();
        settle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(health.profileSheetPanel).getState());
        // The spinner's item id matches the gender set in setUp.
        assertEquals(1, health.profileSheet.genderSpinner.getSelectedItemId());
        assertEquals("70", health.profileSheet.weightInput.getText().toString());
        assertEquals("175", health.profileSheet.heightInput.getText().toString());

        health.profileSheet.genderSpinner.setSelection(0);
        health.profileSheet.weightInput.setText("55");
        health.profileSheet.heightInput.setText("162");
        health.profileSheet.birthdayButton.performClick();
        idle();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, Calendar.JUNE, 15);
        // The dialog's positive button hands the picked date to the profile sheet.
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Saving writes all four fields to the device at once.
        health.profileSheet.saveText.performClick();
        settle();
        assertEquals(0, device.getGender());
        assertEquals(55, device.getWeight());
        assertEquals(162, device.getHeight());
        Calendar born = Calendar.getInstance();
        born.setTime(device.getBirthday());
        assertEquals(1990, born.get(Calendar.YEAR));
        assertEquals(Calendar.JUNE, born.get(Calendar.MONTH));
        assertEquals(15, born.get(Calendar.DAY_OF_MONTH));
        // The sheet collapses after saving.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(health.profileSheetPanel).getState());

        device.setWeight(80); // a change from elsewhere shows in the weight field
        idle();
        assertEquals("80", health.profileSheet.weightInput.getText().toString());

        health.profileSheet.weightInput.setText(""); // a cleared weight keeps the stored one
        health.profileSheet.heightInput.setText("170");
        health.profileSheet.saveText.performClick();
        // The weight stays at 80 while the height from the same save is stored.
        assertEquals(80, device.getWeight());
        assertEquals(170, device.getHeight());
    }

    /** Phone time, hands set by dragging, the watch's zone and the home zone, each reaching the watch. */
    @Test
    public void clockTabSetsTheWatchsTimeAndZones() throws Exception {
        WatchTimeFragmentBinding clock = page(2);
        // Turning to the clock page changes the subtitle to the third dashboard title.
        assertEquals(activity.getResources().getStringArray(R.array.dashboard_titles)[2], dashboard.subtitleText.getText().toString());

        clock.frameSecond.performClick(); // phone time
        // Time mode 0 is phone time, which the watch receives within a 5 s tolerance.
        assertEquals(0, device.getTimeMode());
        await(() -> Math.abs(System.currentTimeMillis() - watch.clock().getTimeInMillis()) < 5000);

        clock.frameThird.performClick(); // hands
        // Time mode 1 is the mode in which hands are set by dragging.
        assertEquals(1, device.getTimeMode());
        Calendar shown = Calendar.getInstance();
        shown.set(2024, Calendar.MARCH, 5, 13, 7, 30);
        device.syncClock(shown); // the watch shows 13:07
        device.getDeviceTime();
        // The minute hand reading 7 shows the watch's time has been read back into the dial.
        await(() -> clock.clockView.getHandValue(1) == 7);
        // 7/60 of a turn is the :07 position and half a turn is :30.
        drag(clock.clockView, 7 / 60f, 0.5f); // the minute hand from :07 to :30
        settle();
        await(() -> watch.clock().get(Calendar.MINUTE) == 30);
        // Moving the minute hand leaves the hour at 13.
        assertEquals(13, watch.clock().get(Calendar.HOUR_OF_DAY));
        settle();
        assertEquals(30, clock.clockView.getHandValue(1), 0.001); // the dial shows the time written, not the one before

        clock.frameFirst.performClick(); // the watch's zone
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimezoneActivity.class.getName(), pick.getComponent().getClassName());
        // Returns the picked zone the way TimezoneActivity would.
        reply(pick, "Asia/Tokyo");
        assertEquals("Asia/Tokyo", device.getTimeZone().getID());
        // Picking the watch's zone switches to time mode 2.
        assertEquals(2, device.getTimeMode());
        // The watch's clock must show Tokyo's wall time, read as an instant in the default zone.
        await(() -> Math.abs(shifted("Asia/Tokyo") - watch.clock().getTimeInMillis()) < 5000);

        clock.layoutActions.performClick(); // the home zone
        reply(shadowOf(activity).getNextStartedActivity(), "Europe/Paris");
        assertEquals("Europe/Paris", device.getHomeTimeZone().getID());
        // The label shows the home zone's id.
        assertEquals("Europe/Paris", clock.labelText.getText().toString());
        await(() -> watch.homeTime() != null);
        // The home time the watch holds must match Paris wall time to within 5 s.
        assertEquals((double) shifted("Europe/Paris"), (double) watch.homeTime().getTimeInMillis(), 5000);
    }

    /** The instant the watch's wall time in the zone stands for here, where the watch reads it. */
    static long shifted(String zone) {
        long t = System.currentTimeMillis();
        // Adds the zone's offset and takes away the default's: Tokyo at UTC+9 against Taipei at
        // UTC+8 gives t plus one hour.
        return t + TimeZone.getTimeZone(zone).getOffset(t) - TimeZone.getDefault().getOffset(t);
    }

    void reply(Intent request, String zone) {
        // The result carries the zone id under "timezone"; idle() lets the activity handle it.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("timezone", zone));
        idle();
    }

    /** Touches the dial at one turn fraction and moves to another, as a finger dragging the hand there. */
    static void drag(ClockView view, float from, float to) {
        // The same time serves as down time and event time for every event in the drag.
        long t = SystemClock.uptimeMillis();
        // Touches land on a circle of radius 100 pixels around the view's centre.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f, r = 100;
        float[] turns = {from, to};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE};
        for (int i = 0; i < 2; i++) {
            // A fraction of a turn becomes an angle from twelve o'clock going clockwise; screen y
            // grows downward, hence cy minus the cosine. For example half a turn gives a = π, so x
            // = cx and y = cy + 100, the bottom of the dial.
            double a = turns[i] * 2 * Math.PI;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], (float) (cx + r * Math.sin(a)), (float) (cy - r * Math.cos(a)), 0));
        }
        // The release always lands at the half-turn point, the bottom of the dial, whatever to is;
        // this matches the drag's end only when to is 0.5.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cx, cy + r, 0));
    }
}
