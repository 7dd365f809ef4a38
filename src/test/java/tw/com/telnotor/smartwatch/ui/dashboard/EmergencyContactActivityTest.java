/*
 * Robolectric tests of EmergencyContactActivity. setUp registers ContactsProvider for the contacts
 * authority, clears the recorded SMS and makes the device SMS-capable. open() starts the activity
 * with a device-name extra, and openGranted() grants the contacts and SMS permissions first.
 * Suggestions are checked through settle(), which waits on background loading. The test SMS is
 * checked through report(), which replays the status PendingIntents the activity gave SmsManager.
 */
package tw.com.telnotor.smartwatch.ui.dashboard;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import tw.com.telnotor.smartwatch.foxter.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The emergency contact editor: suggestions from the phone's contacts, the checks, the result and the test SMS. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyContactActivityTest {
    /** The phone's contacts: ContactsContract.Data rows. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * Values follow COLUMNS order: a mobile number with no label, and a custom-typed number
         * labelled Office, whose label the phone suggestion must show.
         */
        static final Object[][] ROWS = {
                {1L, Phone.CONTENT_ITEM_TYPE, "John Doe", "0912345678", Phone.TYPE_MOBILE, null},
                {2L, Phone.CONTENT_ITEM_TYPE, "Mary Ann", "0223456789", Phone.TYPE_CUSTOM, "Office"}};
        /**
         * query() looks each projection column up here; a column not listed gets index -1, and
         * reading the row at -1 throws ArrayIndexOutOfBoundsException.
         */
        static final String[] COLUMNS = {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL};

        @Override public boolean onCreate() { return true; }
        /**
         * Selection, arguments and sort order are ignored, so every query returns both rows; the
         * narrowing to one suggestion seen below comes from the activity's own filtering.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each row is rebuilt in the caller's projection order, so any subset of COLUMNS in
            // any order works.
            final MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                final Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    values[i] = row[Arrays.asList(COLUMNS).indexOf(projection[i])];
                cursor.addRow(values);
            }
            return cursor;
        }
        /**
         * Type lookups and writes change nothing and return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    ActivityController<EmergencyContactActivity> controller;
    EmergencyContactActivity activity;

    @Before
    public void setUp() {
        // Registered under ContactsContract.AUTHORITY so the activity's contact queries reach
        // ContactsProvider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Clears the last sent message, so cancelledTestSendsNothing can expect null.
        ShadowSmsManager.reset();
        // The telephony messaging feature and an SMS-capable TelephonyManager are both set before
        // any activity opens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceSmsCapable(true);
    }

    void open(Intent intent) {
        // The test SMS text is formatted with this name: testSmsShowsSentDeliveredAndFailed
        // expects sms_test_message_format filled with FT601.
        intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", "FT601");
        // setup() takes the activity through create, start and resume; the controller is kept so
        // report() can hand it new intents.
        controller = Robolectric.buildActivity(EmergencyContactActivity.class, intent).setup();
        activity = controller.get();
    }

    void openGranted(Intent intent) {
        // Granted before the activity starts; open() alone leaves both refused, which
        // refusedPermissionEndsTheEditor uses to get a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
        open(intent);
    }

    AutoCompleteTextView field(int id) {
        return activity.findViewById(id);
    }

    static void idle() {
        // Runs whatever is due now on the main looper without moving virtual time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the loader and filter threads to hand their results to the main thread. */
    static void settle(AutoCompleteTextView view, int count) throws InterruptedException {
        // Up to 200 rounds of a 10 ms real sleep, about 2 s, since loading and filtering run on
        // other threads; the final assertion reports the count reached if it never matches.
        for (int i = 0; i < 200 && view.getAdapter().getCount() != count; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(count, view.getAdapter().getCount());
    }

    @Test
    public void suggestsNamesAndNumbersFromTheContacts() throws Exception {
        openGranted(new Intent(Intent.ACTION_INSERT));
        final AutoCompleteTextView name = field(R.id.text_name), phone = field(R.id.text_phone);
        // With the name field empty, both contacts are offered.
        settle(name, 2);

        // "jd" narrows the suggestions to one row; choosing it fills the phone field, compared as
        // digits only.
        name.setText("jd");
        settle(name, 1);
        name.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("0912345678", phone.getText().toString().replaceAll("[^0-9]", ""));

        // The prefix 0223 matches only the second contact; its row shows the number, then the
        // label in parentheses, with whitespace collapsed before comparing, and choosing it fills
        // the name.
        phone.setText("0223");
        settle(phone, 1);
        assertEquals("0223456789 (Office)", phone.getAdapter().getView(0, null, new FrameLayout(activity)).<TextView>findViewById(R.id.label_phone)
                .getText().toString().replaceAll("\\s+", " ").trim());
        phone.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("Mary Ann", name.getText().toString());
    }

    @Test
    public void checksNamePhoneAndMessageLength() {
        openGranted(new Intent(Intent.ACTION_INSERT));
        final AutoCompleteTextView name = field(R.id.text_name), phone = field(R.id.text_phone);
        final TextView message = activity.findViewById(R.id.text_message);
        // Both fields are flagged as soon as the editor opens empty, and save does not finish
        // while they are.
        assertEquals(activity.getString(R.string.emergency_contact_error_name), name.getError().toString());
        assertEquals(activity.getString(R.string.emergency_contact_error_phone), phone.getError().toString());

        activity.findViewById(R.id.button_save).performClick();
        assertFalse(activity.isFinishing());

        // Errors follow the text: a name clears its error, text without digits keeps the phone
        // error, a number clears it.
        name.setText("John");
        phone.setText("not a number");
        assertNull(name.getError());
        assertEquals(activity.getString(R.string.emergency_contact_error_phone), phone.getError().toString());
        phone.setText("0912345678");
        assertNull(phone.getError());

        // 200 copies of x, made by replacing the NUL characters of a new char array; the expected
        // error string is formatted with 2.
        message.setText(new String(new char[200]).replace('\0', 'x'));
        assertEquals(activity.getString(R.string.emergency_contact_text_too_long, 2), message.getError().toString());
        message.setText("help");
        assertNull(message.getError());
    }

    @Test
    public void messageHintWrapsToTheFieldWithEveryCharacter() {
        openGranted(new Intent(Intent.ACTION_INSERT));
        final StringBuilder lines = new StringBuilder();
        // One-element arrays let the anonymous Canvas hand back the last Paint used and read a
        // width that changes between draws.
        final Paint[] paint = {null};
        final int[] width = {10000};
        final Canvas canvas = new Canvas() {
            // The hint is laid out within the width these clip bounds report, taken from width[0];
            // drawText records each drawn span followed by a bar.
            @Override public boolean getClipBounds(Rect bounds) { bounds.set(0, 0, width[0], 1000); return true; }
            @Override public void drawText(CharSequence text, int start, int end, float x, float y, Paint p) {
                lines.append(text, start, end).append('|');
                paint[0] = p;
            }
        };
        activity.findViewById(R.id.layout_message).draw(canvas);
        // At 10000 px the hint fits on one line.
        assertEquals("Emergency message|", lines.toString());
        // Narrowed to the measured width of "Emerg", the hint must break after those five
        // characters, and joining the lines must give back the whole hint.
        width[0] = (int) paint[0].measureText("Emerg");
        lines.setLength(0);
        activity.findViewById(R.id.layout_message).draw(canvas);
        assertTrue(lines.toString(), lines.toString().startsWith("Emerg|"));
        assertEquals("Emergency message", lines.toString().replace("|", ""));
    }

    @Test
    public void saveReturnsTheContactAndCancelReturnsNothing() {
        // An edit intent carries the id, name and number to prefill; the message field starts from
        // emergency_contact_message_format.
        openGranted(new Intent(Intent.ACTION_EDIT).putExtra("contact_id", 42L).putExtra("contact_name", "John")
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "0912345678"));
        assertEquals(activity.getString(R.string.emergency_contact_message_format),
                activity.<TextView>findViewById(R.id.text_message).getText().toString());
        activity.findViewById(R.id.button_save).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result returns the same id and name, the number compared as digits only, and the
        // message under the messages key.
        final Intent data = shadowOf(activity).getResultIntent();
        assertEquals(42L, data.getLongExtra("contact_id", 0));
        assertEquals("John", data.getStringExtra("contact_name"));
        assertEquals("0912345678", data.getStringExtra(Intent.EXTRA_PHONE_NUMBER).replaceAll("[^0-9]", ""));
        assertEquals(activity.getString(R.string.emergency_contact_message_format), data.getStringExtra("messages"));

        // A fresh activity replaces controller and activity; cancelling it sets RESULT_CANCELED.
        openGranted(new Intent(Intent.ACTION_INSERT));
        activity.findViewById(R.id.button_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void refusedPermissionEndsTheEditor() {
        // Without granted permissions the activity requests them; the answer below uses request
        // code 1024 and refuses both, and dismissing the dialog that follows ends the editor
        // cancelled.
        open(new Intent(Intent.ACTION_INSERT));
        final String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(1024, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** Sends the test SMS from the dialog; the button then tells what the telephony reported. */
    Button sendTestSms() {
        // A valid name and number are filled first; the dialog's positive button sends, and idle()
        // lets the send run.
        openGranted(new Intent(Intent.ACTION_INSERT));
        field(R.id.text_name).setText("John");
        field(R.id.text_phone).setText("0912345678");
        final Button test = activity.findViewById(R.id.button_test);
        test.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return test;
    }

    /** What Android does with a status PendingIntent of a part: it sends it with the result code; an activity, on top, gets it as a new intent. */
    void report(PendingIntent intent, int code) throws PendingIntent.CanceledException {
        // A broadcast gets the result code through send(); an activity intent is replayed as a new
        // intent on the kept controller, so the code is not passed on in that case.
        if (shadowOf(intent).isBroadcast())
            intent.send(activity, code, null);
        else
            controller.newIntent(shadowOf(intent).getSavedIntent());
        idle();
    }

    @Test
    public void testSmsShowsSentDeliveredAndFailed() throws Exception {
        // The message goes out as a multipart send with a single part, the formatted test text.
        Button test = sendTestSms();
        final ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("0912345678", sms.getDestinationAddress().replaceAll("[^0-9]", ""));
        assertEquals(Arrays.asList(activity.getString(R.string.sms_test_message_format, "FT601")), sms.getParts());

        // Sent, then delivered, each with RESULT_OK, changes the button label in turn; 16 s later
        // it shows its normal label again.
        report(sms.getSentIntents().get(0), Activity.RESULT_OK);
        assertEquals(activity.getString(R.string.sms_test_sent), test.getText().toString());
        report(sms.getDeliveryIntents().get(0), Activity.RESULT_OK);
        assertEquals(activity.getString(R.string.sms_test_delivered), test.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(activity.getString(R.string.emergency_contact_button_test), test.getText().toString());

        // Each call opens a new activity; with no status reported at all, the button shows failed
        // after 16 s.
        test = sendTestSms();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(activity.getString(R.string.sms_test_failed), test.getText().toString());

        test = sendTestSms(); // no service: the send fails at once
        report(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents().get(0), SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals(activity.getString(R.string.sms_test_failed), test.getText().toString());
    }

    @Test
    public void cancelledTestSendsNothing() {
        // Same steps as sendTestSms, but the negative button is chosen: no multipart message is
        // recorded (which needs the reset in setUp), and a cancellation toast shows.
        openGranted(new Intent(Intent.ACTION_INSERT));
        field(R.id.text_name).setText("John");
        field(R.id.text_phone).setText("0912345678");
        activity.findViewById(R.id.button_test).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        assertEquals(activity.getString(R.string.sms_test_canceled), ShadowToast.getTextOfLatestToast());
    }
}
