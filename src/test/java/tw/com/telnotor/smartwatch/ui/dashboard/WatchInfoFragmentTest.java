/*
 * Robolectric tests of WatchInfoFragment: each builds a TabsOnTheDashboard with a stored secret,
 * opens tab 4 and reads the tab's views. tearDown closes that setup, so the account server stops
 * between tests. Firmware updates are driven by clicks, a chooser result and DFU broadcasts sent
 * synchronously through LocalBroadcastManager, with due() giving the UI one frame after each.
 */
package tw.com.telnotor.smartwatch.ui.dashboard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.NordicDfuService;
import tw.com.telnotor.smartwatch.foxter.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.telnotor.smartwatch.ui.dashboard.TabsOnTheDashboard.idle;

/** The info tab on the dashboard, with the stand-in watch connected. */
@RunWith(RobolectricTestRunner.class)
public class WatchInfoFragmentTest {
    TabsOnTheDashboard tabs;
    WatchInfoFragment tab;

    /**
     * tabs stays null if the constructor throws, which tearDown checks.
     */
    void open(int storedSecret) throws Exception {
        tabs = new TabsOnTheDashboard(storedSecret);
        tab = tabs.tab(4, WatchInfoFragment.class);
    }

    @After
    public void tearDown() {
        if (tabs != null)
            tabs.close();
    }

    /**
     * Needs the tab's view to exist, and the id must name a TextView.
     */
    String text(int id) {
        return tab.getView().<TextView>findViewById(id).getText().toString();
    }

    @Test
    public void eachValueShowsInItsOwnRow() throws Exception {
        open(TabsOnTheDashboard.SECRET);
        // Firmware version and model arrive after the tab opens, so they are waited for before any
        // row is read.
        TabsOnTheDashboard.await(() -> text(R.id.text_fwver).length() > 0 && text(R.id.text_model).length() > 0);
        assertEquals(TabsOnTheDashboard.ADDRESS, text(R.id.text_bdaddr));
        assertEquals("87%", text(R.id.text_battery));
        assertEquals("FT601 rev B", text(R.id.text_model));
        assertEquals("1.2.3", text(R.id.text_fwver));
        assertEquals(String.valueOf(TabsOnTheDashboard.SECRET), text(R.id.text_secret));
        assertEquals("2.1.0", text(R.id.text_appver));
        // A paired watch hides the pair icon.
        assertEquals(View.GONE, tab.getView().findViewById(R.id.icon_pair).getVisibility());
    }

    AlertDialog enterPasskey(int hour, int minute) {
        // The passkey dialog is the latest dialog shown; the same object is returned so callers
        // can read its field errors and whether it still shows.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.<EditText>findViewById(R.id.input_hour).setText(String.valueOf(hour));
        dialog.<EditText>findViewById(R.id.input_minute).setText(String.valueOf(minute));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /** Unpaired (the watch refused the stored secret): the info icon pairs with the time the watch shows, 1:07. */
    @Test
    public void pairsFromTheInfoTabWithThePasskey() throws Exception {
        // 1234 is not SECRET, so the watch is connected but unpaired and the icon shows.
        open(1234);
        final View pair = tab.getView().findViewById(R.id.icon_pair);
        assertEquals(View.VISIBLE, pair.getVisibility());
        pair.performClick();
        idle();
        // 2:30 is not the watch's time: the hour field shows the wrong-passkey error and the
        // device stays unpaired.
        AlertDialog dialog = enterPasskey(2, 30);
        assertEquals(tab.getString(R.string.dialog_pairing_error_wrong_passkey), dialog.<EditText>findViewById(R.id.input_hour).getError().toString());
        assertFalse(tabs.device.isPaired());

        // The right time closes the dialog, pairs the device and shows SECRET in the secret row.
        dialog = enterPasskey(1, 7);
        assertFalse(dialog.isShowing());
        assertTrue(tabs.device.isPaired());
        assertEquals(String.valueOf(TabsOnTheDashboard.SECRET), text(R.id.text_secret));
        assertEquals(View.GONE, pair.getVisibility());
    }

    /** Lets one frame pass. */
    static void due() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    void dfuEvent(Intent event) {
        // sendBroadcastSync delivers to registered receivers before it returns; the address extra
        // names the watch these tests set up.
        LocalBroadcastManager.getInstance(tabs.app).sendBroadcastSync(event.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, TabsOnTheDashboard.ADDRESS));
        due();
    }

    /** Pick a zip, the DFU library runs it on the watch through NordicDfuService, its events show, the button aborts. */
    @Test
    public void firmwareUpdateRunsThroughTheDfuLibrary() throws Exception {
        open(TabsOnTheDashboard.SECRET);
        final TextView button = tab.getView().findViewById(R.id.button_dfu);
        button.performClick();
        // The click starts a chooser for a result; its wrapped intent asks for application/zip.
        final Intent chooser = shadowOf(tabs.activity).getNextStartedActivityForResult().intent;
        assertEquals("application/zip", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        final Uri zip = Uri.parse("content://files/firmware.zip");
        // Cleared so the next started service read below is the one the update starts.
        shadowOf(tabs.app).clearStartedServices();
        for (android.os.Looper looper : ShadowLooper.getAllLoopers()) // the dashboard goes once the connection manager hears the watch left for the update
            if ("WusaConnMgr".equals(looper.getThread().getName()))
                shadowOf(looper).pause();
        // Delivers the picked zip as the chooser's result; 600 ms of virtual time lets the tab
        // start the update.
        shadowOf(tabs.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(zip));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        final Intent run = shadowOf(tabs.app).getNextStartedService();
        assertEquals(NordicDfuService.class.getName(), run.getComponent().getClassName());
        assertEquals(zip, run.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
        assertEquals(TabsOnTheDashboard.ADDRESS, run.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // While the update runs, the button reads cancel and the status reads preparing.
        assertEquals(tabs.app.getString(android.R.string.cancel), button.getText().toString());
        assertEquals(tab.getString(R.string.dfu_status_preparing), text(R.id.status_dfu));

        // Progress 40 on part 2 of 2 must set the bar to 50 and its secondary progress to 40.
        dfuEvent(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, 40)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 2).putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 2));
        final ProgressBar progress = tab.getView().findViewById(R.id.progress_dfu);
        assertEquals(50, progress.getProgress());
        assertEquals(40, progress.getSecondaryProgress());

        // Records the action of each BROADCAST_ACTION, to see what the cancel click asks of the
        // DFU library.
        final List<Integer> actions = new ArrayList<>();
        LocalBroadcastManager.getInstance(tabs.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { actions.add(intent.getIntExtra(DfuBaseService.EXTRA_ACTION, 0)); }
        }, new IntentFilter(DfuBaseService.BROADCAST_ACTION));
        // Clicking during the update sends exactly one abort and shows aborting; the aborted
        // progress event then shows aborted.
        button.performClick();
        due();
        assertEquals(tab.getString(R.string.dfu_status_aborting), text(R.id.status_dfu));
        assertEquals(Collections.singletonList(DfuBaseService.ACTION_ABORT), actions);
        dfuEvent(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_ABORTED));
        assertEquals(tab.getString(R.string.dfu_status_aborted), text(R.id.status_dfu));
        button.performClick(); // picks a file again
        assertNotNull(shadowOf(tabs.activity).getNextStartedActivityForResult());
    }
}
