/*
 * Shows a watch's settings screen: three switches tied to device flags, a grid of notification
 * sources to toggle, and a list of emergency contacts. onCreateView builds the list of available
 * sources from a resource array and binds both adapters to observable lists owned by the device.
 * The switches' observable booleans write to the device, while bleListener, registered between
 * onResume and onPause, writes device state back into them. Tapping a source that is not enabled
 * asks for the permission it needs, and onRequestPermissionsResult adds it once the permission is
 * in place; tapping an enabled source removes it. Contacts are added or edited in
 * EmergencyContactActivity and saved in onActivityResult.
 */
package tw.com.telnotor.smartwatch.ui.dashboard;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.databinding.Observable;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableList;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Date;

import tw.com.telnotor.smartwatch.Permissions;
import tw.com.telnotor.smartwatch.binding.FragmentWatchSettingsBinding;
import tw.com.telnotor.smartwatch.binding.ItemSettingsImageBinding;
import tw.com.telnotor.smartwatch.binding.ItemSettingsTextBinding;
import tw.com.telnotor.smartwatch.device.Device;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.helpers.PermissionUtils;
import tw.com.telnotor.smartwatch.ui.BaseDeviceFragment;
import tw.com.telnotor.smartwatch.view.PopupMenuHelper;

public class WatchSettingsFragment extends BaseDeviceFragment {
    private static final String TAG = WatchSettingsFragment.class.getSimpleName();

    /**
     * These codes must stay clear of the 771–781 range, which onRequestPermissionsResult treats as
     * notification-listener sources.
     */
    private static final int REQUEST_CODE_PERMISSIONS_CALLS = 768;
    private static final int REQUEST_CODE_PERMISSIONS_STORAGE = 769;
    private static final int REQUEST_CODE_EMERGENCY_CONTACT = 1024;

    /**
     * Creates the fragment with the device's Bluetooth address stored in its arguments under
     * BluetoothDevice.EXTRA_DEVICE.
     */
    public static WatchSettingsFragment newInstance(String deviceAddress) {
        final WatchSettingsFragment fragment = new WatchSettingsFragment();
        final Bundle args = new Bundle(1);

        args.putString(BluetoothDevice.EXTRA_DEVICE, deviceAddress);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Indexed by Device.Record.minValue, so the order must follow the indexes set in
     * onCreateView and in requestCodeToIndex. onBindViewHolder shows a generic icon for any index
     * outside 0–12.
     */
    private static final int[] iconResIds = new int[]{
        R.drawable.ic_menu_phone_incoming,
        R.drawable.ic_menu_email,
        R.drawable.ic_menu_arroba,
        R.drawable.ic_menu_qq,
        R.drawable.ic_menu_wechat,
        R.drawable.ic_menu_facebook,
        R.drawable.ic_menu_facebook_messenger,
        R.drawable.ic_menu_line,
        R.drawable.ic_menu_skype,
        R.drawable.ic_menu_twitter,
        R.drawable.ic_menu_whatsapp,
        R.drawable.ic_menu_calendar,
        R.drawable.ic_menu_linkedin,
    };

    /**
     * Maps each notification-listener request code to the source index it enables. onItemClick
     * finds the code for an index with indexOfValue and then keyAt, and onRequestPermissionsResult
     * turns the code back into the index; for example, index 7 is stored under 775. Indexes 0 and
     * 1 are absent because they use the calls and SMS requests. Each index must appear once, or
     * indexOfValue would return only the first match.
     */
    private static SparseIntArray requestCodeToIndex = new SparseIntArray(9);

    static {
        requestCodeToIndex.put(780, 2);
        requestCodeToIndex.put(781, 11);
        requestCodeToIndex.put(771, 3);
        requestCodeToIndex.put(772, 4);
        requestCodeToIndex.put(773, 5);
        requestCodeToIndex.put(774, 6);
        requestCodeToIndex.put(775, 7);
        requestCodeToIndex.put(776, 8);
        requestCodeToIndex.put(777, 9);
        requestCodeToIndex.put(778, 10);
        requestCodeToIndex.put(779, 12);
    }

    // Delivers the result directly when every permission is already granted, otherwise asks for them.
    private void requestPermissionsIfNeeded(String[] permissions, int requestCode) {
        // grantResults is filled from the current checks so the direct call below gets the same
        // arrays a real permission result would. With an empty permissions array nothing is
        // checked and the result is delivered at once.
        int[] grantResults = new int[permissions.length];
        boolean allGranted = true;

        for (int i = 0; i < permissions.length; ++i) {
            grantResults[i] = android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), permissions[i]);

            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                allGranted = false;
        }

        if (allGranted) {
            onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            requestPermissions(permissions, requestCode);
        }
    }

    private FragmentWatchSettingsBinding binding;

    private ContactAdapter contactAdapter;

    /**
     * hasContactName follows whether the device reported a non-empty firmware version, and the
     * three switch flags mirror device settings. The callbacks added in onCreateView push changes
     * in these flags to the device.
     */
    public final ObservableBoolean hasContactName = new ObservableBoolean(true);
    public final ObservableBoolean callsEnabled = new ObservableBoolean(false);
    public final ObservableBoolean smsEnabled = new ObservableBoolean(false);
    public final ObservableBoolean socialEnabled = new ObservableBoolean(false);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentWatchSettingsBinding.inflate(inflater, container, false);
        binding.setViewModel(this);

        final Resources res = getResources();
        // Each entry of this resource array becomes one source row, in array order. The index
        // chosen below decides the row's icon, its stable id and the value the device receives.
        final TypedArray notificationArray = res.obtainTypedArray(R.array.media_notification);

        final ArrayList<Device.Record> alarms = new ArrayList<>();

        for (int i = 0; i < notificationArray.length(); ++i) {
            final int resId = notificationArray.getResourceId(i, 0);

            // A resource id without a case keeps index 0, which onItemClick treats as calls with
            // the phone-state permission. Every index must be unique in the array because it
            // doubles as the row's stable id.
            int alarmsIdx = 0;
            switch (resId) {
                case R.id.unread_sms:
                    alarmsIdx = 1;
                    break;
                case R.id.email:
                    alarmsIdx = 2;
                    break;
                case R.id.qq:
                    alarmsIdx = 3;
                    break;
                case R.id.wechat:
                    alarmsIdx = 4;
                    break;
                case R.id.facebook:
                    alarmsIdx = 5;
                    break;
                case R.id.facebook_messenger:
                    alarmsIdx = 6;
                    break;
                case R.id.line:
                    alarmsIdx = 7;
                    break;
                case R.id.skype:
                    alarmsIdx = 8;
                    break;
                case R.id.twitter:
                    alarmsIdx = 9;
                    break;
                case R.id.whatsapp:
                    alarmsIdx = 10;
                    break;
                case R.id.calendar_events:
                    alarmsIdx = 11;
                    break;
                case R.id.linkedin:
                    alarmsIdx = 12;
                    break;

            }

            // Only minValue is set, because these records describe the available rows, not enabled
            // notifications.
            final Device.Record alarm = new Device.Record();
            alarm.minValue = alarmsIdx;
            alarms.add(alarm);
        }
        // The TypedArray is recycled after the loop and must not be read afterwards.
        notificationArray.recycle();

        // Argument order matters here. The device's observable list becomes the adapter's items,
        // the enabled sources used for highlighting and removal. The local list becomes its
        // notifications, the rows that are drawn.
        binding.notificationsList.setAdapter(new NotificationAdapter(getDevice(), getDevice().getNotifications(), alarms));
        // The adapter is kept in contactAdapter so onActivityResult can refresh the edited row.
        binding.emergencyContactsList.setAdapter(contactAdapter = new ContactAdapter(getDevice(), getDevice().getEmergencyContacts()));

        // ObservableBoolean notifies only on a real change. So when bleListener copies a differing
        // device value into callsEnabled, this callback also fires and writes that same value back
        // through setAutoSleep.
        callsEnabled.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                getDevice().setAutoSleep(callsEnabled.get());
            }
        });

        // smsEnabled is paired with the device's sync flag, and applySyncEnabledChanged feeds the
        // device value back into it.
        smsEnabled.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                getDevice().setSyncEnabled(smsEnabled.get());
            }
        });

        // socialEnabled is paired with the device's notifications flag, and
        // applyNotificationsEnabledChanged feeds the device value back into it.
        socialEnabled.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                getDevice().setNotificationsEnabled(socialEnabled.get());
            }
        });

        return binding.getRoot();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful emergency-contact result is handled here. Any other request code, or a
        // cancelled result, goes to the superclass.
        if (requestCode != REQUEST_CODE_EMERGENCY_CONTACT || resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);

            return;
        }

        final long id = data.getLongExtra("contact_id", new Date().getTime()); // Falls back to the current time when no id is given.
        Log.d(TAG, "onActivityResult(REQUEST_CODE_EMERGENCY_CONTACT): id = " + id);

        // These extra keys match the ones ContactViewHolder.onClick puts on the edit intent:
        // contact_id carries the contact's timestamp, contact_name its title, the phone number its
        // body, and messages its sender.
        getDevice().saveEmergencyContact(
            id,
            data.getStringExtra("contact_name"),
            data.getStringExtra(Intent.EXTRA_PHONE_NUMBER),
            data.getStringExtra("messages")
        );

        // Contact rows use the timestamp as item id, so the row whose id equals the saved id is
        // redrawn; row 0, the add button, has id Long.MIN_VALUE. When no row matches, no row is
        // refreshed here.
        final int l = contactAdapter.getItemCount();
        for (int i = 0; i < l; ++i) {
            if (id == contactAdapter.getItemId(i)) {
                contactAdapter.notifyItemChanged(i);

                break;
            }
        }
    }

    /**
     * Created on the main looper and handed to NullDeviceListener. The apply methods below touch
     * views, which Android allows only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Copies device state into the switch flags and tints each switch's track, using fixed
     * pairings: auto sleep to callsEnabled and switchEmergency, sync to smsEnabled and
     * switchNotify, notifications to socialEnabled and switchHeartRate.
     */
    private final SmartWatchDevice.DeviceListener bleListener = new SmartWatchDevice.NullDeviceListener(handler) {
        @Override
        public void applyAutoSleepChanged(boolean enabled) {
            // Returns early when getContext() or binding is null, since both resources and views are used
            // below.
            if (getContext() == null || binding == null) {
                return;
            }

            callsEnabled.set(enabled);
            // The track color comes from the new value: switchTrack_on when enabled,
            // switchTrack_off otherwise.
            binding.switchEmergency.setTrackTintList(getResources().getColorStateList(enabled ? R.color.switchTrack_on : R.color.switchTrack_off));
        }

        @Override
        public void applySyncEnabledChanged(boolean enabled) {
            if (getContext() == null || binding == null) {
                return;
            }

            smsEnabled.set(enabled);
            binding.switchNotify.setTrackTintList(getResources().getColorStateList(enabled ? R.color.switchTrack_on : R.color.switchTrack_off));
        }

        @Override
        public void applyNotificationsEnabledChanged(boolean enabled) {
            if (getContext() == null || binding == null) {
                return;
            }

            socialEnabled.set(enabled);
            binding.switchHeartRate.setTrackTintList(getResources().getColorStateList(enabled ? R.color.switchTrack_on : R.color.switchTrack_off));
        }

        @Override
        protected void applyFirmwareVersionRead(String firmwareVersion) {
            if (getContext() == null || binding == null) {
                return;
            }

            // A null or empty version gives false and any other string gives true; hasContactName
            // is set only when that value differs.
            final boolean availability = !TextUtils.isEmpty(firmwareVersion);
            if (hasContactName.get() != availability)
                hasContactName.set(availability);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 771–781 come from tapping a notification-listener source. For them the
        // grantResults array is not consulted; only PermissionUtils.isNotificationListenerEnabled
        // decides.
        switch (requestCode) {
            case 771:
            case 772:
            case 773:
            case 774:
            case 775:
            case 776:
            case 777:
            case 778:
            case 779:
            case 780:
            case 781:
                // When the listener is not enabled, nothing is added. Instead a dialog is shown
                // whose click handler opens the notification listener settings screen.
                if (PermissionUtils.isNotificationListenerEnabled(getContext())) {
                    // For example, code 775 maps to index 7, which is added with a second argument
                    // of 0.
                    final int notificationIdx = requestCodeToIndex.get(requestCode);

                    getDevice().addNotification(
                            notificationIdx,
                           0
                    );
                } else PermissionUtils.showPermissionDialog(getContext(),
                        R.string.request_permission_title,
                        R.string.request_permission_bind_notification_listener_service,
                        (dialog, i) -> startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
                ).show();

                break;

            // Index 0 is added only when every phone-state permission was granted; otherwise an
            // explanation dialog is shown and nothing is added.
            case REQUEST_CODE_PERMISSIONS_CALLS: {
                final boolean allGranted = PermissionUtils.allGranted(grantResults);
                if (allGranted) {
                    getDevice().addNotification(0, 0);
                } else {
                    PermissionUtils.showPermissionDialog(
                        getContext(),
                        R.string.request_permission_title,
                        R.string.request_permission_calls_reason
                    ).show();
                }

                break;
            }

            case REQUEST_CODE_PERMISSIONS_STORAGE: {
                final boolean allGranted = PermissionUtils.allGranted(grantResults);
                if (allGranted) {
                    // The tracker's count is read before reset() is called, and index 1 is added
                    // with that count.
                    getDevice().addNotification(1, getTracker().getCount());
                    getTracker().reset();
                } else {
                    PermissionUtils.showPermissionDialog(
                        getContext(),
                        R.string.request_permission_title,
                        R.string.request_permission_read_sms_reason
                    ).show();
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Asks the device for its status, and does nothing when getDevice() returns null.
     */
    public void onButtonClick(View view) {
        if (getDevice() != null) {
            getDevice().requestStatus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is registered first, then the current device values are pushed through it.
        // This way the screen starts from the device's present state rather than the
        // ObservableBoolean defaults.
        getDevice().addListener(bleListener);

        bleListener.onAutoSleepChanged(getDevice().isAutoSleep());
        bleListener.onSyncEnabledChanged(getDevice().isSyncEnabled());
        bleListener.onNotificationsEnabledChanged(getDevice().isNotificationsEnabled());
        bleListener.onFirmwareVersionRead(getDevice().getFirmwareVersion());
    }

    @Override
    public void onPause() {
        // The listener is removed from the device before super.onPause(), the reverse of the order in onResume().
        getDevice().removeListener(bleListener);

        super.onPause();
    }

    /**
     * Draws one icon per available source, in resource-array order, and highlights the ones
     * present in the device's list. Clicking a row toggles that source through
     * NotificationViewHolder.onItemClick.
     */
    class NotificationAdapter extends BindingAdapter<Device.Record, NotificationAdapter.NotificationViewHolder> {
        private final ArrayList<Device.Record> notifications;
        private final SmartWatchDevice bleManager;

        NotificationAdapter(SmartWatchDevice bleManager, ObservableList<Device.Record> alarms, ArrayList<Device.Record> notifications) {
            super(alarms);

            // The base constructor's offset-based listener is swapped for itemsListener. Adapter
            // rows are positions in the available list, not in the observed list, so any change to
            // the observed list triggers a full redraw instead of a range update. itemsListener
            // already exists here because field initializers run right after super().
            alarms.removeOnListChangedCallback(listener);
            alarms.addOnListChangedCallback(itemsListener);

            this.bleManager = bleManager;
            this.notifications = notifications;

            // Stable ids are the source indexes returned by getItemId, so they must be unique
            // across rows.
            setHasStableIds(true);
        }

        private final ObservableList.OnListChangedCallback<ObservableList<Device.Record>> itemsListener = new ObservableList.OnListChangedCallback<ObservableList<Device.Record>>() {
            @Override
            public void onChanged(ObservableList<Device.Record> alarms) {
                NotificationAdapter.this.items = alarms;

                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(ObservableList<Device.Record> alarms, int i, int i1, int i2) {
                NotificationAdapter.this.items = alarms;

                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(ObservableList<Device.Record> alarms, int i, int i1) {
                NotificationAdapter.this.items = alarms;

                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(ObservableList<Device.Record> alarms, int i, int i1) {
                NotificationAdapter.this.items = alarms;

                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(ObservableList<Device.Record> alarms, int i, int i1) {
                NotificationAdapter.this.items = alarms;

                notifyDataSetChanged();
            }
        };

        @Override
        public long getItemId(int position) {
            return notifications.get(position).minValue;
        }

        public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new NotificationViewHolder(ItemSettingsImageBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public int getItemCount() {
            return notifications.size();
        }

        @Override
        public void onViewRecycled(NotificationViewHolder holder) {
            // Drops the click listener so a recycled view keeps none for its old row until it is
            // bound again.
            holder.itemView.setOnClickListener(null);
        }

        @Override
        public void onBindViewHolder(NotificationViewHolder holder, int position) {
            final Device.Record notification = notifications.get(position);

            // An index outside iconResIds, or a null record, falls back to the alert icon. For
            // example, index 7 gets ic_menu_line and 13 gets the fallback.
            final int iconId = (notification == null || notification.minValue < 0 || notification.minValue >= iconResIds.length) ? R.drawable.ic_menu_alert_decagram : iconResIds[notification.minValue];
            holder.binding.content.setImageResource(iconId);
            // A new listener is attached on every bind, and onViewRecycled removes it.
            holder.itemView.setOnClickListener(NotificationClickListener.of(holder));
            // Every bind first resets the background to the plain circle, since a reused view may
            // still carry the highlight from a previous row.
            holder.binding.highlight.setImageDrawable(getContext().getDrawable(R.drawable.bg_circle_ff4a4a4a));

            // Enabled notifications get the highlighted background.
            for (Device.Record alarm : items) {
                if (alarm.minValue == notification.minValue) {
                    holder.binding.highlight.setImageDrawable(getContext().getDrawable(R.drawable.bg_circle_fffddfc0));

                    break;
                }
            }
        }

        @Override
        protected int getItemOffset() {
            return 1;
        }

        public class NotificationViewHolder extends RecyclerView.ViewHolder {
            private final ItemSettingsImageBinding binding;

            NotificationViewHolder(ItemSettingsImageBinding binding) {
                super(binding.getRoot());

                this.binding = binding;
            }

            /**
             * Toggles a source. If the observed list already holds a record with this row's index,
             * that record is removed from the device and the method returns. Otherwise the
             * permission for the index is requested, and enabling happens in
             * onRequestPermissionsResult. This method does not touch the highlight; itemsListener
             * redraws rows when the observed list changes.
             */
            void onItemClick(View view) {
                final int itemPos = getAdapterPosition();
                final int idx = notifications.get(itemPos).minValue;

                for (Device.Record alarm : items) {
                    if (alarm.minValue == idx) {
                        bleManager.removeRecord(alarm);

                        return;
                    }
                }

                if (idx == 0) {
                    requestPermissionsIfNeeded(Permissions.PHONE_STATE, REQUEST_CODE_PERMISSIONS_CALLS);
                } else if (idx == 1) {
                    requestPermissionsIfNeeded(Permissions.SMS_READ, REQUEST_CODE_PERMISSIONS_STORAGE);
                } else {
                    // For example, index 7 is stored as a value under key 775, so indexOfValue
                    // finds its slot and keyAt returns 775 as the request code;
                    // onRequestPermissionsResult maps it back to 7.
                    final int i = requestCodeToIndex.indexOfValue(idx);

                    requestPermissionsIfNeeded(
                        Permissions.NOTIFICATION_LISTENER,
                        requestCodeToIndex.keyAt(i)
                    );
                }
            }
        }
    }

    /**
     * Adapter over an ObservableList that turns list events into RecyclerView notifications. It
     * shifts positions by getItemOffset() for subclasses that have leading fixed rows.
     */
    private abstract class BindingAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
        ObservableList<T> items;

        BindingAdapter(ObservableList<T> items) {
            this.items = items;
            // listener is a field initializer, so it already exists when the constructor body
            // registers it.
            items.addOnListChangedCallback(listener);
        }

        public final ObservableList.OnListChangedCallback<ObservableList<T>> listener = new ObservableList.OnListChangedCallback<ObservableList<T>>() {
            @Override
            public void onChanged(ObservableList<T> list) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(ObservableList<T> list, int start, int count) {
                // With an offset of 1, for example, a change at list index 2 updates adapter
                // position 3.
                BindingAdapter.this.notifyItemRangeChanged(start + getItemOffset(), count);
            }

            @Override
            public void onItemRangeMoved(ObservableList<T> list, int start, int deletecount, int insertcount) {
                // Moves are not mapped to positions; the whole list is redrawn instead.
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(ObservableList<T> list, int start, int count) {
                BindingAdapter.this.notifyItemRangeInserted(start + getItemOffset(), count);
            }

            @Override
            public void onItemRangeRemoved(ObservableList<T> list, int start, int count) {
                BindingAdapter.this.notifyItemRangeRemoved(start + getItemOffset(), count);
            }
        };

        protected int getItemOffset() {
            return 0;
        }
    }

    /**
     * Shows an add button at adapter position 0, followed by one row per emergency contact. The
     * contact at list index i sits at position i + 1, which is why getItemOffset returns 1 and
     * item lookups subtract 1.
     */
    private class ContactAdapter extends BindingAdapter<Device.Message, ContactAdapter.BindingViewHolder<? extends ViewDataBinding>> {
        private final SmartWatchDevice bleManager;

        ContactAdapter(SmartWatchDevice bleManager, ObservableList<Device.Message> alarms) {
            super(alarms);

            this.bleManager = bleManager;

            setHasStableIds(true);
        }

        // The first item is the "add contact" button.
        @Override
        public int getItemCount() {
            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Layout ids double as view types, and newViewHolder picks the holder class from them.
            return position == 0 ? R.layout.item_settings_image : R.layout.item_settings_text;
        }

        @Override
        public BindingViewHolder<? extends ViewDataBinding> onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        public BindingViewHolder<? extends ViewDataBinding> newViewHolder(ViewGroup parent, int viewType) {
            // Any view type other than the text layout gets the add-button holder.
            if (viewType == R.layout.item_settings_text) {
                final ItemSettingsTextBinding binding = ItemSettingsTextBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);

                return new ContactViewHolder(binding);
            }

            final ItemSettingsImageBinding binding = ItemSettingsImageBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);

            return new AddContactViewHolder(binding);
        }

        @Override
        public void onViewRecycled(BindingViewHolder<? extends ViewDataBinding> holder) {
            unbindViewHolder(holder);
        }

        @Override
        public void onBindViewHolder(BindingViewHolder<? extends ViewDataBinding> holder, int position) {
            bindHolder(holder, position);
        }

        public void unbindViewHolder(BindingViewHolder<? extends ViewDataBinding> viewHolder) {
            viewHolder.unbind();
        }

        public void bindHolder(BindingViewHolder<? extends ViewDataBinding> viewHolder, int position) {
            viewHolder.bind(position);
        }

        @Override
        public long getItemId(int position) {
            // Contact rows use the contact's timestamp as stable id, so timestamps must be unique.
            // onActivityResult finds the row to refresh by this id.
            return position == 0 ? Long.MIN_VALUE : items.get(position - 1).timestamp;
        }

        @Override
        protected int getItemOffset() {
            return 1;
        }

        /**
         * The adapter calls bind on each bind and unbind when the view is recycled, so listeners
         * set in bind are cleared in unbind.
         */
        abstract class BindingViewHolder<T extends ViewDataBinding> extends RecyclerView.ViewHolder {
            protected final T binding;

            BindingViewHolder(T binding) {
                super(binding.getRoot());

                this.binding = binding;
            }

            abstract void bind(int position);
            abstract void unbind();
        }

        class AddContactViewHolder extends BindingViewHolder<ItemSettingsImageBinding> {
            AddContactViewHolder(ItemSettingsImageBinding binding) {
                super(binding);
            }

            /**
             * Opens EmergencyContactActivity to insert a contact for this device. No contact
             * extras are sent, and the result arrives in onActivityResult under
             * REQUEST_CODE_EMERGENCY_CONTACT.
             */
            void onAddClick(View view) {
                final Intent intent = new Intent(getContext(), EmergencyContactActivity.class);

                intent.setAction(Intent.ACTION_INSERT);

                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, getDevice().getAddress());
                intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", getDevice().getName());

                startActivityForResult(intent, REQUEST_CODE_EMERGENCY_CONTACT);
            }

            @Override
            void bind(int position) {
                itemView.setOnClickListener(this::onAddClick);

                binding.content.setImageResource(R.drawable.ic_menu_plus);
            }

            @Override
            void unbind() {
                itemView.setOnClickListener(null);
            }
        }

        class ContactViewHolder extends BindingViewHolder<ItemSettingsTextBinding> {
            private PopupMenuHelper popupMenu;

            ContactViewHolder(ItemSettingsTextBinding binding) {
                super(binding);
            }

            /**
             * Builds a short label for a contact. Null, blank or failing input gives the
             * invalid-name string, and one character is upper-cased. A leading General Punctuation
             * character is returned alone. Two or more words give both first letters with case
             * kept, so John Smith gives JS and john smith gives js. One word gives its first two
             * characters, so Alice gives Al. Errors are logged to Crashlytics before the fallback
             * string is returned.
             */
            private String abbreviate(String contactName) {
                try {
                    if (contactName == null) {
                        return getString(R.string.tab_settings_emergency_contact_name_invalid);
                    }

                    // Trimming first keeps ss[0] non-empty below, because trim removes from both
                    // ends every whitespace character the split pattern matches.
                    contactName = contactName.trim();

                    switch (contactName.length()) {
                        case 0:
                            return getString(R.string.tab_settings_emergency_contact_name_invalid);

                        case 1:
                            return contactName.toUpperCase();

                        default:
                            break;
                    }

                    final Character.UnicodeBlock ub = Character.UnicodeBlock.of(contactName.charAt(0));
                    if (ub == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
                        return contactName.substring(0, 1);
                    }

                    final String[] ss = contactName.split("\\s");
                    if (ss.length > 1) {
                        final String firstName = ss[0];
                        final String lastName = ss[1];
                        // Two spaces in a row yield an empty second part. For example, Ann
                        // followed by two spaces and Lee splits into Ann, an empty string and Lee,
                        // so the first word's first two characters, An, are used.
                        if (lastName.length() == 0) {
                            return firstName.substring(0, Math.min(2, firstName.length()));
                        }

                        return String.format("%c%c", firstName.charAt(0), lastName.charAt(0));
                    }

                    final String firstName = ss[0];

                    return firstName.substring(0, Math.min(2, firstName.length()));
                } catch (Exception e) {
                    Crashlytics.logException(new RuntimeException("abbrev(): error parsing \"" + contactName + "\" for 2-letter abbrev", e));

                    return getString(R.string.tab_settings_emergency_contact_name_invalid);
                }
            }

            boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_delete) {
                    // getAdapterPosition() minus 1 skips the add-button row to reach the contact
                    // in items.
                    bleManager.removeEmergencyContact(items.get(getAdapterPosition() - 1));
                }

                return false;
            }

            boolean onLongClick(View view) {
                // The popup menu is built once per holder on the first long press and reused
                // afterwards.
                if (popupMenu == null) {
                    popupMenu = new PopupMenuHelper(itemView.getContext(), itemView);
                    popupMenu.getMenuInflater().inflate(R.menu.ctx_social_media_notification_delete, popupMenu.getMenu());
                    popupMenu.setItemClickListener(this::onMenuItemClick);
                }

                popupMenu.show();

                // Returning true consumes the long press, so the click listener does not fire for
                // it.
                return true;
            }

            /**
             * Opens EmergencyContactActivity in edit mode, with the contact's fields under the
             * keys onActivityResult reads back.
             */
            void onClick(View view) {
                final Device.Message contact = items.get(getAdapterPosition() - 1);

                final Intent intent = new Intent(getContext(), EmergencyContactActivity.class);

                intent.setAction(Intent.ACTION_EDIT);

                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, getDevice().getAddress());
                intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", getDevice().getName());

                intent.putExtra("contact_id", contact.timestamp);
                intent.putExtra("contact_name", contact.title);
                intent.putExtra(Intent.EXTRA_PHONE_NUMBER, contact.body);
                intent.putExtra("messages", contact.sender);

                startActivityForResult(intent, REQUEST_CODE_EMERGENCY_CONTACT);
            }

            @Override
            void bind(int position) {
                // The label is looked up through getAdapterPosition() minus 1, not through the
                // position argument.
                binding.contentText.setText(abbreviate(items.get(getAdapterPosition() - 1).title));
                itemView.setOnClickListener(this::onClick);
                itemView.setOnLongClickListener(this::onLongClick);
            }

            @Override
            void unbind() {
                itemView.setOnClickListener(null);
                itemView.setOnLongClickListener(null);
            }
        }
    }
}
