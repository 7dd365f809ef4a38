/*
 * Shows a watch's address, pairing state and passkey, battery level, model, firmware and app
 * versions, and lets the user pair again or send a firmware package over Nordic DFU. A device
 * listener is added in onResume and removed in onPause, and it updates the views from device
 * events. onResume also passes the device's current values through that same listener, so the
 * views are filled without waiting for an event. A DFU progress listener drives the progress bars
 * and status text. The dfuController field decides whether the firmware button opens a file picker
 * or aborts a running update; it is set when an update starts and cleared when the update ends.
 */
package tw.com.telnotor.smartwatch.ui.dashboard;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import junit.framework.Assert;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import tw.com.telnotor.smartwatch.binding.FragmentWatchInfoBinding;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.helpers.PairingDialogs;
import tw.com.telnotor.smartwatch.helpers.SimpleTextWatcher;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.NordicDfuService;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.SBServiceBase;
import tw.com.telnotor.smartwatch.ui.BaseDeviceFragment;

public class WatchInfoFragment extends BaseDeviceFragment {
    private static final String TAG = "WatchInfoFragment";
    /**
     * Request code that marks the firmware picker's result in onActivityResult; results with any
     * other code go to super.
     */
    private static final int SELECT_FIRMWARE_REQUEST = 5678;

    /**
     * Eleven icons indexed by level / 10 once the level is clamped to 100, so 0 to 9 map to index
     * 0, 95 maps to 9 and 100 maps to 10.
     */
    static final int[] batteryIcons = {
            R.drawable.ic_battery_0,
            R.drawable.ic_battery_10,
            R.drawable.ic_battery_20,
            R.drawable.ic_battery_30,
            R.drawable.ic_battery_40,
            R.drawable.ic_battery_50,
            R.drawable.ic_battery_60,
            R.drawable.ic_battery_70,
            R.drawable.ic_battery_80,
            R.drawable.ic_battery_90,
            R.drawable.ic_battery_100
    };

    /**
     * Handler on the main looper, handed to the device listener's base class.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set in onCreateView; every listener callback checks it for null before touching views.
     */
    private FragmentWatchInfoBinding binding;
    private AlertDialog pairingDialog;
    /**
     * Non-null while an update runs. It is assigned in onActivityResult when DFU starts and
     * cleared by showStatusAndHide on abort, error or completion.
     */
    private DfuServiceController dfuController;
    /**
     * Every callback returns early while getContext() or the binding is null, so events that arrive after
     * the view is gone touch no views.
     */
    private final SmartWatchDevice.DeviceListener deviceListener = new SmartWatchDevice.NullDeviceListener(handler) {
        // Hides the pair icon once the device is paired and shows either the pairing secret or the
        // unknown-secret text.
        private void updatePasskeyView() {
            if (getContext() == null) {
                return;
            }
            if (binding == null) {
                return;
            }
            binding.pairIcon.setVisibility(getDevice().isPaired() ? View.GONE : View.VISIBLE);
            int i = getDevice().getPairingSecret();
            // 65535 means no secret is known
            if (i == 65535) {
                binding.deviceSecret.setText(R.string.tab_info_text_secret_unknown);
            } else {
                binding.deviceSecret.setText(getString(R.string.tab_info_text_secret, i));
            }
        }

        @Override
        public void applyPairingBegin() {
            if (getContext() == null) {
                return;
            }
            // The dialog is built only once and kept in the field, so later pairing requests reuse
            // the same dialog and its listeners. The setup callback reaches the dialog's fields
            // and buttons through the pairingDialog field.
            if (pairingDialog == null) {
                pairingDialog = PairingDialogs.createPairingAgainDialog(getActivity(), R.style.AppTheme_Dialog, td -> {
                    SBServiceBase sbService = (SBServiceBase) getDevice().getService(SBServiceBase.class);
                    AppCompatEditText hour = (AppCompatEditText) pairingDialog.findViewById(R.id.input_hour);
                    AppCompatEditText minute = (AppCompatEditText) pairingDialog.findViewById(R.id.input_minute);
                    Assert.assertNotNull(hour);
                    Assert.assertNotNull(minute);

                    // A single watcher is shared by both fields, so editing either one clears the
                    // wrong-passkey error on both.
                    SimpleTextWatcher tw = new SimpleTextWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            hour.setError(null);
                            minute.setError(null);
                        }
                    };
                    hour.addTextChangedListener(tw);
                    minute.addTextChangedListener(tw);

                    Button ok = pairingDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    Button no = pairingDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                    // This listener is added only when OK is pressed. It is removed on success and
                    // again by the dismiss listener. On failure it stays registered while the user
                    // retries.
                    SBServiceBase.PairingListener listener = new SBServiceBase.PairingListener() {
                        @Override
                        public void onPairingSuccess(int hourMinuteCode) {
                            if (sbService != null)
                                sbService.removePairingListener(this);
                            // Dismissal is posted to the root view's queue; dismissing also runs
                            // the dismiss listener set below.
                            binding.getRoot().post(() -> pairingDialog.dismiss());
                        }

                        @Override
                        public void onPairingBegin() {

                        }

                        @Override
                        public void onPairingFailed(int hourMinuteCode) {
                            // OK is enabled again so another passkey can be tried. Each error is
                            // posted to its own field's view.
                            ok.setEnabled(true);
                            hour.post(() -> hour.setError(getString(R.string.dialog_pairing_error_wrong_passkey)));
                            minute.post(() -> minute.setError(getString(R.string.dialog_pairing_error_wrong_passkey)));
                        }

                    };

                    ok.setVisibility(View.VISIBLE);
                    ok.setText(android.R.string.ok);
                    ok.setOnClickListener(v -> {
                        // OK stays disabled until a success or failure callback answers this
                        // submission.
                        ok.setEnabled(false);
                        // Each value stays 0 when its field is empty or does not parse.
                        // Byte.valueOf only accepts -128 to 127, so an hour of "7" with an empty
                        // minute submits toHourMinuteCode(7, 0), and "200" falls back to 0.
                        Byte h = 0;
                        Byte m = 0;
                        try {
                            h = Byte.valueOf(hour.getText().toString());
                        } catch (NumberFormatException|NullPointerException ex) {
                            Log.d(TAG, "showPairingDialog(): converting hour failed.");
                        }
                        try {
                            m = Byte.valueOf(minute.getText().toString());
                        } catch (NumberFormatException|NullPointerException ex) {
                            Log.d(TAG, "showPairingDialog(): converting minute failed.");
                        }
                        if (sbService != null) {
                            sbService.addPairingListener(listener);
                            sbService.submitPasskey(SmartWatchDevice.toHourMinuteCode(h, m));
                        }
                    });

                    no.setVisibility(View.VISIBLE);
                    no.setText(android.R.string.cancel);
                    no.setOnClickListener(v -> {
                        pairingDialog.dismiss();
                    });

                    // Re-enables the info icon that onPairClick disabled, and detaches the pairing
                    // listener, whether the dialog closed by success, Cancel or onPause().
                    pairingDialog.setOnDismissListener(dialog -> {
                        binding.pairIcon.setEnabled(true);
                        if (sbService != null)
                            sbService.removePairingListener(listener);
                    });
                });
            }

            // Repeated pairing-begin events do not reopen a dialog that is already on screen.
            if (!pairingDialog.isShowing()) {
                pairingDialog.show();
            }
        }

        @Override
        public void applyPairingSuccess(int s) {
            updatePasskeyView();
        }

        @Override
        public void applyPairingFailed(int s) {
            updatePasskeyView();
        }

        @Override
        public void applyBatteryLevelChanged(int s) {
            if (getContext() == null) {
                return;
            }
            if (binding == null) {
                return;
            }

            // -2 shows the invalid text and icon and -1 shows the unknown text and icon. Any other
            // value is clamped to 100 first; for example 137 becomes 100 and shows icon index 10,
            // and 47 shows "47" with icon index 4.
            switch (s) {
                case -2:
                    binding.deviceBatteryValue.setText(R.string.tab_info_text_battery_invalid);
                    binding.batteryIcon.setImageResource(R.drawable.ic_battery_invalid);
                    break;
                case -1:
                    binding.deviceBatteryValue.setText(R.string.tab_info_text_battery_unknown);
                    binding.batteryIcon.setImageResource(R.drawable.ic_battery_unknown);
                    break;
                default:

                    if (s > 100) {
                        s = 100;
                    }
                    binding.deviceBatteryValue.setText(getString(R.string.tab_info_text_battery, s));
                    binding.batteryIcon.setImageResource(batteryIcons[s / 10]);
                    break;
            }
        }

        @Override
        public void applyHardwareVersionRead(String model) {
            if (getContext() == null) {
                return;
            }
            if (binding == null) {
                return;
            }

            // An empty or null model falls back to the device's serial number, shown without the
            // model template.
            if (TextUtils.isEmpty(model)) {
                binding.deviceModel.setText(getDevice().getSerialNumber());
            } else {
                binding.deviceModel.setText(getString(R.string.tab_info_text_model, model));
            }
        }

        @Override
        public void applyFirmwareVersionRead(String s) {
            if (getContext() == null) {
                return;
            }
            if (binding == null) {
                return;
            }

            // An empty or null firmware version shows the invalid-version text.
            if (TextUtils.isEmpty(s)) {
                binding.deviceFwver.setText(R.string.tab_info_text_fwver_invalid);
            } else {
                binding.deviceFwver.setText(getString(R.string.tab_info_text_fwver, s));
            }
        }
    };
    /**
     * Registered in onResume for this device's address only, and unregistered in onPause.
     */
    private DfuProgressListener dfuListener = new DfuProgressListenerAdapter() {
        // Ends an update. It clears dfuController so the button opens the picker again, hides the
        // spinner and shows the final status. Then it fades the progress bar and the status to
        // alpha 0 after startDelay, over duration milliseconds, and sets them GONE.
        // onActivityResult sets alpha back to 1 before the next run, because faded views keep
        // alpha 0.
        private void showStatusAndHide(long startDelay, long duration, int statusRes) {
            if (getContext() == null) {
                return;
            }
            if (binding == null) {
                return;
            }

            // Once this is null, the next press of the firmware button opens the picker instead of
            // calling abort.
            dfuController = null;
            binding.progressDfuIndeterminate.setVisibility(View.GONE);
            binding.statusDfu.setText(statusRes);

            binding.progressDfu.animate().alpha(0).setStartDelay(startDelay).setDuration(duration).withEndAction(() -> {
                binding.progressDfu.setVisibility(View.GONE);
            }).start();
            binding.statusDfu.animate().alpha(0).setStartDelay(startDelay).setDuration(duration).withEndAction(() -> {
                binding.statusDfu.setVisibility(View.GONE);
            }).start();
        }

        @Override
        public void onDeviceConnected(String s) {
            if (getContext() == null) {
                return;
            }
            if (binding == null) {
                return;
            }

            binding.progressDfuIndeterminate.setVisibility(View.GONE);
        }

        @Override
        public void onDeviceConnecting(String s) {
            if (getContext() == null) {
                return;
            }
            if (binding == null) {
                return;
            }

            binding.progressDfuIndeterminate.setVisibility(View.VISIBLE);
            binding.statusDfu.setText(R.string.dfu_status_connecting);
        }

        @Override
        public void onDeviceDisconnected(String s) {
            if (getContext() == null) {
                return;
            }
            if (binding == null) {
                return;
            }

            binding.progressDfuIndeterminate.setVisibility(View.GONE);
        }

        @Override
        public void onDeviceDisconnecting(String s) {
            if (getContext() == null) {
                return;
            }
            if (binding == null) {
                return;
            }

            binding.progressDfuIndeterminate.setVisibility(View.VISIBLE);
            binding.statusDfu.setText(R.string.dfu_status_disconnecting);
        }

        @Override
        public void onDfuAborted(String s) {
            // Abort and error keep their status on screen for 1.5 s and then fade over 1.5 s.
            // Completion keeps it for 1 s and fades over 0.5 s.
            showStatusAndHide(1500, 1500, R.string.dfu_status_aborted);
        }

        @Override
        public void onDfuCompleted(String s) {
            if (getContext() == null) {
                return;
            }
            if (binding == null) {
                return;
            }

            // Both bars are set to full because the last progress event may have reported less
            // than 100.
            binding.progressDfu.setProgress(100);
            binding.progressDfu.setSecondaryProgress(100);
            showStatusAndHide(1000, 500, R.string.dfu_status_completed);
        }

        @Override
        public void onDfuProcessStarted(String s) {
            if (getContext() == null) {
                return;
            }
            if (binding == null) {
                return;
            }

            binding.progressDfuIndeterminate.setVisibility(View.GONE);
        }

        @Override
        public void onDfuProcessStarting(String s) {
            if (getContext() == null) {
                return;
            }
            if (binding == null) {
                return;
            }

            binding.progressDfuIndeterminate.setVisibility(View.VISIBLE);
            binding.statusDfu.setText(R.string.dfu_status_starting);
        }

        @Override
        public void onEnablingDfuMode(String s) {
            if (getContext() == null) {
                return;
            }
            if (binding == null) {
                return;
            }

            binding.progressDfuIndeterminate.setVisibility(View.VISIBLE);
            binding.statusDfu.setText(R.string.dfu_status_switching_to_dfu);
        }

        @Override
        public void onError(String s, int i, int i1, String s1) {
            // All four error values are logged here because the status line only shows a generic
            // error text.
            Log.d(TAG, "DFU::onError(): address = " + s + ", err = " + i + ", errType = " + i1 + ", msg = " + s1);
            showStatusAndHide(1500, 1500, R.string.dfu_status_error_msg);
        }

        @Override
        public void onFirmwareValidating(String s) {
            if (getContext() == null) {
                return;
            }
            if (binding == null) {
                return;
            }

            binding.progressDfuIndeterminate.setVisibility(View.VISIBLE);
            binding.statusDfu.setText(R.string.dfu_status_validating);
        }

        @Override
        public void onProgressChanged(String address, int progress, float currentSpeedMbs, float avgSpeedMbs, int currentPart, int partsTotal) {
            if (getContext() == null) {
                return;
            }
            if (binding == null) {
                return;
            }

            // The primary bar counts finished parts and the secondary bar shows the current part's
            // progress. For example, with partsTotal 2, currentPart 2 and progress 40, the primary
            // bar is 100 * 1 / 2 = 50 and the secondary bar is 40.
            binding.progressDfu.setProgress(100 * (currentPart - 1) / partsTotal);
            binding.progressDfu.setSecondaryProgress(progress);
            binding.progressDfuIndeterminate.setVisibility(View.VISIBLE);
            // Both speeds are multiplied by 1000 before they are formatted into the status text.
            binding.statusDfu.setText(getString(R.string.dfu_status_progress_msg, currentSpeedMbs * 1000, avgSpeedMbs * 1000));
        }
    };

    /**
     * Stores the device address as the only argument, under BluetoothDevice.EXTRA_DEVICE.
     */
    public static WatchInfoFragment newInstance(String deviceAddress) {
        final WatchInfoFragment fragment = new WatchInfoFragment();
        final Bundle args = new Bundle(1);
        args.putString(BluetoothDevice.EXTRA_DEVICE, deviceAddress);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding is inflated without attaching it to the container, and this fragment is set
        // as the layout's view model.
        binding = FragmentWatchInfoBinding.inflate(inflater, container, false);
        binding.setViewModel(this);
        SmartWatchDevice smartDevice = getDevice();
        if (smartDevice != null) {
            binding.deviceBdaddr.setText(smartDevice.getAddress());
        }
        // The app version shown is a fixed string in this code, not read from the package.
        binding.deviceAppver.setText(getString(R.string.tab_info_text_appver, "2.1.0"));
        binding.pairIcon.setVisibility(getDevice().isPaired() ? View.GONE : View.VISIBLE);
        return binding.getRoot();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes go to the superclass unchanged.
        if (requestCode != SELECT_FIRMWARE_REQUEST) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Only RESULT_OK starts an update; a cancelled pick changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "Uri: " + data.getData().toString());
            getHostActivity().getLiveData().setValue(null);
            // The button is disabled during the 500 ms delay so it can't be pressed again before
            // the update starts. After the delay the button is enabled again and labelled Cancel,
            // so pressing it now aborts through dfuController.
            binding.dfuButton.setEnabled(false);
            binding.getRoot().postDelayed(() -> {
                binding.dfuButton.setEnabled(true);
                binding.dfuButton.setText(android.R.string.cancel);
                // Visibility and alpha are reset because a previous update's fade left these views
                // GONE at alpha 0.
                binding.progressDfu.setVisibility(View.VISIBLE);
                binding.progressDfu.setAlpha(1);
                binding.statusDfu.setText(R.string.dfu_status_preparing);
                binding.statusDfu.setVisibility(View.VISIBLE);
                binding.statusDfu.setAlpha(1);
                binding.progressDfuIndeterminate.setVisibility(View.VISIBLE);
                binding.progressDfuIndeterminate.setAlpha(1);

                // The returned controller marks the update as running until showStatusAndHide
                // clears it.
                dfuController = getDevice().startDfu(getHostActivity(), NordicDfuService.class, data.getData());
            }, 500);
        }
    }

    /**
     * Disables the pair icon until the pairing dialog is dismissed, when its dismiss listener
     * enables it again. If the device has no SBServiceBase service, nothing happens.
     */
    public void onPairClick(View v) {
        SBServiceBase sb = (SBServiceBase) getDevice().getService(SBServiceBase.class);
        if (sb != null) {
            binding.pairIcon.setEnabled(false);
            sb.startPairing();
        }
    }

    /**
     * Does two jobs: while dfuController is set it aborts the running update, otherwise it opens a
     * picker for a firmware package.
     */
    public void onSelectFirmwareClick(View v) {
        if (dfuController != null) {
            // Shows the library's aborting text; the final status comes later from onDfuAborted.
            binding.statusDfu.setText(no.nordicsemi.android.dfu.R.string.dfu_status_aborting);
            dfuController.abort();
        } else {
            // Asks for any openable zip file through a chooser. If no app can handle the request,
            // a toast is shown instead.
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("application/zip");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(Intent.createChooser(intent, "Select the firmware package"), SELECT_FIRMWARE_REQUEST);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getHostActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added first, then the device's current state is pushed through it. A
        // paired device reports success with its secret; otherwise failure is reported with -1.
        getDevice().addListener(deviceListener);
        if (getDevice().isPaired()) {
            deviceListener.onPairingSuccess(getDevice().getPairingSecret());
        } else {
            deviceListener.onPairingFailed(-1);
        }
        deviceListener.onBatteryLevelChanged(getDevice().getBatteryLevel());
        deviceListener.onFirmwareVersionRead(getDevice().getFirmwareVersion());
        deviceListener.onHardwareVersionRead(getDevice().getHardwareVersion());
        // Progress events are limited to this device's address, passed in upper case.
        DfuServiceListenerHelper.registerProgressListener(getContext(), dfuListener, getDevice().getAddress().toUpperCase());
    }

    @Override
    public void onPause() {
        // The pairing dialog is closed when onPause() runs; its dismiss listener also removes the
        // pairing listener.
        if (pairingDialog != null) {
            pairingDialog.dismiss();
        }
        // Tears down in the opposite order to onResume.
        DfuServiceListenerHelper.unregisterProgressListener(getContext(), dfuListener);
        // From here until the next onResume, device events no longer reach this fragment's views.
        getDevice().removeListener(deviceListener);
        super.onPause();
    }
}
