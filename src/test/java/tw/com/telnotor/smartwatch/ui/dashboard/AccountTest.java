/*
 * Exercises the account dialogs against an AccountServer reached through the smartwatch.api.url
 * property. setUp stores a record that marks the watch paired, registers it with the device
 * manager without a scan, and hosts dialogs in a bare AppCompatActivity's fragment manager.
 * Helpers open a dialog, fill its bound fields and click; network answers arrive off the main
 * thread, so await() polls in real time while idling the main looper until the server or the UI
 * shows the result. Tests check what reached the server (users, devices, privacy version, reset
 * requests) and what the SmartWatchDevice took from the answers (token, profile, server id, name).
 */
package tw.com.telnotor.smartwatch.ui.dashboard;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import tw.com.telnotor.smartwatch.WusaApplication;
import tw.com.telnotor.smartwatch.binding.ActivityDevicesBinding;
import tw.com.telnotor.smartwatch.binding.DialogLoginBinding;
import tw.com.telnotor.smartwatch.binding.DialogPrivacyBinding;
import tw.com.telnotor.smartwatch.binding.DialogWatchFirstTimeSetupBinding;
import tw.com.telnotor.smartwatch.binding.ItemDevicesEntryBinding;
import tw.com.telnotor.smartwatch.device.Device;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.standin.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, forgot password, register and the privacy check, each from its dialog, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Used for the device record, the manager lookup and the dialogs' arguments.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private AccountServer server;
    private SmartWatchDevice device;
    /**
     * Replaced by the restore test with the manager of the rebuilt activity, so later lookups look
     * there.
     */
    private FragmentManager fm;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer(0);
        System.setProperty("smartwatch.api.url", server.url());
        WusaApplication app = (WusaApplication) RuntimeEnvironment.getApplication();
        Device record = app.getDevicePreferences().getDevice(ADDRESS);
        record.featureMask = 0; // a paired watch
        record.save();
        // Registers the device with a null UUID so getDeviceByAddress finds it without scanning.
        app.getDeviceManager().registerDeviceWithUuid(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS), null);
        device = (SmartWatchDevice) app.getDeviceManager().getDeviceByAddress(ADDRESS);
        // A bare activity is enough to host the dialog fragments.
        fm = Robolectric.buildActivity(AppCompatActivity.class).setup().get().getSupportFragmentManager();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("smartwatch.api.url");
    }

    /**
     * Polls up to 500 × 10 ms of real time, idling the main looper each round so callbacks posted
     * from network threads run; the final assert fails the test if the condition never became
     * true.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Shows the dialog and idles so its view exists before the binding is read from it.
     */
    private <T extends ViewDataBinding> T open(DialogFragment dialog, String tag) {
        dialog.show(fm, tag);
        shadowOf(Looper.getMainLooper()).idle();
        return DataBindingUtil.getBinding(dialog.getView());
    }

    private DialogLoginBinding typeLogin(String email, String password) {
        DialogLoginBinding login = open(LoginFragment.newInstance(ADDRESS), "user_login_dialog");
        login.textEmail.setText(email);
        login.textPassword.setText(password);
        return login;
    }

    /**
     * Weight, height and goal get fixed valid values, so only the given email and passwords decide
     * whether the form goes through.
     */
    private DialogWatchFirstTimeSetupBinding typeRegister(String email, String password, String confirm) {
        DialogWatchFirstTimeSetupBinding form = open(RegisterDialog.newInstance(ADDRESS), "user_profile_dialog");
        form.textEmail.setText(email);
        form.textPassword.setText(password);
        form.textConfirmPassword.setText(confirm);
        form.textWeight.setText("61.5");
        form.textHeight.setText("168");
        form.textGoals.setText("9000");
        return form;
    }

    /**
     * A known gender is set first; with it unknown the form stops before sending, as
     * registerRefusals shows.
     */
    private void register(String email, String password) throws InterruptedException {
        device.setGender(0);
        typeRegister(email, password, password).registerButton.performClick();
        await(() -> server.user(email) != null);
    }

    /**
     * Done once the login dialog has been removed, which happens on success.
     */
    private void logIn(String email, String password) throws InterruptedException {
        typeLogin(email, password).loginButton.performClick();
        await(() -> fm.findFragmentByTag("user_login_dialog") == null);
    }

    @Test
    public void registerSendsTheFormAndShowsSuccess() throws Exception {
        // The watch's gender preselects item 1 in the form opened from the login dialog.
        device.setGender(1);
        DialogLoginBinding login = open(LoginFragment.newInstance(ADDRESS), "user_login_dialog");
        login.registerButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogWatchFirstTimeSetupBinding form = DataBindingUtil.getBinding(fm.findFragmentByTag("user_profile_dialog").getView());
        assertEquals(1, form.spinnerGender.getSelectedItemId());
        form.textEmail.setText("ann@example.com");
        // Plus, ampersand and space check that the password reaches the server unchanged.
        form.textPassword.setText("a+b&c d");
        form.textConfirmPassword.setText("a+b&c d");
        form.textWeight.setText("61.5");
        form.textHeight.setText("168");
        form.textGoals.setText("9000");
        form.textDeviceNickname.setText("Ann's watch");
        form.registerButton.performClick();
        // The success message is an AlertDialog, unlike the form itself.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AccountServer.User user = server.user("ann@example.com");
        assertEquals("a+b&c d", user.password);
        assertEquals(1, user.gender);
        // Weight typed as 61.5 arrives as 62.
        assertEquals(62, user.weight);
        assertEquals(168, user.height);
        assertEquals(9000, user.target);
        // The nickname entered in the form becomes the device's display name.
        assertEquals("Ann's watch", device.getDisplayName());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the success message closes the register form.
        assertNull(fm.findFragmentByTag("user_profile_dialog"));
    }

    @Test
    public void registerRefusals() throws Exception {
        DialogWatchFirstTimeSetupBinding form = typeRegister("ann@example.com", "pw", "pw2");
        // The mismatch is flagged while typing, before any click.
        assertNotNull(form.textConfirmPassword.getError());
        String birthday = form.birthdayText.getText().toString();
        form.birthdayText.performClick();
        // A date in 2999, given straight to the picker's listener.
        shadowOf((DatePickerDialog) ShadowDialog.getLatestDialog()).getOnDateSetListenerCallback().onDateSet(null, 2999, 0, 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog); // no birthday in the future
        // The refused date leaves the birthday text as it was.
        assertEquals(birthday, form.birthdayText.getText().toString());
        form.textWeight.setText("heavy");
        form.registerButton.performClick(); // the watch's gender is unknown: the hidden row stops the form first
        // The spinner is at position 2 and focus has not moved to the bad weight.
        assertEquals(2, form.spinnerGender.getSelectedItemPosition());
        assertFalse(form.textWeight.hasFocus());
        form.spinnerGender.setSelection(0);
        form.registerButton.performClick();
        assertTrue(form.textConfirmPassword.hasFocus()); // the confirmation differs from the password
        form.textPassword.setText("pw2"); // now the password matches the confirmation
        form.registerButton.performClick();
        // With gender and passwords valid, the unparsable weight is the field that stops the form.
        assertTrue(form.textWeight.hasFocus());
        // None of the refused attempts reached the server.
        assertNull(server.user("ann@example.com"));

        // Removes the old form so the next one can be shown under the same tag.
        fm.beginTransaction().remove(fm.findFragmentByTag("user_profile_dialog")).commitNow();
        register("ann@example.com", "pw");
        typeRegister("ann@example.com", "other", "other").registerButton.performClick();
        // The server's refusal is shown as a toast, and the first password stays.
        await(() -> "The email has already been taken.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("pw", server.user("ann@example.com").password);
    }

    @Test
    public void loginStoresTheAccountRegistersTheWatchAndShowsANewerPolicy() throws Exception {
        register("ann@example.com", "a+b&c");
        // Version 2 of the English policy is newer than the account's, so logging in should show
        // it.
        server.setPrivacy("en", "Policy", "<p>We keep your steps.</p>", 2);
        // Unknown gender before login; the account's profile fills it in.
        device.setGender(-1);
        logIn("ann@example.com", "a+b&c");
        // Both the privacy dialog and the watch's registration on the server must complete.
        await(() -> fm.findFragmentByTag("privacy_dialog") != null && device.getRegisteredId() > 0);

        AccountServer.User user = server.user("ann@example.com");
        assertEquals(user.token, device.getApiToken());
        assertEquals(0, device.getGender());
        assertEquals(168, device.getHeight());
        // 62 is the rounded weight the account holds from registration.
        assertEquals(62, device.getWeight());
        AccountServer.Device watch = server.devices().get(0);
        assertEquals(ADDRESS, watch.bluetoothAddr);
        // The server's device id is kept on the device.
        assertEquals(watch.id, device.getRegisteredId());
        DialogPrivacyBinding privacy = DataBindingUtil.getBinding(fm.findFragmentByTag("privacy_dialog").getView());
        assertEquals("Policy", privacy.subtitle.getText().toString());

        privacy.agreeButton.performClick();
        await(() -> fm.findFragmentByTag("privacy_dialog") == null);
        // Agreeing stores the shown version on the account.
        assertEquals(2, user.privacyVersion);
    }

    /** A policy dialog that the system rebuilds, as after the app's process was restored, keeps its policy. */
    @Test
    public void aRestoredPrivacyDialogKeepsItsPolicy() throws Exception {
        register("ann@example.com", "pw");
        logIn("ann@example.com", "pw");
        // A separate activity, so its saved state can seed a rebuilt one.
        ActivityController<AppCompatActivity> shown = Robolectric.buildActivity(AppCompatActivity.class).setup();
        PrivacyPolicyDialog.newInstance(ADDRESS, "Policy", "<p>v2</p>", 2).show(shown.get().getSupportFragmentManager(), "privacy_dialog");
        Bundle state = new Bundle();
        // saveInstanceState records the shown dialog fragment, which the new activity recreates
        // from the bundle.
        shown.pause().stop().saveInstanceState(state);
        fm = Robolectric.buildActivity(AppCompatActivity.class).setup(state).get().getSupportFragmentManager();
        DialogPrivacyBinding privacy = DataBindingUtil.getBinding(fm.findFragmentByTag("privacy_dialog").getView());
        assertEquals("Policy", privacy.subtitle.getText().toString());
        privacy.agreeButton.performClick();
        // The restored dialog still sends version 2.
        await(() -> server.user("ann@example.com").privacyVersion == 2);
    }

    @Test
    public void privacyCheckSkipsAKnownVersionAndItsLoginButtonOpensLogin() throws Exception {
        register("ann@example.com", "pw");
        server.setPrivacy("en", "Policy", "<p>v1</p>", 1);
        // The account already has version 1 of the policy.
        server.user("ann@example.com").privacyVersion = 1;
        logIn("ann@example.com", "pw");
        shadowOf(Looper.getMainLooper()).idle();
        // A known version shows no policy dialog.
        assertNull(fm.findFragmentByTag("privacy_dialog"));

        DialogPrivacyBinding privacy = open(PrivacyPolicyDialog.newInstance(ADDRESS, "Policy", "<p>v2</p>", 2), "privacy_dialog");
        // The policy dialog's login button swaps it for the login dialog.
        privacy.loginButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fm.findFragmentByTag("privacy_dialog"));
        assertNotNull(fm.findFragmentByTag("user_login_dialog"));
    }

    @Test
    public void loginRefusals() throws Exception {
        DialogLoginBinding login = typeLogin("ann@", "pw");
        // A partial email is refused locally with a field error.
        login.loginButton.performClick();
        assertNotNull(login.textEmail.getError());
        login.textEmail.setText("ann@example.com");
        login.textPassword.setText("");
        login.loginButton.performClick();
        assertNotNull(login.textPassword.getError());

        // A well-formed but wrong password goes to the server, whose refusal arrives as a toast.
        login.textPassword.setText("wrong");
        login.loginButton.performClick();
        await(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
        // A failed login leaves no API token.
        assertEquals("", device.getApiToken());
    }

    @Test
    public void withoutNetworkLoginFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network, login fails right away with the login_fail string.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        typeLogin("ann@example.com", "pw").loginButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void devicesListRenamesAndForgetsTheWatchOnTheServer() throws Exception {
        register("ann@example.com", "pw");
        logIn("ann@example.com", "pw");
        // The server id is only known once registration after login completes.
        await(() -> device.getRegisteredId() > 0);
        // The second login loads a device list that includes the watch's server id.
        logIn("ann@example.com", "pw"); // the account's device list now names the watch's server id
        RecyclerView list = Robolectric.buildActivity(DevicesActivity.class).setup().get().findViewById(R.id.devices);
        shadowOf(Looper.getMainLooper()).idle();
        ItemDevicesEntryBinding row = DataBindingUtil.getBinding(list.getChildAt(0));
        row.buttonEdit.performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename dialog's field is found by searching its view tree.
        findEditText((ViewGroup) rename.getWindow().getDecorView()).setText("Desk watch");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Desk watch".equals(device.getDisplayName()));
        // The new name reaches both the device and the server record.
        assertEquals("Desk watch", server.devices().get(0).nickName);

        // The list's delete button switches rows to show their forget button.
        DataBindingUtil.<ActivityDevicesBinding>findBinding(list).deleteButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row.buttonForget.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming forget removes the watch from the server.
        await(() -> server.devices().isEmpty());
    }

    @Test
    public void aRenameAnsweredAfterTheListClosesStillRenamesTheWatch() throws Exception {
        register("ann@example.com", "pw");
        logIn("ann@example.com", "pw");
        await(() -> device.getRegisteredId() > 0);
        logIn("ann@example.com", "pw");
        ActivityController<DevicesActivity> screen = Robolectric.buildActivity(DevicesActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ItemDevicesEntryBinding row = DataBindingUtil.getBinding(((RecyclerView) screen.get().findViewById(R.id.devices)).getChildAt(0));
        row.buttonEdit.performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText((ViewGroup) rename.getWindow().getDecorView()).setText("Desk watch");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list is destroyed before the rename is answered; the rename must still land.
        screen.pause().stop().destroy(); // back, before the server answers
        await(() -> "Desk watch".equals(device.getDisplayName()));
    }

    @Test
    public void forgotPasswordSendsTheEmail() throws Exception {
        register("ann@example.com", "pw");
        // Forgot password works from an empty login form.
        typeLogin("", "").forgotPassword.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        findEditText((ViewGroup) dialog.getWindow().getDecorView()).setText("ann@example.com");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server records the address that asked for a reset.
        await(() -> server.resetRequests().contains("ann@example.com"));
    }

    /**
     * Depth-first search in child order; returns the first EditText found, or null if the tree has
     * none.
     */
    private static EditText findEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            EditText found = child instanceof EditText ? (EditText) child
                    : child instanceof ViewGroup ? findEditText((ViewGroup) child) : null;
            if (found != null)
                return found;
        }
        return null;
    }
}
