/*
 * Runs the account login for one watch as a dialog fragment. Email and password are checked while
 * the user types and again on submit. The login post goes through ApiClient; when applyLoginResult
 * accepts it, the watch is registered with the server and the privacy policy is fetched. The
 * progress dialog that onLoginClicked opens is handed to requestPrivacyPolicy, which dismisses it
 * along with this fragment once the policy answer arrives. Forgot-password and profile buttons
 * open their own dialogs.
 */
package tw.com.telnotor.smartwatch.ui.dashboard;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Matcher;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.telnotor.smartwatch.binding.DialogLoginBinding;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.helpers.ApiClient;
import tw.com.telnotor.smartwatch.helpers.SimpleTextWatcher;
import tw.com.telnotor.smartwatch.ui.BaseDeviceFragment;

public class LoginFragment extends BaseDeviceFragment {
	private DialogLoginBinding binding;

	/**
	 * Fetches the policy for the locale code and shows it when getPrivacyVersion is below the server
	 * version. For example, 1 < 2 shows the dialog and 2 < 2 does not. The tag check prevents a
	 * second copy.
	 */
	private void requestPrivacyPolicy(ProgressDialog dialog){
		ApiClient.getInstance(this.getContext())
				.forContent()
				.appendPath("/privacy/"+getContext().getString(R.string.locale_code))
				.get(new ApiClient.ResponseCallback() {
					@Override
					public void onResponse(JSONObject response, int id) {

						try {
							String resultJson = response.getString("status");
							// The status is compared as the string "200"; any other value shows
							// the server's message instead of the policy.
							if(resultJson.equals("200")){
								JSONObject privacyJson = response.getJSONObject("result");
								String title = privacyJson.getString("title");
								String content = privacyJson.getString("content");
								int privacyVersion = privacyJson.getInt("version");

								if(getDevice().getPrivacyVersion() < privacyVersion ){
									if(LoginFragment.this.getFragmentManager().findFragmentByTag("privacy_dialog")==null){
										FragmentTransaction t = LoginFragment.this.getFragmentManager().beginTransaction();
										PrivacyPolicyDialog.newInstance(getDevice().getAddress(),title,content,privacyVersion)
												.show(t,"privacy_dialog");
									}
								}
							}else {
								String errorMsg = response.getString("message");
								Toast.makeText(LoginFragment.this.getContext(),errorMsg , Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Reached after success, a non-200 status or a caught exception, so both
						// the progress dialog and this fragment always close once a response
						// arrives.
						dialog.dismiss();
						LoginFragment.this.dismiss();
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						// On a failed request only the progress dialog is dismissed, and dismiss() is
						// not called.
						e.printStackTrace();
						dialog.dismiss();
					}
				});

	}

	/**
	 * The id in the server result is stored with setRegisteredId. Nothing waits for this call,
	 * and a failure is only logged.
	 */
	private void registerWatch(){
		SmartWatchDevice device = getDevice();
		ApiClient.getInstance(this.getContext())
				.forDevice()
				.addParam("bluetoothAddr", device.getAddress())
				.addParam("deviceName", getString(R.string.app_name))
				.addParam("nickName", device.getDisplayName())
				.put(new ApiClient.ResponseCallback() {
					@Override
					public void onResponse(JSONObject response, int id) {
						Log.i("WatchLoginFragment",response.toString());
						try {
							// If the result or its id is missing, getJSONObject or getInt throws,
							// the exception is logged, and no registered id is stored.
							JSONObject jsonObject = response.getJSONObject("result");
							int vid = jsonObject.getInt("id");
							device.setRegisteredId(vid);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onError(Call call, Exception e, int id) {
						e.printStackTrace();
					}
				});
	}

	/**
	 * The watch address goes into the arguments under BluetoothDevice.EXTRA_DEVICE. The instance
	 * is retained, and it cannot be cancelled, so only code paths such as the policy response
	 * close it.
	 */
	public static LoginFragment newInstance(String deviceAddress) {
		LoginFragment fragment = new LoginFragment();
		fragment.setRetainInstance(true);
		fragment.setStyle(DialogFragment.STYLE_NO_TITLE, tw.com.telnotor.smartwatch.foxter.R.style.Theme_AppCompat_Dialog_Alert);
		fragment.setCancelable(false);
		Bundle args = new Bundle(1);
		args.putString(BluetoothDevice.EXTRA_DEVICE, deviceAddress);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		binding = DialogLoginBinding.inflate(inflater, container, false);
		binding.setViewModel(this);

		SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				// The error is cleared as soon as the whole text matches the email pattern, and it
				// is set again on any mismatch.
				Matcher matcher = android.util.Patterns.EMAIL_ADDRESS.matcher(editable.toString());
				binding.textEmail.setError(matcher.matches() ? null : getString(R.string.dialog_oobe_error_email));
			}
		};
		SimpleTextWatcher pswWatcher = new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				// Only an empty password is flagged; a password of spaces alone passes.
				binding.textPassword.setError(editable.toString().equals("") ? getString(R.string.dialog_oobe_error_password) : null);
			}
		};
		binding.textEmail.addTextChangedListener(textWatcher);
		binding.textPassword.addTextChangedListener(pswWatcher);

		return binding.getRoot();
	}

	public void onForgotPasswordClicked(View view){
		EditText emailInput = new EditText(view.getContext());
		emailInput.setHint(R.string.dialog_oobe_label_email);
		new AlertDialog.Builder(view.getContext(), R.style.AppTheme_Dialog)
				.setTitle(R.string.dialog_oobe_reset_password_title).setView(emailInput)
				.setPositiveButton(R.string.button_send, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The progress dialog closes on either outcome, but the response content
						// is not checked and the user gets no message.
						ProgressDialog dlg = ProgressDialog.show(getContext(), getString(R.string.hud_wait_title), null);
						ApiClient.getInstance(getContext()).forgetPassword()
								.addParam("email", emailInput.getText().toString())
								.post(new ApiClient.ResponseCallback() {
									@Override
									public void onResponse(JSONObject response, int id) {
										dlg.dismiss();
									}

									@Override
									public void onError(Call call, Exception e, int id) {
										e.printStackTrace();
										dlg.dismiss();
									}
								});
					}
				}).setNegativeButton(R.string.button_cancel, null).create().show();
	}

	public void onProfileClicked(View view) {
		// The profile dialog opens only for a device with valid data, and the tag check keeps a
		// second copy from opening.
		if(getDevice().isDataValid()) {
			if(getFragmentManager().findFragmentByTag("user_profile_dialog")==null){
				FragmentTransaction t = getFragmentManager().beginTransaction();
				RegisterDialog.newInstance(getDevice().getAddress())
						.show(t, "user_profile_dialog");
			}
		}
	}

	public void onLoginClicked(View view) {
		// The email is checked first, so when both fields are bad, only the email field gets the
		// error and the focus.
		if (!Patterns.EMAIL_ADDRESS.matcher(binding.textEmail.getText().toString()).matches()) {
			binding.textEmail.setError(getString(R.string.dialog_oobe_error_email));
			binding.textEmail.requestFocus();
        } else if (binding.textPassword.getText().toString().equals("")) {
			binding.textPassword.setError(getString(R.string.dialog_oobe_error_password));
			binding.textPassword.requestFocus();
		}else {
			final ProgressDialog progress = ProgressDialog.show(getContext(), getString(R.string.hud_wait_title), null);
            ApiClient.getInstance(getContext()).login()
                    .addParam("email", binding.textEmail.getText().toString())
                    .addParam("password", binding.textPassword.getText().toString())
                    .post(new ApiClient.ResponseCallback() {
                        @Override
                        public void onResponse(JSONObject response, int id) {
							// On success the progress dialog is left open: registerWatch runs
							// without being waited for, and requestPrivacyPolicy dismisses the
							// dialog when its own request finishes.
							if (ApiClient.getInstance(LoginFragment.this.getContext()).applyLoginResult(response)) {
								registerWatch();
								requestPrivacyPolicy(progress);
							} else {
								progress.dismiss();
								String msg = LoginFragment.this.getResources().getString(R.string.login_fail);
								// The server message replaces the default text when present; if
								// the key is missing, getString throws and the default login_fail
								// text is kept.
								try {
									if (response.getString("message") != null)
										msg = response.getString("message");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								Toast.makeText(LoginFragment.this.getContext(), msg, Toast.LENGTH_SHORT).show();
							}
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            e.printStackTrace();
                            progress.dismiss();
                            // A transport failure shows the fixed login_fail text, and the
                            // fragment stays open for another try.
                            Toast.makeText(LoginFragment.this.getContext(), R.string.login_fail, Toast.LENGTH_SHORT).show();
                        }
                    });

		}
	}
}
