/*
 * Lists the device manager's watches whose data is valid, with each row showing connection state
 * and whether that watch is the connected or the preferred one. DeviceAdapter copies the devices
 * into a LongSparseArray keyed by device id. It then keeps that array and the rows current through
 * a DeviceManager observer and a DeviceConnectionManager observer, both built with mainHandler.
 * Each DeviceViewHolder adds a state listener to its bound device and rebinds itself when that
 * device changes state or availability; the preferred but unconnected row pulses its colors
 * through three endless animators. mainHandler must exist before the adapter is built, because the
 * adapter's observers capture it then; onDestroy unregisters everything and unbinds the visible
 * rows.
 */
package tw.com.telnotor.smartwatch.ui.dashboard;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.DataBindingUtil;
import android.databinding.ObservableBoolean;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.Call;

import org.json.JSONObject;

import tw.com.telnotor.smartwatch.binding.ActivityDevicesBinding;
import tw.com.telnotor.smartwatch.binding.ItemDevicesEntryBinding;
import tw.com.telnotor.smartwatch.devices.DeviceManager;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.DeviceConnectionManager;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.helpers.ApiClient;
import tw.com.telnotor.smartwatch.ui.BaseActivity;
import tw.com.telnotor.smartwatch.ui.FindMyWatchActivity;
import tw.alrodor.palatis.bluetooth.PeripheralDevice;

public class DevicesActivity extends BaseActivity {
	private ActivityDevicesBinding binding;
	private DeviceAdapter adapter;

	/**
	 * Flipped by onDeleteClicked; nothing else in this class reads it, so any effect comes through
	 * the layout bound with setActivity.
	 */
	public final ObservableBoolean deleteMode = new ObservableBoolean(false);
	private Handler mainHandler;

	/**
	 * The find flow replaces this screen rather than stacking on it, and the caller still receives
	 * RESULT_CANCELED.
	 */
	public void onAddAWatchClicked(View v) {
		startActivity(new Intent(this, FindMyWatchActivity.class));
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	public void onCancelClicked(View v) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		binding = DataBindingUtil
				.setContentView(this, R.layout.activity_devices);
		binding.setActivity(this);
		mainHandler = new Handler(Looper.getMainLooper());

		// Cancel is the default result, so leaving by back or up also reports RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);


		setSupportActionBar(binding.toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.app_name);
			actionBar.setSubtitle(R.string.label_devices);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// The adapter is built after mainHandler on purpose: its deviceListener and
		// operationCallback fields read mainHandler when the adapter is constructed.
		binding.devicesList.setAdapter(adapter = new DeviceAdapter(this));
		binding.devicesList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
		// loadDevices both fills the list and registers the two observers; onDestroy undoes the
		// registration through unregisterListeners.
		adapter.loadDevices();

		getDeviceManager().startScan(this);
	}

	public void onDeleteClicked(View view) {
		deleteMode.set(!deleteMode.get());
	}

	@Override
	protected void onDestroy() {
		// Observers are removed first, so no change notification reaches the adapter while the
		// rows are being torn down.
		adapter.unregisterListeners();
		// The rows on screen are unbound too, so the devices drop their listeners and animations end.
		for (int i = 0; i < binding.devicesList.getChildCount(); i++)
			adapter.unbindViewHolder((DeviceAdapter.DeviceViewHolder) binding.devicesList.getChildViewHolder(binding.devicesList.getChildAt(i)));
		// The scan started in onCreate is stopped with a 2000 ms delay rather than at once.
		getDeviceManager().stopScanDelayed(this, 2000);
		super.onDestroy();
	}

	public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
		/**
		 * LongSparseArray keeps its keys sorted, so adapter positions follow device id order, and
		 * valueAt, indexOfKey and getItemId all agree on the same index.
		 */
		final LongSparseArray<SmartWatchDevice> devices = new LongSparseArray<>();
		/**
		 * Time of the last accepted connect tap or the last STATE_CONNECTED event;
		 * onConnectClicked refuses taps within 3000 ms of it.
		 */
		private long lastConnectTime;
		private final SimpleDateFormat dateFormat;

		/**
		 * Keeps the devices array in step with the device manager, applying the same isDataValid
		 * filter that loadDevices uses.
		 */
		private DeviceManager.DeviceObserver deviceListener = new DeviceManager.DeviceObserverAdapter(mainHandler) {
			@Override
			public void handleDeviceAdded(PeripheralDevice device) {
				SmartWatchDevice smartWatchDevice = (SmartWatchDevice) device;
				if (smartWatchDevice.isDataValid()) {
					devices.put(smartWatchDevice.getId(), smartWatchDevice);
					notifyDataSetChanged();
				}
			}

			@Override
			public void handleDeviceRemoved(PeripheralDevice device) {
				// A removal for a device that was never listed, for example one filtered out as
				// invalid, causes no refresh.
				if (devices.get(device.getId()) != null) {
					devices.delete(device.getId());
					notifyDataSetChanged();
				}
			}

			@Override
			public void handleDeviceUpdated(PeripheralDevice device) {
				// An update for an unlisted device goes through handleDeviceAdded, so a device
				// whose data becomes valid later appears at that point.
				if (devices.get(device.getId()) == null) {
					handleDeviceAdded(device);
				} else {
					// The key's index is the adapter position, because bindDeviceHolder reads
					// devices.valueAt(position).
					int index = devices.indexOfKey(device.getId());
					notifyItemChanged(index);
				}
			}
		};

		/**
		 * Every row's highlight depends on the connected device and the preferred address, so a
		 * change to either refreshes the whole list; errors only show the busy toast.
		 */
		private final DeviceConnectionManager.ConnectionObserver operationCallback = new DeviceConnectionManager.ConnectionObserverAdapter(mainHandler) {
			@Override
			protected void handleError(Throwable error) {
				Toast.makeText(DevicesActivity.this, R.string.device_hardware_resource_busy, Toast.LENGTH_SHORT).show();
			}

			@Override
			protected void handleConnectingDeviceChanged(PeripheralDevice device) {
				notifyDataSetChanged();
			}

			@Override
			protected void handleConnectedDeviceChanged(PeripheralDevice device) {
				notifyDataSetChanged();
			}
		};

		private final int bgColorNormal;
		private final int bgColorSelected;
		private final int textColorPrimaryDark;
		private final int textColorPrimaryLight;
		private final int textColorSecondaryDark;
		private final int textColorSecondaryLight;

		public DeviceAdapter(Context context) {
			super();
			// Item ids are device ids, so rows keep their identity when the sorted array shifts
			// after an insert or delete.
			setHasStableIds(true);

			// Back-dated by the throttle window: if the adapter is built at time T, a tap at T
			// gives T - (T - 3000) = 3000, which is not below 3000, so the first tap is accepted.
			lastConnectTime = System.currentTimeMillis() - 3000;
			dateFormat = new SimpleDateFormat(context.getString(R.string.device_item_added_date), Locale.getDefault());
			Resources.Theme theme = context.getTheme();
			Resources resources = context.getResources();
			// Colors are resolved once against the activity theme and shared by every holder, both
			// for the static row colors and as the endpoints of the animators.
			bgColorNormal = ResourcesCompat.getColor(resources, R.color.colorBackground_interleave_1, theme);
			bgColorSelected = ResourcesCompat.getColor(resources, R.color.colorAccent, theme);
			textColorPrimaryDark = ResourcesCompat.getColor(resources, android.R.color.primary_text_dark, theme);
			textColorPrimaryLight = ResourcesCompat.getColor(resources, android.R.color.primary_text_light, theme);
			textColorSecondaryDark = ResourcesCompat.getColor(resources, android.R.color.secondary_text_dark, theme);
			textColorSecondaryLight = ResourcesCompat.getColor(resources, android.R.color.secondary_text_light, theme);

		}

		@Override
		public int getItemCount() {
			return devices.size();
		}

		@Override
		public void onViewRecycled(DeviceViewHolder holder) {
			// A reused row must drop the listener on its previous device and end any pulse before
			// it is bound to another device.
			unbindViewHolder(holder);
		}

		@Override
		public void onBindViewHolder(DeviceViewHolder holder, int position) {
			bindDeviceHolder(holder, position);
		}

		/**
		 * Also called from onDestroy for rows still on screen, which never go through
		 * onViewRecycled.
		 */
		public void unbindViewHolder(DeviceViewHolder holder) {
			holder.unbind();
		}

		/**
		 * The row needs the preferred address and the connected device, as well as its own device,
		 * to choose between the static highlight, the pulse and normal colors.
		 */
		public void bindDeviceHolder(DeviceViewHolder holder, int position) {
			holder.bind(devices.valueAt(position),
					getConnectionManager().getPreferredAddress(),
					(SmartWatchDevice) getConnectionManager().getConnectedDevice());
		}

		@Override
		public long getItemId(int position) {
			return devices.valueAt(position).getId();
		}

		@Override
		public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return inflateViewHolder(parent, viewType);
		}

		public DeviceViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			ItemDevicesEntryBinding entryBinding = ItemDevicesEntryBinding.inflate(inflater, parent, false);
			return new DeviceViewHolder(entryBinding);
		}

		/**
		 * Clears and refills from the device manager, then registers the observers, and finally
		 * refreshes every row.
		 */
		void loadDevices() {
			devices.clear();
			int deviceCount = getDeviceManager().getDeviceCount();
			for (int i = 0; i < deviceCount; ++i) {
				SmartWatchDevice device = (SmartWatchDevice) getDeviceManager().getDeviceAt(i);
				if (device.isDataValid())
					devices.put(device.getId(), device);
			}
			getDeviceManager().addDeviceObserver(deviceListener);
			getConnectionManager().addObserver(operationCallback);
			notifyDataSetChanged();
		}

		void unregisterListeners() {
			getDeviceManager().removeDeviceObserver(deviceListener);
			getConnectionManager().removeObserver(operationCallback);
		}

		/**
		 * Binds one device to one row, listens to that device while bound, and runs the pulse when
		 * the device is preferred but not connected.
		 */
		public class DeviceViewHolder extends RecyclerView.ViewHolder {
			public final ItemDevicesEntryBinding binding;
			private SmartWatchDevice device;
			/**
			 * Guards startAnimation and stopAnimation so each runs its body once per transition
			 * and the setIsRecyclable calls stay paired.
			 */
			boolean animating = false;

			final ValueAnimator backgroundAnimator;
			final ValueAnimator textPrimaryAnimator;
			final ValueAnimator textSecondaryAnimator;
			final ColorStateList primaryTextColorStates;
			final ColorStateList secondaryTextColorStates;

			/**
			 * A STATE_CONNECTED event also refreshes lastConnectTime, so connect taps are refused
			 * for 3000 ms after any watch connects. Events for a device other than the bound one
			 * are ignored.
			 */
			private final PeripheralDevice.StateListener connectionListener = new PeripheralDevice.StateListenerAdapter(mainHandler) {
				@Override
				protected void onStateChanged(PeripheralDevice peripheralDevice, int connectionState) {
					if (connectionState == BluetoothProfile.STATE_CONNECTED)
						lastConnectTime = System.currentTimeMillis();
					if (device == null)
						unbind();
					else if (device == peripheralDevice)
						bind(device, getConnectionManager().getPreferredAddress(), (SmartWatchDevice) getConnectionManager().getConnectedDevice());
				}

				@Override
				protected void onAvailabilityChanged(PeripheralDevice peripheralDevice, boolean busy) {
					if (device == null)
						unbind();
					else if (device == peripheralDevice)
						bind(device, getConnectionManager().getPreferredAddress(), (SmartWatchDevice) getConnectionManager().getConnectedDevice());
				}
			};

			/**
			 * Sets this holder and the activity on the row binding, so the layout can reach the
			 * click handlers of both.
			 */
			public DeviceViewHolder(ItemDevicesEntryBinding binding) {
				super(binding.getRoot());
				this.binding = binding;
				binding.setItem(this);
				binding.setActivity(DevicesActivity.this);

				Resources.Theme theme = itemView.getContext().getTheme();
				Resources resources = itemView.getContext().getResources();
				primaryTextColorStates = ResourcesCompat.getColorStateList(resources, android.R.color.primary_text_dark, theme);
				secondaryTextColorStates = ResourcesCompat.getColorStateList(resources, android.R.color.secondary_text_dark, theme);
				// Each animator runs between a normal color and a highlight color, reversing
				// forever, until stopAnimation ends it.
				backgroundAnimator = ValueAnimator.ofArgb(bgColorNormal, bgColorSelected);
				backgroundAnimator.setRepeatMode(ValueAnimator.REVERSE);
				backgroundAnimator.setRepeatCount(ValueAnimator.INFINITE);
				backgroundAnimator.addUpdateListener(animator -> {
					itemView.setBackgroundColor((Integer) animator.getAnimatedValue());
				});
				textPrimaryAnimator = ValueAnimator.ofArgb(textColorPrimaryDark, textColorPrimaryLight);
				textPrimaryAnimator.setRepeatMode(ValueAnimator.REVERSE);
				textPrimaryAnimator.setRepeatCount(ValueAnimator.INFINITE);
				textPrimaryAnimator.addUpdateListener(animator -> {
					int color = (Integer) animator.getAnimatedValue();
					binding.labelDevice.setTextColor(color);
					// Only the icons' color filters change here; the drawables are mutated in bind
					// and in the constructor, so the filter affects only this row's drawable
					// instances.
					binding.iconStatus.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
					binding.buttonForget.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				});
				textSecondaryAnimator = ValueAnimator.ofArgb(textColorSecondaryDark, textColorSecondaryLight);
				textSecondaryAnimator.setRepeatMode(ValueAnimator.REVERSE);
				textSecondaryAnimator.setRepeatCount(ValueAnimator.INFINITE);
				textSecondaryAnimator.addUpdateListener(animator -> {
					int color = (Integer) animator.getAnimatedValue();
					binding.labelAddress.setTextColor(color);
					binding.labelTime.setTextColor(color);
				});

				// initial setup color filter state.
				binding.buttonForget.getDrawable().mutate();
			}

			/**
			 * end() jumps the animators to an end value; callers in bind then overwrite every
			 * color, and recycling is allowed again.
			 */
			private void stopAnimation() {
				if (animating) {
					backgroundAnimator.end();
					textPrimaryAnimator.end();
					textSecondaryAnimator.end();
					animating = false;
					setIsRecyclable(true);
				}
			}

			/**
			 * The holder is marked non-recyclable while pulsing, so the RecyclerView does not hand
			 * a row that is still animating to another position.
			 */
			private void startAnimation() {
				if (!animating) {
					setIsRecyclable(false);
					animating = true;
					backgroundAnimator.start();
					textPrimaryAnimator.start();
					textSecondaryAnimator.start();
				}
			}

			public void onConnectClicked(View view) {
				// For example, with lastConnectTime at 10000, a tap at 12500 gives 2500, which is
				// below 3000, so a toast is shown; a tap at 13000 goes through.
				if (System.currentTimeMillis() - lastConnectTime < 3000) {
					Toast.makeText(DevicesActivity.this, R.string.device_hardware_resource_busy, Toast.LENGTH_SHORT).show();
					return;
				}

				// If setPreferredDevice throws ArrayIndexOutOfBoundsException, the exception is
				// only logged, and lastConnectTime is left unchanged, so the next tap is not
				// throttled.
				try {
					getConnectionManager().setPreferredDevice(device.getAddress());
					lastConnectTime = System.currentTimeMillis();
				} catch (ArrayIndexOutOfBoundsException e) {
					Crashlytics.logException(e);
				}
			}

			/**
			 * The device and the listener are set before the views, so state events that arrive
			 * during or after this call rebind the same device.
			 */
			void bind(SmartWatchDevice device, String preferredAddress, SmartWatchDevice connectedDevice) {
				this.device = device;
				this.device.addListener(connectionListener);

				binding.labelDevice.setText(device.getDisplayName());
				binding.labelAddress.setText(device.getAddress());
				binding.labelTime.setText(dateFormat.format(device.getAddedDate()));

				// Icon priority: connected first, then available (advertising), otherwise off.
				if (device.getConnectionState() == BluetoothProfile.STATE_CONNECTED)
					binding.iconStatus.setImageResource(R.drawable.ic_menu_bluetooth_connected);
				else if (device.isAvailable())
					binding.iconStatus.setImageResource(R.drawable.ic_menu_bluetooth_advertising);
				else
					binding.iconStatus.setImageResource(R.drawable.ic_menu_bluetooth_off);

				// Mutated so the color filter set below changes only this row's copy and not a
				// drawable shared with other rows.
				binding.iconStatus.getDrawable().mutate();

				// The connected row gets a fixed highlight; otherwise the preferred row pulses and
				// every other row is static.
				if (connectedDevice == device) {
					stopAnimation();
					itemView.setBackgroundColor(bgColorSelected);
					binding.labelDevice.setTextColor(textColorPrimaryLight);
					binding.labelAddress.setTextColor(textColorSecondaryLight);
					binding.labelTime.setTextColor(textColorSecondaryLight);
					binding.iconStatus.getDrawable().setColorFilter(textColorPrimaryLight, PorterDuff.Mode.MULTIPLY);
					binding.buttonForget.getDrawable().setColorFilter(textColorPrimaryLight, PorterDuff.Mode.MULTIPLY);
				} else {
					// An empty or null preferred address means no row pulses; otherwise the
					// address is turned into a key and compared with the device id.
					if (!TextUtils.isEmpty(preferredAddress) && PeripheralDevice.addressToKey(preferredAddress) == device.getId())
						startAnimation();
					else
						stopAnimation();

					// These static colors hold only while no pulse runs; when the pulse is
					// running, the animator update listeners overwrite them on the next frame.
					itemView.setBackgroundColor(bgColorNormal);
					binding.labelDevice.setTextColor(textColorPrimaryDark);
					binding.labelAddress.setTextColor(textColorSecondaryDark);
					binding.labelTime.setTextColor(textColorSecondaryDark);
					binding.iconStatus.getDrawable().setColorFilter(textColorPrimaryDark, PorterDuff.Mode.MULTIPLY);
					binding.buttonForget.getDrawable().setColorFilter(textColorPrimaryDark, PorterDuff.Mode.MULTIPLY);
				}

				// Applies pending layout bindings now, because bind also runs from the state
				// listener, outside RecyclerView's own bind pass.
				binding.executePendingBindings();
			}

			public void onEditNicknameClicked(View view) {
				// Captured like in onForgetClicked, so the request and the rename go to the device shown at tap time.
				SmartWatchDevice device = this.device;
				EditText v = new EditText(view.getContext());
				new AlertDialog.Builder(view.getContext(), R.style.AppTheme_Dialog)
						.setTitle(R.string.label_edit_nickname).setView(v)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The text is read when OK is pressed and sent unchanged, even if
								// it is empty; the local name changes only after the server
								// replies.
								final String newName = v.getText().toString();
								ApiClient.getInstance(DevicesActivity.this).forDevice()
										.appendPath("/" + device.getServerId())
										.addParam("nickName", newName)
										.post(new ApiClient.ResponseCallback() {
											@Override
											public void onResponse(JSONObject response, int id) {
												device.setDisplayName(newName);
												notifyDataSetChanged();
											}

											@Override
											public void onError(Call call, Exception e, int id) {
												// On failure the error is only logged, and the
												// displayed name stays as it was.
												if (e != null)
													Log.e("DevicesActivity", e.toString());
											}
										});
							}
						}).setNegativeButton(android.R.string.cancel, null)
						.create()
						.show();
				v.requestFocus();
			}

			public void onForgetClicked(View view) {
				// NO_POSITION means the row is not tied to an adapter position, for example while
				// it is being removed, so the tap is ignored.
				int position = getAdapterPosition();
				if (position == RecyclerView.NO_POSITION)
					return;

				// The device is captured now because unbind may set the field to null before OK is
				// pressed.
				SmartWatchDevice device = this.device;
				if (device == null)
					return;

				new AlertDialog.Builder(view.getContext(), R.style.AppTheme_Dialog)
						.setMessage(R.string.dialog_forget_device_message).setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, (dialog, which) -> {
							int vid = device.getRegisteredId();
							// The server delete is sent only for a positive getRegisteredId. The
							// local forget and disconnect run regardless of that request's
							// outcome.
							if (vid > 0) {
								ApiClient.getInstance(DevicesActivity.this).forDevice()
										.appendPath("/" + vid)
										.delete(new ApiClient.ResponseCallback() {
											@Override
											public void onResponse(JSONObject response, int id) {
												Log.i("DevicesActivity", response.toString());
											}

											@Override
											public void onError(Call call, Exception e, int id) {
												e.printStackTrace();
											}
										});
							}
							// The local steps run in this order: the pulse ends, then the
							// connection manager forgets the address, then the device manager
							// disconnects it.
							stopAnimation();
							getConnectionManager().forgetDevice(device.getAddress());
							getDeviceManager().disconnectDevice(device.getAddress());
						}).create().show();
			}

			/**
			 * Clearing the device stops later events for the old device from rewriting a row that
			 * now shows something else.
			 */
			void unbind() {
				if (device != null) {
					device.removeListener(connectionListener);
					device = null;
				}
				stopAnimation();
			}
		}
	}
}
