/*
 * Shows a privacy policy's title and HTML text in a dialog that the user cannot cancel, and offers
 * two ways out: accept the policy or switch to login. newInstance puts the values in fields and in
 * the arguments bundle, and onCreateView reads them back from the bundle before filling the bound
 * views. Accepting posts the policy version to the user API behind a wait dialog. The login button
 * closes this dialog and opens a login dialog unless one is already showing.
 */
package tw.com.telnotor.smartwatch.ui.dashboard;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import okhttp3.Call;

import org.json.JSONObject;

import tw.com.telnotor.smartwatch.binding.DialogPrivacyBinding;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.helpers.ApiClient;
import tw.com.telnotor.smartwatch.ui.BaseDeviceFragment;

public class PrivacyPolicyDialog extends BaseDeviceFragment {
    private DialogPrivacyBinding binding;

    /**
     * These are set by newInstance and kept in the arguments bundle with the device address, so a
     * dialog that the system recreates reads them back in onCreateView.
     */
    private String title = "";
    private String content = "";
    private int privacyVersion = 0;

    public static PrivacyPolicyDialog newInstance(final String deviceAddress, final String title, final String content, final int privacyVersion) {
        final PrivacyPolicyDialog dialog = new PrivacyPolicyDialog();

        dialog.title = title;
        dialog.content = content;
        dialog.privacyVersion = privacyVersion;

        // Keeps this fragment instance across configuration changes instead of rebuilding it.
        dialog.setRetainInstance(true);
        dialog.setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Dialog_Alert);
        // Back presses and outside taps do nothing, so only agreePrivacy or onLoginClick close the
        // dialog.
        dialog.setCancelable(false);

        // The capacity of four matches the four entries put below.
        final Bundle bundle = new Bundle(4);
        bundle.putString(BluetoothDevice.EXTRA_DEVICE, deviceAddress);
        bundle.putString("title", title);
        bundle.putString("content", content);
        bundle.putInt("privacy_version", privacyVersion);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        binding = DialogPrivacyBinding.inflate(inflater, container, false);
        // Passes this fragment to the binding so the layout can reach agreePrivacy and
        // onLoginClick.
        binding.setViewModel(this);
        // Each field's current value is the fallback if its key is missing from the arguments.
        title = getArguments().getString("title", title);
        content = getArguments().getString("content", content);
        privacyVersion = getArguments().getInt("privacy_version", privacyVersion);

        binding.subtitle.setText(title);

        // Wrap the policy text in a page that sets the text colour on a transparent background
        final String strippedContent = "<html><head><style type=\"text/css\">body{color: #FDDFC0;}</style></head><body>" + content + "</body></html>";
        binding.webView.setBackgroundColor(Color.TRANSPARENT);
        binding.webView.loadData(strippedContent, "text/html; charset=UTF-8", "UTF-8");

        return binding.getRoot();
    }

    public void agreePrivacy(final View view) {
        // Shows a wait dialog until the request reports back.
        final ProgressDialog progressDialog = ProgressDialog.show(getContext(), getString(R.string.hud_wait_title), null);

        // Sends the accepted version, for example 3, as the privacy_version parameter of a POST.
        ApiClient.getInstance(getContext()).forUser().addParam("privacy_version", privacyVersion).post(new ApiClient.ResponseCallback() {
            public void onSuccess(JSONObject json, final int statusCode) {
                progressDialog.dismiss();
                PrivacyPolicyDialog.this.dismiss();
            }

            @Override
            public void onError(final Call call, final Exception e, final int statusCode) {
                e.printStackTrace();
                // Only the wait dialog closes here, so the policy stays open and the user can
                // press accept again.
                progressDialog.dismiss();
            }

            @Override
            public void onResponse(final JSONObject response, final int statusCode) {
                // Routes every response to onSuccess, so any response closes both dialogs.
                onSuccess(response, statusCode);
            }
        });
    }

    public void onLoginClick(final View view) {
        dismiss();

        // The tag check stops a second login dialog from stacking on one that is already showing.
        if (getFragmentManager().findFragmentByTag("user_login_dialog") == null) {
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            LoginFragment.newInstance(getDevice().getAddress()).show(transaction, "user_login_dialog");
        }
    }
}
