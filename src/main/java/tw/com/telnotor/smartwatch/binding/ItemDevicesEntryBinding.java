/*
 * Binds one row of the device list to a DevicesActivity and a DeviceViewHolder. The activity's
 * deleteMode flag decides which of the two row buttons shows, and the holder receives the clicks
 * of both buttons and of the row itself. Setters and field changes only OR bits into dirtyFlags
 * and ask for a rebind; executeBindings later snapshots those bits and updates just the groups
 * they touch. Bits 1, 2 and 8 (deleteMode changed, activity set, full rebind) drive the visibility
 * group, and bits 4 and 8 (holder set, full rebind) drive the click group. The three nested
 * listener classes are each created once and re-pointed at the current holder on each pass.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.ui.dashboard.DevicesActivity;

public class ItemDevicesEntryBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // Views reached only by id land in slots 3 to 6 of the mapped array; slots 0 to 2 are the
        // root and the two buttons, found through their tags.
        sViewsWithIds.put(R.id.availability, 3);
        sViewsWithIds.put(R.id.text_device, 4);
        sViewsWithIds.put(R.id.text_address, 5);
        sViewsWithIds.put(R.id.text_time, 6);
    }

    public final AppCompatImageView iconStatus;
    public final AppCompatImageButton buttonEdit;
    public final AppCompatImageButton buttonForget;
    private final ConstraintLayout rootLayout;
    public final AppCompatTextView labelAddress;
    public final AppCompatTextView labelDevice;
    public final AppCompatTextView labelTime;
    private DevicesActivity activity;
    private DevicesActivity.DeviceAdapter.DeviceViewHolder item;
    private TertiaryClickListener tertiaryClickHandler;
    private SecondaryClickListener secondaryClickHandler;
    private PrimaryClickListener primaryClickHandler;
    /**
     * Starts with every bit set, but the constructor's invalidateAll replaces it with 8 before any
     * pass runs; every write happens under the binding's own lock.
     */
    private long dirtyFlags = -1L;

    public ItemDevicesEntryBinding(android.databinding.DataBindingComponent bindingComponent, View view) {
        // The 1 is the count of observed fields: local id 0 is the activity's deleteMode.
        super(bindingComponent, view, 1);

        // Seven slots: the root, the two buttons and the four id-only views.
        final Object[] views = mapBindings(bindingComponent, view, 7, sIncludes, sViewsWithIds);

        this.iconStatus = (AppCompatImageView) views[3];
        this.buttonEdit = (AppCompatImageButton) views[1];
        // Once mapBindings has found them, the tags are cleared on the views this binding drives.
        this.buttonEdit.setTag(null);
        this.buttonForget = (AppCompatImageButton) views[2];
        this.buttonForget.setTag(null);
        this.rootLayout = (ConstraintLayout) views[0];
        this.rootLayout.setTag(null);
        this.labelAddress = (AppCompatTextView) views[5];
        this.labelDevice = (AppCompatTextView) views[4];
        this.labelTime = (AppCompatTextView) views[6];

        setRootTag(view);
        invalidateAll();
    }

    public static ItemDevicesEntryBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static ItemDevicesEntryBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (ItemDevicesEntryBinding) android.databinding.DataBindingUtil.inflate(inflater, R.layout.item_devices_entry, root, attachToRoot, bindingComponent);
    }

    /**
     * Only fieldId 0, a change of the whole value, marks bit 1. Returning true tells the base
     * class a rebind is needed; false tells it to ignore the event.
     */
    private boolean onChangeObservableBoolean(android.databinding.ObservableBoolean localFieldObserver, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 1L;
        }
        return true;
    }

    /**
     * The holder is stored first and then bit 4 is set, so the next pass builds the three click
     * listeners for it; passing null leaves all three views without a listener.
     */
    public void setItem(DevicesActivity.DeviceAdapter.DeviceViewHolder item) {
        this.item = item;
        synchronized (this) {
            this.dirtyFlags |= 4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    /**
     * Bit 2 makes the next pass read deleteMode from this activity. A null activity leaves
     * deleteMode false, so the forget button hides and the edit button shows.
     */
    public void setActivity(DevicesActivity activity) {
        this.activity = activity;
        synchronized (this) {
            this.dirtyFlags |= 2L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Variable id 1 takes the activity and id 3 the holder; a value of the wrong type throws
        // ClassCastException at the cast, and any other id returns false.
        if (1 == variableId) {
            setActivity((DevicesActivity) variable);
            return true;
        }
        if (3 == variableId) {
            setItem((DevicesActivity.DeviceAdapter.DeviceViewHolder) variable);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local id 0, deleteMode, is ever registered, so every other id returns false.
        switch (localFieldId) {
            case 0: {
                return onChangeObservableBoolean((android.databinding.ObservableBoolean) object, fieldId);
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        int availabilityInfoViewVISIBLEViewINVISIBLE = 0;
        int availabilityremoveViewVISIBLEViewINVISIBLE = 0;
        boolean needItemOnSystemTimeClickedAndroidViewViewOnClickListener = false;
        boolean needItemOnDeviceTimeClickedAndroidViewViewOnClickListener = false;
        boolean needItemOnPickTimezoneAndroidViewViewOnClickListener = false;
        long dirtyFlags = 0;

        // The flags are copied and cleared under the lock, so a change that arrives while the
        // views update sets fresh bits for a later pass instead of being wiped here.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        boolean activityDeleteMode = false;
        android.databinding.ObservableBoolean activityDeleteMode1 = null;
        final DevicesActivity activity = this.activity;
        final DevicesActivity.DeviceAdapter.DeviceViewHolder item = this.item;

        // Mask 0xb covers bits 1, 2 and 8. For example, a deleteMode change (1) or a new activity
        // (2) reaches this block, but a new holder (4) alone does not.
        if ((dirtyFlags & 0xbL) != 0) {
            if ((dirtyFlags & 0xbL) != 0) {
                // With no activity the field stays null, the registration for local id 0 is given
                // null, and deleteMode reads as false.
                if (activity != null) {
                    // read DevicesActivity.deleteMode
                    activityDeleteMode1 = activity.deleteMode;
                }

                // Updates dependency registration for ObservableBoolean
                updateRegistration(0, activityDeleteMode1);

                // The registration is re-pointed on each pass, so later changes of the current
                // activity's deleteMode reach onFieldChange under local id 0.
                if (activityDeleteMode1 != null) {
                    // read ObservableBoolean.get()
                    activityDeleteMode = activityDeleteMode1.get();
                }

                if (activityDeleteMode) {
                    dirtyFlags |= 0x20L;
                    dirtyFlags |= 0x80L;
                } else {
                    dirtyFlags |= 0x10L;
                    dirtyFlags |= 0x40L;
                }

                // read deleteMode ? View.VISIBLE : View.INVISIBLE and the opposite
                availabilityInfoViewVISIBLEViewINVISIBLE = activityDeleteMode ? View.VISIBLE : View.INVISIBLE;
                // The two buttons always get opposite states: true shows forget and hides edit,
                // false does the reverse. INVISIBLE keeps their layout space, so the row does not
                // shift.
                availabilityremoveViewVISIBLEViewINVISIBLE = activityDeleteMode ? View.INVISIBLE : View.VISIBLE;
            }
        }

        // Mask 0xc covers bits 4 and 8, so only a new holder or a full rebind rewires the
        // listeners; a null holder leaves all three flags false.
        if ((dirtyFlags & 0xcL) != 0) {
            if ((dirtyFlags & 0xcL) != 0) {
                if (item != null) {
                    needItemOnSystemTimeClickedAndroidViewViewOnClickListener = true;
                    needItemOnDeviceTimeClickedAndroidViewViewOnClickListener = true;
                    needItemOnPickTimezoneAndroidViewViewOnClickListener = true;
                }
            }
        }

        TertiaryClickListener itemOnSystemTimeClickedAndroidViewViewOnClickListener = null;
        SecondaryClickListener itemOnDeviceTimeClickedAndroidViewViewOnClickListener = null;
        PrimaryClickListener itemOnPickTimezoneAndroidViewViewOnClickListener = null;

        // Each handler is created on first use and reused afterwards. setValue returns the handler
        // itself only for a non-null holder, which is the only way a local listener becomes
        // non-null.
        if (needItemOnSystemTimeClickedAndroidViewViewOnClickListener) {
            if (item != null) {
                if (tertiaryClickHandler == null) {
                    tertiaryClickHandler = new TertiaryClickListener();
                }
                itemOnSystemTimeClickedAndroidViewViewOnClickListener = tertiaryClickHandler.setValue(item);
            }
        }

        if (needItemOnDeviceTimeClickedAndroidViewViewOnClickListener) {
            if (item != null) {
                if (secondaryClickHandler == null) {
                    secondaryClickHandler = new SecondaryClickListener();
                }
                itemOnDeviceTimeClickedAndroidViewViewOnClickListener = secondaryClickHandler.setValue(item);
            }
        }

        if (needItemOnPickTimezoneAndroidViewViewOnClickListener) {
            if (item != null) {
                if (primaryClickHandler == null) {
                    primaryClickHandler = new PrimaryClickListener();
                }
                itemOnPickTimezoneAndroidViewViewOnClickListener = primaryClickHandler.setValue(item);
            }
        }

        // Visibility is written only when its group is dirty, so the listener-only pass after
        // setItem leaves the buttons as they are.
        if ((dirtyFlags & 0xbL) != 0) {
            this.buttonForget.setVisibility(availabilityInfoViewVISIBLEViewINVISIBLE);
            this.buttonEdit.setVisibility(availabilityremoveViewVISIBLEViewINVISIBLE);
        }

        // A null local here removes the view's listener, which is what happens after
        // setItem(null).
        if ((dirtyFlags & 0xcL) != 0) {
            // Clicks are wired as follows: buttonEdit to onEditNicknameClicked, buttonForget to
            // onForgetClicked and the row to onConnectClicked.
            this.buttonEdit.setOnClickListener(itemOnSystemTimeClickedAndroidViewViewOnClickListener);
            this.buttonForget.setOnClickListener(itemOnDeviceTimeClickedAndroidViewViewOnClickListener);
            this.rootLayout.setOnClickListener(itemOnPickTimezoneAndroidViewViewOnClickListener);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public void invalidateAll() {
        synchronized (this) {
            // Resets to bit 8 alone, which both masks 0xb and 0xc include, so this one value
            // forces every group to refresh.
            this.dirtyFlags = 0x8L;
        }
        requestRebind();
    }

    /**
     * The holder is kept in a field rather than captured, so one instance per binding serves every
     * rebind of the row. setValue(null) returns null, so the view ends up with no listener rather
     * than one pointing at nothing.
     */
    public static class PrimaryClickListener implements View.OnClickListener {
        private DevicesActivity.DeviceAdapter.DeviceViewHolder value;

        public PrimaryClickListener setValue(DevicesActivity.DeviceAdapter.DeviceViewHolder value) {
            this.value = value;
            return (value == null) ? null : this;
        }

        @Override
        public void onClick(View view) {
            // value is whatever the last setValue stored; the listener is attached to a view only
            // after a non-null setValue.
            this.value.onConnectClicked(view);
        }
    }

    /**
     * Same pattern as PrimaryClickListener, forwarding clicks to onForgetClicked.
     */
    public static class SecondaryClickListener implements View.OnClickListener {
        private DevicesActivity.DeviceAdapter.DeviceViewHolder value;

        public SecondaryClickListener setValue(DevicesActivity.DeviceAdapter.DeviceViewHolder value) {
            this.value = value;
            return (value == null) ? null : this;
        }

        @Override
        public void onClick(View view) {
            this.value.onForgetClicked(view);
        }
    }

    /**
     * Same pattern again, forwarding clicks to onEditNicknameClicked.
     */
    public static class TertiaryClickListener implements View.OnClickListener {
        private DevicesActivity.DeviceAdapter.DeviceViewHolder value;

        public TertiaryClickListener setValue(DevicesActivity.DeviceAdapter.DeviceViewHolder value) {
            this.value = value;
            return (value == null) ? null : this;
        }

        @Override
        public void onClick(View view) {
            this.value.onEditNicknameClicked(view);
        }
    }
}
