/*
 * Robolectric tests that work the dashboard's settings tab through its views, then read the
 * outcome from tabs.device and tabs.watch. One test also goes the other way: it changes
 * tabs.device and checks that the views follow. setUp builds a fresh TabsOnTheDashboard before
 * each test and takes the WatchSettingsFragment at tab 3 from it. tearDown closes it and skips the
 * close when setUp threw before tabs was assigned. The idle calls between a click and an assertion
 * let queued work finish before its result is read.
 */
package tw.com.telnotor.smartwatch.ui.dashboard;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.view.PopupMenuHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.telnotor.smartwatch.ui.dashboard.TabsOnTheDashboard.idle;

/** The settings tab on the dashboard, with the stand-in watch connected. */
@RunWith(RobolectricTestRunner.class)
public class WatchSettingsFragmentTest {
    /**
     * Shared by the helpers and the tests: assertions read its device and watch, and Robolectric
     * shadows act on its app and activity.
     */
    TabsOnTheDashboard tabs;
    WatchSettingsFragment tab;

    @Before
    public void setUp() throws Exception {
        tabs = new TabsOnTheDashboard(TabsOnTheDashboard.SECRET);
        tab = tabs.tab(3, WatchSettingsFragment.class);
    }

    @After
    public void tearDown() {
        if (tabs != null)
            tabs.close();
    }

    <T extends View> T view(int id) {
        // The generic return lets a caller choose the view type, as in
        // this.<RecyclerView>view(...); a wrong choice fails with ClassCastException where the
        // result is used.
        return tab.getView().findViewById(id);
    }

    View item(int list, int position) {
        idle(); // a change relays the list out
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so a
        // position with no bound row ends in a NullPointerException here.
        return this.<RecyclerView>view(list).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void switchesReachTheirWatchSettings() {
        view(R.id.switch_emergency).performClick(); // on from the start
        view(R.id.switch_notify).performClick();
        view(R.id.switch_heart_rate).performClick();
        // Lets the work the three clicks queued reach tabs.device before the three flags are read.
        idle();
        assertFalse(tabs.device.isAutoSleep());
        assertTrue(tabs.device.isSyncEnabled());
        assertTrue(tabs.device.isNotificationsEnabled());
        assertEquals(View.VISIBLE, view(R.id.notifications).getVisibility());

        tabs.device.setSyncEnabled(false); // and back from the device
        idle();
        // Turning sync off on the device unchecks switch_notify and hides the notifications list,
        // so that switch follows the sync flag both ways.
        assertFalse(this.<CompoundButton>view(R.id.switch_notify).isChecked());
        assertEquals(View.GONE, view(R.id.notifications).getVisibility());
    }

    @Test
    public void tilesAskForAccessThenFilterTheWatch() {
        // Notifications must be on first; otherwise the notifications list stays GONE and item
        // finds no rows to tap.
        view(R.id.switch_notify).performClick();
        idle();
        // These grants let taps on tiles 0 and 1 go straight to the watch filter; tile 7 still
        // needs the secure setting written below.
        shadowOf(tabs.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.READ_SMS, Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE);
        item(R.id.notifications, 0).performClick(); // calls
        item(R.id.notifications, 1).performClick(); // SMS
        assertEquals(Arrays.asList(0, 1), tabs.watch.filter());

        item(R.id.notifications, 7).performClick(); // LINE, without notification access: the way to the settings
        // Without listener access the tap only opens a dialog, and the filter is left as it was.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList(0, 1), tabs.watch.filter());
        // Listener access is read from this secure setting, not from the granted
        // BIND_NOTIFICATION_LISTENER_SERVICE: only after this write does the same tap add 7.
        Settings.Secure.putString(tabs.app.getContentResolver(), "enabled_notification_listeners",
                tabs.app.getPackageName() + "/tw.com.telnotor.smartwatch.NotificationListenerService");
        item(R.id.notifications, 7).performClick();
        assertEquals(Arrays.asList(0, 1, 7), tabs.watch.filter());

        item(R.id.notifications, 0).performClick(); // a second tap removes it
        assertEquals(Arrays.asList(1, 7), tabs.watch.filter());
        // Choosing tiles changes the filter only and sends nothing into the watch's notifications.
        assertTrue(tabs.watch.notifications.isEmpty());
    }

    @Test
    public void refusedPermissionAddsNoTile() {
        view(R.id.switch_notify).performClick();
        idle();
        item(R.id.notifications, 0).performClick();
        // The refusal is delivered by calling onRequestPermissionsResult directly; the fragment
        // answers with a dialog and leaves the device's notifications empty.
        tab.onRequestPermissionsResult(768, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(tabs.device.getNotifications().isEmpty());
    }

    @Test
    public void emergencyContactsAreAddedEditedAndDeleted() throws Exception {
        item(R.id.content_emergency_contacts, 0).performClick(); // "+"
        // The add tile starts EmergencyContactActivity for a result with ACTION_INSERT;
        // receiveResult then feeds back the extras that activity would return.
        Intent editor = shadowOf(tabs.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT, editor.getAction());
        assertEquals(EmergencyContactActivity.class.getName(), editor.getComponent().getClassName());
        shadowOf(tabs.activity).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("contact_name", "Mary Ann")
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "0912345678").putExtra("messages", "help"));
        idle();
        assertEquals(1, tabs.device.getEmergencyContacts().size());
        // The row label is two letters from the name: "Mary Ann" gives its initials "MA", and the
        // single word "Lee" below gives its first two letters "Le".
        assertEquals("MA", item(R.id.content_emergency_contacts, 1).<TextView>findViewById(R.id.content).getText().toString());

        item(R.id.content_emergency_contacts, 1).performClick();
        editor = shadowOf(tabs.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_EDIT, editor.getAction());
        assertEquals("0912345678", editor.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
        // The edit result carries back the contact_id the editor was started with, so the contact
        // is replaced in place and the count stays 1.
        shadowOf(tabs.activity).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("contact_id", editor.getLongExtra("contact_id", 0))
                .putExtra("contact_name", "Lee").putExtra(Intent.EXTRA_PHONE_NUMBER, "0912345678").putExtra("messages", "help"));
        idle();
        assertEquals(1, tabs.device.getEmergencyContacts().size());
        assertEquals("Le", item(R.id.content_emergency_contacts, 1).<TextView>findViewById(R.id.content).getText().toString());

        // Delete sits behind a long-click popup held in the view holder's private popupMenu field,
        // reached by reflection; renaming that field breaks this test.
        final RecyclerView.ViewHolder holder = this.<RecyclerView>view(R.id.content_emergency_contacts).findViewHolderForAdapterPosition(1);
        assertTrue(holder.itemView.performLongClick());
        final Field popup = holder.getClass().getDeclaredField("popupMenu");
        popup.setAccessible(true);
        ((PopupMenuHelper) popup.get(holder)).getMenu().performIdentifierAction(R.id.action_delete, 0);
        assertEquals(Collections.emptyList(), tabs.device.getEmergencyContacts());
    }

    @Test
    public void actionButtonAsksTheWatchForItsStatus() throws InterruptedException {
        // Clearing drops commands sent while the tab opened, so only the action button's command
        // is checked.
        tabs.watch.commandCodes.clear();
        Thread.sleep(2100); // past the command throttle, which reads the wall clock
        view(R.id.button_action).performClick();
        idle();
        // Exactly one command, code 0, must have gone to the watch.
        assertEquals(Arrays.asList(0), tabs.watch.commandCodes);
    }
}
