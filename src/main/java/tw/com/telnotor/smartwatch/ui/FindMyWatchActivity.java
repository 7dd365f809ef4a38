/*
 * Screen that lists nearby watches whose data is not yet valid and pairs the one the user taps.
 * DeviceManager scan-status events drive two animated logo hands and a scanning-disabled text,
 * while device add, update and remove events fill DeviceAdapter's set. A tap connects the watch,
 * or reuses an open connection. Discovery of its SB service then starts pairing, and the
 * pairing-begin event opens a dialog where an hour and a minute form the passkey. Success stores
 * the watch as the preferred device and finishes with RESULT_OK. onStart registers observers and
 * scans; onStop undoes both.
 */
package tw.com.telnotor.smartwatch.ui;

import android.animation.ValueAnimator;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArraySet;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.util.Date;

import junit.framework.Assert;

import tw.com.telnotor.smartwatch.Permissions;
import tw.com.telnotor.smartwatch.WusaApplication;
import tw.com.telnotor.smartwatch.binding.ActivityFindMyWatchBinding;
import tw.com.telnotor.smartwatch.binding.ItemFindMyWatchBinding;
import tw.com.telnotor.smartwatch.helpers.PairingDialogs;
import tw.com.telnotor.smartwatch.helpers.PermissionUtils;
import tw.com.telnotor.smartwatch.helpers.SimpleTextWatcher;
import tw.com.telnotor.smartwatch.devices.DeviceManager;
import tw.com.telnotor.smartwatch.devices.WatchModel;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.services.SBServiceBase;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.alrodor.palatis.bluetooth.PeripheralDevice;
import tw.alrodor.palatis.bluetooth.service.ServiceHandler;

public class FindMyWatchActivity extends BaseActivity {
    private ActivityFindMyWatchBinding binding;

    /**
     * Created in onCreate; onStart and onStop register and unregister its observers, so onCreate
     * must have run first.
     */
    private DeviceAdapter adapter;

    /**
     * Handler on the main looper, passed to every scan, device, state and service listener adapter
     * in this class.
     */
    final private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Acts only when the scan status changes. Status 0 ends both hand animations and fades the
     * disabled-scanning text in; any other value runs the hands and fades the text out.
     */
    final private DeviceManager.ScanStatusListener scanStatusListener = new DeviceManager.ScanStatusHandler(handler) {
        // Starts at -1, so the first status reported, such as 0, is not taken for a repeat.
        private int lastStatus = -1;

        @Override
        protected void handleScanStatus(int status) {
            // A repeated status returns here, so start() or end() is not called again on the
            // animators.
            if (status == lastStatus)
                return;

            lastStatus = status;
            // Only 0 counts as not scanning; for example, statuses 1 and 2 both run the hands.
            if (status == 0) {
                hourAnimator.end();
                minuteAnimator.end();
                binding.bleScanningDisabledText.animate().alpha(1.f).start();
            } else {
                hourAnimator.start();
                minuteAnimator.start();
                binding.bleScanningDisabledText.animate().alpha(0.f).start();
            }
        }

        // Scan errors change nothing on screen; only status changes do.
        @Override
        protected void handleScanError(int errorCode) {

        }
    };

    /**
     * Both are built in onCreate; the scan listener first receives a status in onStart, after they
     * exist.
     */
    private ValueAnimator hourAnimator;
    private ValueAnimator minuteAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityFindMyWatchBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setSupportActionBar(binding.toolbar);

        ActionBar xactionBar = getSupportActionBar();
        if (xactionBar != null) {
            xactionBar.setDisplayHomeAsUpEnabled(true);
            xactionBar.setTitle(R.string.app_name);
            xactionBar.setSubtitle(R.string.label_add_a_watch);
        }

        // Kept in a field because onStart and onStop call its register and unregister methods.
        binding.devicesList.setAdapter(adapter = new DeviceAdapter());

        // The model returned for null supplies the dial and both hands. Hand 0 is the hour hand
        // and hand 1 the minute hand, matching the two animators below.
        final WatchModel model = WatchModel.findModelFor(null);
        binding.logoWatch.setDialDrawable(model.logoRes);
        binding.logoWatch.setHandDrawable(0, model.logoHourHandRes);
        binding.logoWatch.setHandDrawable(1, model.logoMinuteHandRes);

        // Eighteen random keyframes, drawn alternately from [0, 12) and [0, 24), make the hour
        // hand wander. They are picked once per onCreate.
        hourAnimator = ValueAnimator.ofFloat(
                (float) (Math.random() * 12.), (float) (Math.random() * 24.), (float) (Math.random() * 12.), (float) (Math.random() * 24.),
                (float) (Math.random() * 12.), (float) (Math.random() * 24.), (float) (Math.random() * 12.), (float) (Math.random() * 24.),
                (float) (Math.random() * 12.), (float) (Math.random() * 24.), (float) (Math.random() * 12.), (float) (Math.random() * 24.),
                (float) (Math.random() * 12.), (float) (Math.random() * 24.), (float) (Math.random() * 12.), (float) (Math.random() * 24.),
                (float) (Math.random() * 12.), (float) (Math.random() * 24.));
        // Infinite repeats in REVERSE mode play the keyframes forward and then backward, so the
        // hand never jumps from the last value back to the first.
        hourAnimator.setRepeatCount(ValueAnimator.INFINITE);
        hourAnimator.setRepeatMode(ValueAnimator.REVERSE);
        // 30600 ms per pass over 17 gaps between the 18 keyframes gives 1800 ms per segment.
        hourAnimator.setDuration(30600);
        hourAnimator.addUpdateListener(animation -> {
            binding.logoWatch.setHandValue(0, (float) animation.getAnimatedValue(), false);
        });

        // The same scheme for the minute hand, with keyframes drawn alternately from [0, 60) and
        // [0, 120).
        minuteAnimator = ValueAnimator.ofFloat(
                (float) (Math.random() * 60.), (float) (Math.random() * 120.), (float) (Math.random() * 60.), (float) (Math.random() * 120.),
                (float) (Math.random() * 60.), (float) (Math.random() * 120.), (float) (Math.random() * 60.), (float) (Math.random() * 120.),
                (float) (Math.random() * 60.), (float) (Math.random() * 120.), (float) (Math.random() * 60.), (float) (Math.random() * 120.),
                (float) (Math.random() * 60.), (float) (Math.random() * 120.), (float) (Math.random() * 60.), (float) (Math.random() * 120.),
                (float) (Math.random() * 60.), (float) (Math.random() * 120.));
        minuteAnimator.setRepeatCount(ValueAnimator.INFINITE);
        minuteAnimator.setRepeatMode(ValueAnimator.REVERSE);
        // 41400 ms over 17 gaps is about 2435 ms per segment, so the two hands move at different
        // paces.
        minuteAnimator.setDuration(41400);
        minuteAnimator.addUpdateListener(animation -> {
            binding.logoWatch.setHandValue(1, (float) animation.getAnimatedValue(), false);
        });
        // 512 is the request code matched in onRequestPermissionsResult.
        checkAndRequestPermissions(Permissions.BLUETOOTH_LOCATION, 512);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            // The scan starts here once permission arrives. onStart also calls startScan.
            case 512: {
                if (PermissionUtils.allGranted(grantResults)) {
                    // permission was granted, yay!
                    getWusaApplication().getDeviceManager().startScan(this);
                } else {
                    // permission denied, boo!
                    PermissionUtils.showPermissionDialog(
                            this, R.string.request_permission_title, R.string.request_permission_bluetooth).show();
                }
                break;
            }
            default:
                // Other request codes are left to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Observers go in before startScan so devices the new scan finds are not missed;
        // registerObservers also replays the devices the manager already holds.
        adapter.registerObservers();
        getWusaApplication().getDeviceManager().addScanStatusObserver(scanStatusListener);
        // Delivers the current scanning state at once, so the hands and text match it without
        // waiting for a change.
        scanStatusListener.onScanStatus(getWusaApplication().getDeviceManager().getScanningState());
        getWusaApplication().getDeviceManager().startScan(this);
    }

    @Override
    protected void onStop() {
        // Steps run in reverse order to onStart: the status observer is removed, then the device
        // observer, and the list is emptied.
        getWusaApplication().getDeviceManager().removeScanStatusObserver(scanStatusListener);
        adapter.unregisterObservers();
        // Scanning stops after a 2000 ms delay rather than right away.
        getWusaApplication().getDeviceManager().stopScanDelayed(this, 2000);
        super.onStop();
    }

    /**
     * Holds the watches that may be paired, in an ArraySet read by position. ArraySet does not
     * keep insertion order, so an insert's position is read with indexOf after the add. Each row
     * is a DeviceViewHolder.
     */
    public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
        private final ArraySet<PeripheralDevice> devices = new ArraySet<>();
        /**
         * Time in ms of the last accepted tap or cancel; any tap within 3000 ms of it is refused.
         * It is shared by every row, so one attempt blocks taps on all rows.
         */
        private long lastPairingAttempt;

        /**
         * Filters manager events into the list: available watches without valid data are inserted
         * once, and others are removed if they are listed.
         */
        private final DeviceManager.DeviceObserver deviceObserver = new DeviceManager.DeviceObserverAdapter(handler) {
            @Override
            public void handleDeviceAdded(final PeripheralDevice device) {
                Log.d("FindMyWatchActivity", "onDeviceAdded(): " + device);

                // Assumes the manager reports only SmartWatchDevice objects; any other type throws
                // ClassCastException here.
                final SmartWatchDevice watch = (SmartWatchDevice) device;
                // Watches whose data is already valid are skipped, so the list shows only those
                // still to be paired.
                if (watch.isDataValid())
                    return;

                if (!watch.isAvailable())
                    return;

                // The contains check stops a device from being inserted twice when both an add and
                // an update arrive for it.
                if (!devices.contains(watch)) {
                    devices.add(device);
                    DeviceAdapter.this.notifyItemInserted(devices.indexOf(device));
                }
            }

            @Override
            public void handleDeviceRemoved(final PeripheralDevice device) {
                Log.d("FindMyWatchActivity", "onDeviceRemoved(): " + device);
                // The index is read before removal because notifyItemRemoved needs the old
                // position; a device not in the list gives -1 and nothing happens.
                int index = devices.indexOf(device);
                if (index >= 0) {
                    devices.remove(device);
                    DeviceAdapter.this.notifyItemRemoved(index);
                }
            }

            @Override
            public void handleDeviceUpdated(final PeripheralDevice device) {
                Log.d("FindMyWatchActivity", "onDeviceUpdated(): " + device);
                // Updates reuse the other two handlers: an available device goes through the add
                // checks, and an unavailable one is removed if it is listed.
                if (device.isAvailable())
                    handleDeviceAdded(device);
                else
                    handleDeviceRemoved(device);
            }
        };

        DeviceAdapter() {
            // Item ids come from each device's getId, so that value must be unique and fixed per
            // device.
            setHasStableIds(true);
            // Set 3000 ms in the past so the first tap passes onClick's check. For example, with
            // the adapter created at time T and a tap at T, the gap is T - (T - 3000) = 3000,
            // which is not below 3000.
            lastPairingAttempt = System.currentTimeMillis() - 3000L;
        }

        /**
         * unbind detaches the holder's device listeners and closes its dialog before the row is
         * reused.
         */
        @Override
        public void onViewRecycled(DeviceViewHolder holder) {
            holder.unbind();
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DeviceViewHolder(ItemFindMyWatchBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        /**
         * The holder keeps the device for its listeners and onClick; bind then fills the label
         * fields.
         */
        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            holder.device = (SmartWatchDevice) devices.valueAt(position);
            holder.bind();
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        /**
         * With stable ids enabled, RecyclerView matches rows across notify calls by this value.
         */
        @Override
        public long getItemId(int position) {
            return devices.valueAt(position).getId();
        }

        /**
         * One row, which is also its own click handler and the layout's bound item; displayName,
         * addressSuffix and busy are the observable fields the layout reads. While a connection or
         * pairing is under way the holder is set not recyclable, so it keeps its device and
         * listeners. A disconnect, a dialog dismissal or a success makes it recyclable again.
         */
        public class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final ObservableField<String> displayName = new ObservableField<>();
            public final ObservableField<String> addressSuffix = new ObservableField<>();
            public final ObservableBoolean busy = new ObservableBoolean(false);

            /**
             * Only a disconnect matters here: once the watch is disconnecting or disconnected, the
             * row can be recycled and stops showing busy.
             */
            private final PeripheralDevice.StateListener connectionListener = new PeripheralDevice.StateListenerAdapter(handler) {
                @Override
                protected void onAvailabilityChanged(PeripheralDevice device, boolean enabled) {
                }

                @Override
                protected void onStateChanged(PeripheralDevice device, int newState) {
                    // STATE_DISCONNECTING is included, so the row frees itself as soon as the
                    // disconnect begins.
                    if (newState == BluetoothProfile.STATE_DISCONNECTED || newState == BluetoothProfile.STATE_DISCONNECTING) {
                        DeviceViewHolder.this.setIsRecyclable(true);
                        busy.set(false);
                    }
                }
            };

            /**
             * Waits for an SBServiceBase handler among the discovered services and starts pairing
             * on it unless the watch's data is already valid. It then removes itself, so later
             * discoveries do not start pairing again.
             */
            private final PeripheralDevice.ServiceListener serviceDiscoveryListener = new PeripheralDevice.ServiceListenerAdapter(handler) {
                @Override
                protected void onServiceDiscovered(PeripheralDevice device, ServiceHandler serviceHandler) {
                    final SmartWatchDevice watch = (SmartWatchDevice) device;
                    // Handlers of any other type are ignored, and the listener stays attached for
                    // the next one.
                    if (!(serviceHandler instanceof SBServiceBase))
                        return;

                    Log.d("FindMyWatchActivity", "onServiceDiscovered(): found SBServiceBase");
                    if (!watch.isDataValid())
                        ((SBServiceBase) serviceHandler).startPairing();
                    watch.removeListener(this);
                }
            };

            /**
             * Keeps displayName in step with name changes the watch reports while this listener is
             * attached.
             */
            private final SmartWatchDevice.DeviceListener labelListener = new SmartWatchDevice.NullDeviceListener(handler) {
                @Override
                public void applyNameChanged(String label) {
                    displayName.set(label);
                }
            };

            /**
             * Reacts to the three pairing outcomes for this row's device: pairing begins, pairing
             * succeeds, or the passkey is rejected.
             */
            private final SmartWatchDevice.DeviceListener pairingListener = new SmartWatchDevice.NullDeviceListener(handler) {
                @Override
                public void applyPairingBegin() {
                    Log.d("FindMyWatchActivity", "onPairingBegin(): " + device);
                    // Opens the passkey dialog tied to the device's SBServiceBase handler; that
                    // handler receives the submitted code.
                    showPairingDialog(device.getService(SBServiceBase.class));
                }

                @Override
                public void applyPairingSuccess(int newMode) {
                    // A success report before a credential is stored is ignored.
                    if (!device.isDataValid())
                        return;

                    // Dismissing here also runs the dismiss listener, which clears busy and
                    // pairingDialog before the activity finishes.
                    if (pairingDialog != null)
                        if (pairingDialog.isShowing())
                            pairingDialog.dismiss();

                    Log.d("FindMyWatchActivity", "onPairingSuccess(): has credential, return to previous activity.");
                    // Records when the watch was added and makes its address the preferred device
                    // before returning RESULT_OK to the caller.
                    device.setAddedDate(new Date());
                    getDevicePreferences().setPreferredDevice(device.getAddress());
                    DeviceViewHolder.this.setIsRecyclable(true);
                    setResult(RESULT_OK);
                    finish();
                }

                // Marks both input fields with the wrong-passkey error, and the text watcher
                // clears those errors on the next edit. Nothing happens if no dialog is open.
                @Override
                public void applyPairingFailed(int newVibration) {
                    if (pairingDialog != null) {
                        final AppCompatEditText hourTextEdit = pairingDialog.findViewById(R.id.input_hour);
                        final AppCompatEditText minuteTextEdit = pairingDialog.findViewById(R.id.input_minute);
                        final Button okButton = pairingDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        assert hourTextEdit != null;
                        assert minuteTextEdit != null;

                        okButton.setEnabled(true);
                        hourTextEdit.setError(getString(R.string.dialog_pairing_error_wrong_passkey));
                        minuteTextEdit.setError(getString(R.string.dialog_pairing_error_wrong_passkey));
                    }
                }
            };

            final ItemFindMyWatchBinding binding;
            /**
             * Set in onBindViewHolder and cleared in unbind; the listeners and onClick read it, so
             * it must be non-null while they are attached.
             */
            SmartWatchDevice device;
            /**
             * Non-null only while a dialog exists. The dismiss listener and unbind reset it, so
             * the next pairing start builds a new dialog.
             */
            AlertDialog pairingDialog = null;

            DeviceViewHolder(final ItemFindMyWatchBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }

            /**
             * Builds the dialog only if none exists and shows it only if it is not already
             * showing, so repeated pairing-begin events open one dialog. A BadTokenException from
             * showing is logged and otherwise ignored.
             */
            private void showPairingDialog(final SBServiceBase service) {
                try {
                    if (pairingDialog == null) {
                        // The callback looks up the fields and buttons through the pairingDialog
                        // field rather than its dialog argument, so it relies on the field being
                        // assigned before the callback runs.
                        pairingDialog = PairingDialogs.createPairingDialog(itemView.getContext(), R.style.AppTheme_Dialog, dialog -> {
                            final AppCompatEditText hourTextEdit = pairingDialog.findViewById(R.id.input_hour);
                            final AppCompatEditText minuteTextEdit = pairingDialog.findViewById(R.id.input_minute);
                            Assert.assertNotNull(hourTextEdit);
                            Assert.assertNotNull(minuteTextEdit);

                            // One watcher serves both fields, so editing either one clears the
                            // errors on both.
                            final SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
                                @Override
                                public void afterTextChanged(Editable s) {
                                    hourTextEdit.setError(null);
                                    minuteTextEdit.setError(null);
                                }
                            };
                            hourTextEdit.addTextChangedListener(textWatcher);
                            minuteTextEdit.addTextChangedListener(textWatcher);

                            final Button okButton = pairingDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            final Button cancelButton = pairingDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                            ((ViewGroup) okButton.getParent()).setVisibility(View.VISIBLE);
                            okButton.setVisibility(View.VISIBLE);
                            okButton.setText(android.R.string.ok);
                            okButton.setOnClickListener(view -> {
                                // Stays disabled until the watch answers. applyPairingFailed
                                // re-enables it after a wrong passkey.
                                okButton.setEnabled(false);

                                // An empty, non-numeric or out-of-range entry (outside -128 to
                                // 127) fails Byte.valueOf and counts as 0. For example, hour "7"
                                // and an empty minute submit toHourMinuteCode(7, 0), and hour
                                // "200" becomes 0.
                                byte hour, minute;
                                try {
                                    hour = Byte.valueOf(hourTextEdit.getText().toString());
                                } catch (NumberFormatException | NullPointerException e) {
                                    Log.d("FindMyWatchActivity", "showPairingDialog(): converting hour failed.");
                                    hour = 0;
                                }
                                try {
                                    minute = Byte.valueOf(minuteTextEdit.getText().toString());
                                } catch (NumberFormatException | NullPointerException e) {
                                    Log.d("FindMyWatchActivity", "showPairingDialog(): converting minute failed.");
                                    minute = 0;
                                }
                                service.submitPasskey(SmartWatchDevice.toHourMinuteCode(hour, minute));
                            });

                            cancelButton.setVisibility(View.VISIBLE);
                            cancelButton.setText(android.R.string.cancel);
                            cancelButton.setOnClickListener(view -> {
                                // A cancel counts as an attempt, so taps are refused for the next
                                // 3000 ms while the disconnect goes ahead.
                                lastPairingAttempt = System.currentTimeMillis();
                                // Disconnecting lets connectionListener clear busy and make the
                                // row recyclable.
                                if (device != null)
                                    device.disconnect();
                                if (pairingDialog != null)
                                    pairingDialog.dismiss();
                            });
                        });
                    }

                    // Set on every call, even for an existing dialog. Closing it by any path
                    // clears busy, allows recycling again and drops the dialog.
                    pairingDialog.setOnDismissListener(dialog -> {
                        setIsRecyclable(true);
                        busy.set(false);
                        pairingDialog = null;
                    });

                    // A second pairing start while the dialog is showing leaves it as it is.
                    if (!pairingDialog.isShowing())
                        pairingDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    // Showing fails this way when the activity's window is gone; the failure is
                    // only logged.
                    Log.d("FindMyWatchActivity", "showPairingDialig(): failed, probably no activity.");
                }
            }

            /**
             * Starts a pairing attempt for this row, refusing taps that come too soon after the
             * last attempt.
             */
            @Override
            public void onClick(View v) {
                // For example, with the last attempt at 10000 ms, a tap at 12500 gives 2500 <
                // 3000, so only a toast appears; a tap at 13000 goes through.
                final long now = System.currentTimeMillis();
                if (now - lastPairingAttempt < 3000L) {
                    Toast.makeText(this.itemView.getContext(), R.string.dialog_pairing_device_busy, Toast.LENGTH_SHORT).show();
                    return;
                }
                lastPairingAttempt = now;
                // Set before connecting; connectionListener, the dialog's dismiss listener or the
                // no-service branch below clear it again.
                busy.set(true);

                final WusaApplication application = getWusaApplication();
                // When disconnected, all four listeners are attached and the watch connects.
                // Service discovery then starts pairing, and the pairing-begin event opens the
                // dialog.
                if (device.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                    device.addListener(labelListener);
                    device.addListener(connectionListener);
                    device.addListener(serviceDiscoveryListener);
                    device.addListener(pairingListener);
                    device.connect(application);
                    // Not recyclable while connecting, so this holder keeps its device and
                    // listeners until a disconnect or dismissal.
                    setIsRecyclable(false);
                } else {
                    // Already connected or connecting: the existing SB handler is reused and only
                    // the pairing listener is added.
                    final SBServiceBase service = device.getService(SBServiceBase.class);
                    if (service != null) {
                        device.addListener(pairingListener);
                        service.startPairing();
                    } else {
                        // No SB handler yet, for example while still connecting, is reported as
                        // busy and the row returns to idle.
                        Toast.makeText(application, R.string.dialog_pairing_device_busy, Toast.LENGTH_SHORT).show();
                        busy.set(false);
                    }
                }
            }

            /**
             * Fills the observable fields from the device, then binds this holder to the row
             * layout.
             */
            void bind() {
                displayName.set(device.getName());
                // Takes the last five characters of the address, in upper case. For an address in
                // the usual colon-separated form this is the final two octets with the colon
                // between them; an address shorter than five characters would throw.
                addressSuffix.set(device.getAddress().substring(device.getAddress().length() - 5).toUpperCase());
                binding.setItem(this);
                // Applies the bound values now, so a reused row does not briefly show the previous
                // device.
                binding.executePendingBindings();
            }

            /**
             * Detaches the row from its device: clears the layout item, closes any dialog and
             * removes the four listeners.
             */
            void unbind() {
                binding.setItem(null);
                // A pairing dialog still showing closes with the holder; a tap on the row pairs again.
                if (pairingDialog != null)
                    pairingDialog.dismiss();
                pairingDialog = null;
                // device is null for a holder never bound or already unbound, so unbind can run
                // twice, from onViewRecycled and from unregisterObservers.
                if (device != null) {
                    device.removeListener(pairingListener);
                    device.removeListener(labelListener);
                    device.removeListener(connectionListener);
                    device.removeListener(serviceDiscoveryListener);
                    device = null;
                }
            }
        }

        /**
         * Adds the observer, then passes every device the manager already holds through it, so the
         * list fills without waiting for new events and the same filters apply.
         */
        void registerObservers() {
            final DeviceManager deviceManager = getWusaApplication().getDeviceManager();
            deviceManager.addDeviceObserver(this.deviceObserver);
            // The count is read once before the loop.
            for (int i = 0, I = deviceManager.getDeviceCount(); i < I; ++i)
                deviceObserver.onDeviceAdded(deviceManager.getDeviceAt(i));
        }

        /**
         * Removes the observer, empties the list and unbinds each attached row, which removes
         * their device listeners and closes any open dialog.
         */
        void unregisterObservers() {
            getWusaApplication().getDeviceManager().removeDeviceObserver(this.deviceObserver);
            devices.clear();
            notifyDataSetChanged();
            // Rows still attached after notifyDataSetChanged are unbound directly here, rather
            // than through onViewRecycled.
            for (int i = 0, I = binding.devicesList.getChildCount(); i < I; ++i) {
                final View subView = binding.devicesList.getChildAt(i);
                final DeviceViewHolder holder = (DeviceViewHolder) binding.devicesList.getChildViewHolder(subView);
                holder.unbind();
            }
        }
    }
}
