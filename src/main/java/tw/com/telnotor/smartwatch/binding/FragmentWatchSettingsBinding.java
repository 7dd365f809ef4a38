/*
 * Binds the watch-settings layout to a WatchSettingsFragment in both directions. Four
 * ObservableBoolean fields of the model (callsEnabled, smsEnabled, hasContactName, socialEnabled)
 * are registered at local ids 0 to 3, and their change callbacks set dirty bits 0x1 to 0x8.
 * setViewModel sets 0x10, and invalidateAll sets 0x20. executeBindings takes the flags, re-reads
 * and re-registers only the fields whose bits are set, and pushes their values into switch states,
 * view visibility and actionButton's click listener. In the other direction, three inverse
 * listeners write each switch's checked state back into its ObservableBoolean, which flags the
 * matching bit for the next pass.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;

import tw.com.telnotor.smartwatch.foxter.R;

public class FragmentWatchSettingsBinding extends android.databinding.ViewDataBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Only content_emergency_contacts is found by id, at slot 6. Slots 0 to 5 (the root, the three
     * switches, notificationsList and actionButton) have no entry and are located without an id.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
            sViewsWithIds = new SparseIntArray();
            sViewsWithIds.put(R.id.content_emergency_contacts, 6);
    }
    @NonNull
    public final android.support.v7.widget.RecyclerView notificationsList;
    @NonNull
    public final android.support.v7.widget.RecyclerView emergencyContactsList;
    @NonNull
    private final ConstraintLayout mboundView0;
    @NonNull
    private final AppCompatButton actionButton;
    @NonNull
    public final SwitchCompat switchEmergency;
    @NonNull
    public final SwitchCompat switchHeartRate;
    @NonNull
    public final SwitchCompat switchNotify;
    /**
     * Read by executeBindings and, at toggle time, by each inverse listener, so those listeners
     * always write into whichever model is current.
     */
    private tw.com.telnotor.smartwatch.ui.dashboard.WatchSettingsFragment mViewModel;
    /**
     * Created on the first bind with a non-null model and reused afterwards, with setValue
     * replacing the model.
     */
    private FragmentWatchSettingsBinding.SettingsClickListener mWatchSettingsFragmentOnButtonClickAndroidViewViewOnClickListener;
    /**
     * Pushes switchEmergency's checked state into viewModel.callsEnabled. When there is no model,
     * or callsEnabled is null, the new state is not stored and only the switch keeps it.
     */
    private android.databinding.InverseBindingListener switchEmergencyandroidCheckedAttrChanged = new android.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.callsEnabled.get()
            boolean callsEnabled = switchEmergency.isChecked();
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel.callsEnabled != null
            boolean viewModelCallsEnabledJavaLangObjectNull = false;
            // viewModel.callsEnabled.set(((callsEnabled)) ? (true) : (false))
            boolean viewModelCallsEnabledCallsEnabled = false;
            // viewModel.callsEnabled
            android.databinding.ObservableBoolean viewModelCallsEnabled = null;
            // viewModel
            tw.com.telnotor.smartwatch.ui.dashboard.WatchSettingsFragment viewModel = mViewModel;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelCallsEnabled = viewModel.callsEnabled;

                viewModelCallsEnabledJavaLangObjectNull = (viewModelCallsEnabled) != (null);
                if (viewModelCallsEnabledJavaLangObjectNull) {




                    viewModelCallsEnabledCallsEnabled = callsEnabled;
                    // ObservableBoolean.set notifies only when the value actually changes. That
                    // notification reaches onFieldChange as local id 0 and sets 0x1, and the next
                    // pass writes the same value back to switchEmergency.
                    viewModelCallsEnabled.set(viewModelCallsEnabledCallsEnabled);
                }
            }
        }
    };
    /**
     * Pushes switchHeartRate's checked state into viewModel.socialEnabled, under the same null
     * checks as the emergency listener.
     */
    private android.databinding.InverseBindingListener switchHeartRateandroidCheckedAttrChanged = new android.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.socialEnabled.get()
            boolean socialEnabled = switchHeartRate.isChecked();
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel.socialEnabled != null
            boolean viewModelSocialEnabledJavaLangObjectNull = false;
            // viewModel.socialEnabled.set(((socialEnabled)) ? (true) : (false))
            boolean viewModelSocialEnabledSocialEnabled = false;
            // viewModel.socialEnabled
            android.databinding.ObservableBoolean viewModelSocialEnabled = null;
            // viewModel
            tw.com.telnotor.smartwatch.ui.dashboard.WatchSettingsFragment viewModel = mViewModel;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelSocialEnabled = viewModel.socialEnabled;

                viewModelSocialEnabledJavaLangObjectNull = (viewModelSocialEnabled) != (null);
                if (viewModelSocialEnabledJavaLangObjectNull) {




                    viewModelSocialEnabledSocialEnabled = socialEnabled;
                    // A real change comes back through local id 3 as bit 0x8, which re-applies the
                    // value to switchHeartRate.
                    viewModelSocialEnabled.set(viewModelSocialEnabledSocialEnabled);
                }
            }
        }
    };
    /**
     * Writes switchNotify's checked state into smsEnabled. smsEnabled also drives notificationsList
     * visibility, so toggling this switch shows or hides the list on the next bind.
     */
    private android.databinding.InverseBindingListener switchNotifyandroidCheckedAttrChanged = new android.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.smsEnabled.get()
            boolean smsEnabled = switchNotify.isChecked();
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel.smsEnabled != null
            boolean viewModelSmsEnabledJavaLangObjectNull = false;
            // viewModel.smsEnabled.set(((smsEnabled)) ? (true) : (false))
            boolean viewModelSmsEnabledSmsEnabled = false;
            // viewModel.smsEnabled
            android.databinding.ObservableBoolean viewModelSmsEnabled = null;
            // viewModel
            tw.com.telnotor.smartwatch.ui.dashboard.WatchSettingsFragment viewModel = mViewModel;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelSmsEnabled = viewModel.smsEnabled;

                viewModelSmsEnabledJavaLangObjectNull = (viewModelSmsEnabled) != (null);
                if (viewModelSmsEnabledJavaLangObjectNull) {




                    viewModelSmsEnabledSmsEnabled = smsEnabled;
                    // The resulting notification comes back as local id 1 and sets bit 0x2.
                    viewModelSmsEnabled.set(viewModelSmsEnabledSmsEnabled);
                }
            }
        }
    };

    /**
     * 內部類別, 實作後 可接收外部傳入的 viewModel 並且反向儲存到  本地端 成為最新 viewModel
     */
    public static class SettingsClickListener implements android.view.View.OnClickListener{
        private tw.com.telnotor.smartwatch.ui.dashboard.WatchSettingsFragment value;
        /**
         * Replaces the model that clicks are forwarded to and returns this listener, or null for a
         * null model.
         */
        public SettingsClickListener setValue(tw.com.telnotor.smartwatch.ui.dashboard.WatchSettingsFragment viewModel) {
            this.value = viewModel;
            return (value == null) ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // value is non-null here because the listener is attached only after setValue has been
            // given a non-null model.
            this.value.onButtonClick(arg0);
        }
    }

    // bits 0-3: observed fields, bit 4: viewModel changed, bit 5: everything invalidated
    private long mDirtyFlags = -1L;

    public FragmentWatchSettingsBinding(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 4 reserves the observed-field slots that onFieldChange and updateRegistration
        // address as local ids 0 to 3.
        super(bindingComponent, root, 4);
        // Seven slots. Each is cast to its field type, so a mismatched view class in the layout
        // throws ClassCastException during construction.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.emergencyContactsList = (android.support.v7.widget.RecyclerView) bindings[6];
        this.notificationsList = (android.support.v7.widget.RecyclerView) bindings[3];
        this.notificationsList.setTag(null);
        this.mboundView0 = (android.support.constraint.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.actionButton = (AppCompatButton) bindings[5];
        this.actionButton.setTag(null);
        this.switchEmergency = (SwitchCompat) bindings[1];
        this.switchEmergency.setTag(null);
        this.switchHeartRate = (SwitchCompat) bindings[4];
        this.switchHeartRate.setTag(null);
        this.switchNotify = (SwitchCompat) bindings[2];
        this.switchNotify.setTag(null);
        // invalidateAll replaces the initial -1 with 0x20, so the first pass reads every field and
        // attaches the three inverse listeners.
        this.setRootTag(root);
        invalidateAll();
    }

    public static FragmentWatchSettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static FragmentWatchSettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        return (FragmentWatchSettingsBinding)DataBindingUtil.inflate(inflater, tw.com.telnotor.smartwatch.foxter.R.layout.fragment_watch_settings, root, attachToRoot, bindingComponent);
    }

    /**
     * Sets only bit 0x10. That is enough because every field branch in executeBindings has 0x10 in
     * its mask, so all four fields are re-read and re-registered from the new model.
     */
    public void setViewModel(@Nullable tw.com.telnotor.smartwatch.ui.dashboard.WatchSettingsFragment ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // 4 is the only id accepted, and other ids return false. A value that is not a
        // WatchSettingsFragment throws ClassCastException.
        if (variableId == 4) {
            setViewModel((tw.com.telnotor.smartwatch.ui.dashboard.WatchSettingsFragment) variable);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the id given to updateRegistration: 0 callsEnabled, 1 smsEnabled, 2
        // hasContactName, 3 socialEnabled. Returning true makes the base class request a rebind,
        // and false leaves the views as they are.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelCallsEnabled((android.databinding.ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeViewModelSmsEnabled((android.databinding.ObservableBoolean) object, fieldId);
            case 2 :
                return onChangeViewModelHasContactName((android.databinding.ObservableBoolean) object, fieldId);
            case 3 :
                return onChangeViewModelSocialEnabled((android.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelCallsEnabled(android.databinding.ObservableBoolean ViewModelCallsEnabled, int fieldId) {
        // Only fieldId 0, the whole-object change that ObservableBoolean.set reports, sets bit
        // 0x1. Any other id returns false and causes no rebind.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeViewModelSmsEnabled(android.databinding.ObservableBoolean ViewModelSmsEnabled, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeViewModelHasContactName(android.databinding.ObservableBoolean ViewModelHasContactName, int fieldId) {
        // hasContactName has no switch of its own. Bit 0x4 only drives switchEmergency's
        // visibility.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeViewModelSocialEnabled(android.databinding.ObservableBoolean ViewModelSocialEnabled, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears under the lock. Field changes that arrive during this pass set their
        // bits again for a later pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults apply when a branch is skipped or a field is null: false for each boolean
        // and 0 for the two visibility ints. Each value is applied only under the same mask that
        // computed it.
        int viewModelHasContactNameGetVisibilityViewVISIBLEViewGONE = 0;
        int viewModelSmsEnabledViewModelSmsEnabledGetViewModelSmsEnabledGetViewVISIBLEViewVISIBLEViewGONE = 0;
        tw.com.telnotor.smartwatch.ui.dashboard.WatchSettingsFragment viewModel = mViewModel;
        boolean viewModelCallsEnabledGet = false;
        android.databinding.ObservableBoolean viewModelSmsEnabled = null;
        android.databinding.ObservableBoolean viewModelCallsEnabled = null;
        android.databinding.ObservableBoolean viewModelSocialEnabled = null;
        boolean viewModelSocialEnabledGet = false;
        FragmentWatchSettingsBinding.SettingsClickListener viewModelOnButtonClickAndroidViewView = null;
        boolean viewModelSmsEnabledGet = false;
        android.databinding.ObservableBoolean viewModelHasContactName = null;
        boolean viewModelHasContactNameGet = false;

        // 0x3f covers all six tracked bits. Each inner mask combines one field bit with 0x10 and
        // 0x20, so a model change or a full invalidation refreshes everything, while a single
        // field change refreshes only its own views. Example: callsEnabled.set(true) gives 0x1, so
        // only the 0x31 branch runs and only switchEmergency's checked state is updated.
        if ((dirtyFlags & 0x3fL) != 0) {
            if ((dirtyFlags & 0x31L) != 0) {
                // read viewModel.callsEnabled
                if (viewModel != null) {

                    viewModelCallsEnabled = viewModel.callsEnabled;
                }
                // Re-registers local id 0 on the current callsEnabled object and drops the
                // listener on any previous one. A null object only unregisters, and the get below
                // is then skipped, which leaves false.
                updateRegistration(0, viewModelCallsEnabled);


                // read viewModel.callsEnabled.get()
                if (viewModelCallsEnabled != null) {
                    viewModelCallsEnabledGet = viewModelCallsEnabled.get();
                }
            }
            // smsEnabled feeds both notificationsList visibility and switchNotify's checked state, and
            // both are applied together below.
            if ((dirtyFlags & 0x32L) != 0) {
                    // read viewModel.smsEnabled
                    if (viewModel != null) {

                        viewModelSmsEnabled = viewModel.smsEnabled;
                    }
                    updateRegistration(1, viewModelSmsEnabled);


                    // read viewModel.smsEnabled.get()
                    if (viewModelSmsEnabled != null) {
                        viewModelSmsEnabledGet = viewModelSmsEnabled.get();
                    }
                if((dirtyFlags & 0x32L) != 0) {
                    if(viewModelSmsEnabledGet) {
                            dirtyFlags |= 0x80L;
                    }
                    else {
                            dirtyFlags |= 0x40L;
                    }
                }
                // read viewModel.smsEnabled.get() ? View.VISIBLE : View.GONE
                viewModelSmsEnabledViewModelSmsEnabledGetViewModelSmsEnabledGetViewVISIBLEViewVISIBLEViewGONE = ((viewModelSmsEnabledGet) ? (View.VISIBLE) : (View.GONE));
            }
            // Depends only on the model and not on any observed field, so the mask has no field
            // bit. A null model leaves the local null, and actionButton's handler is then removed.
            if ((dirtyFlags & 0x30L) != 0) {
                    // read viewModel::onButtonClick
                    viewModelOnButtonClickAndroidViewView = ((viewModel) != (null)) ? ((mWatchSettingsFragmentOnButtonClickAndroidViewViewOnClickListener == null) ? (mWatchSettingsFragmentOnButtonClickAndroidViewViewOnClickListener = new FragmentWatchSettingsBinding.SettingsClickListener()) : mWatchSettingsFragmentOnButtonClickAndroidViewViewOnClickListener).setValue(viewModel) : null;
            }
            if ((dirtyFlags & 0x34L) != 0) {
                // read viewModel.hasContactName
                if (viewModel != null) {

                    viewModelHasContactName = viewModel.hasContactName;
                }
                updateRegistration(2, viewModelHasContactName);


                // read viewModel.hasContactName.get()
                if (viewModelHasContactName != null) {
                    viewModelHasContactNameGet = viewModelHasContactName.get();
                }
                if((dirtyFlags & 0x34L) != 0) {
                    if(viewModelHasContactNameGet) {
                            dirtyFlags |= 0x200L;
                    }
                    else {
                            dirtyFlags |= 0x100L;
                    }
                }
                // read viewModel.hasContactName.get() ? View.VISIBLE : View.GONE
                viewModelHasContactNameGetVisibilityViewVISIBLEViewGONE = ((viewModelHasContactNameGet) ? (View.VISIBLE) : (View.GONE));
            }
            if ((dirtyFlags & 0x38L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.socialEnabled
                        viewModelSocialEnabled = viewModel.socialEnabled;
                    }
                    // Registered at local id 3, so changes arrive through
                    // onChangeViewModelSocialEnabled as bit 0x8.
                    updateRegistration(3, viewModelSocialEnabled);


                    if (viewModelSocialEnabled != null) {
                        // read viewModel.socialEnabled.get()
                        viewModelSocialEnabledGet = viewModelSocialEnabled.get();
                    }
            }
        }
        // A missing smsEnabled gives false, which hides notificationsList and unchecks switchNotify.
        if ((dirtyFlags & 0x32L) != 0) {
            this.notificationsList.setVisibility(viewModelSmsEnabledViewModelSmsEnabledGetViewModelSmsEnabledGetViewVISIBLEViewVISIBLEViewGONE);
            android.databinding.adapters.CompoundButtonBindingAdapter.setChecked(
            this.switchNotify, viewModelSmsEnabledGet);
        }
        if ((dirtyFlags & 0x30L) != 0) {
            this.actionButton.setOnClickListener(viewModelOnButtonClickAndroidViewView);
        }
        if ((dirtyFlags & 0x31L) != 0) {
            // CompoundButtonBindingAdapter.setChecked changes a switch only when its state
            // differs, so the echo from an inverse listener does not toggle the switch again.
            android.databinding.adapters.CompoundButtonBindingAdapter.setChecked(
            this.switchEmergency, viewModelCallsEnabledGet);
        }
        if((dirtyFlags & 0x34L) != 0) {
            this.switchEmergency.setVisibility(viewModelHasContactNameGetVisibilityViewVISIBLEViewGONE);
        }
        // The inverse listeners are attached only on a full invalidation. They look up mViewModel
        // at toggle time, so a later setViewModel needs no reattachment.
        if ((dirtyFlags & 0x20L) != 0) {
            android.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.switchEmergency, (android.widget.CompoundButton.OnCheckedChangeListener)null, switchEmergencyandroidCheckedAttrChanged);
            android.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.switchHeartRate, (android.widget.CompoundButton.OnCheckedChangeListener)null, switchHeartRateandroidCheckedAttrChanged);
            android.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.switchNotify, (android.widget.CompoundButton.OnCheckedChangeListener)null, switchNotifyandroidCheckedAttrChanged);
        }
        if ((dirtyFlags & 0x38L) != 0) {
            android.databinding.adapters.CompoundButtonBindingAdapter.setChecked(
            this.switchHeartRate, viewModelSocialEnabledGet);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means a bind is still owed, including right after construction.
            if (mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Overwrites with 0x20 alone. Every mask in executeBindings includes 0x20, so this one
            // bit reruns all reads, registrations and view updates, plus the listener attachment
            // that only 0x20 triggers.
            mDirtyFlags = 0x20L;
        }
        requestRebind();
    }
}
