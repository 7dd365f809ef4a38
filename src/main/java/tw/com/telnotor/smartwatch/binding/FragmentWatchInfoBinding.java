/*
 * Wires the watch-info screen to a WatchInfoFragment view model and exposes the screen's views as
 * fields. Construction resolves all twenty slots through mapBindings and requests a full bind.
 * setViewModel sets bit 0x1, and invalidateAll resets the flags to 0x2. Each executeBindings pass
 * takes and clears those flags under the lock. When either bit is set, it gives dfuButton and
 * pairIcon cached listeners that forward to the model, or removes them when the model is null. The
 * text, progress and DFU views are only exposed, and no pass here writes to them.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import tw.com.telnotor.smartwatch.foxter.R;

/**
 * Binding for R.layout.fragment_watch_info. Slots 0 to 2 are found by tag, and slots 3 to 19 by id
 * through sViewsWithIds. Field names do not follow the ids: tdevice* fields hold the label_*
 * views, and device* fields hold the text_* views. dfuButton is the tagged view in slot
 * 2, and tdeviceBattery holds label_battery.
 */
public class FragmentWatchInfoBinding extends android.databinding.ViewDataBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Slots 0, 1 and 2 (root, pairIcon, dfuButton) have no entry here and are found by
     * tag.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.label_battery, 3);
        sViewsWithIds.put(R.id.text_battery, 4);
        sViewsWithIds.put(R.id.icon_battery, 5);
        sViewsWithIds.put(R.id.label_bdaddr, 6);
        sViewsWithIds.put(R.id.text_bdaddr, 7);
        sViewsWithIds.put(R.id.label_model, 8);
        sViewsWithIds.put(R.id.text_model, 9);
        sViewsWithIds.put(R.id.label_secret, 10);
        sViewsWithIds.put(R.id.text_secret, 11);
        sViewsWithIds.put(R.id.label_fwver, 12);
        sViewsWithIds.put(R.id.text_fwver, 13);
        sViewsWithIds.put(R.id.label_appver, 14);
        sViewsWithIds.put(R.id.text_appver, 15);
        sViewsWithIds.put(R.id.layout_btn_dfu, 16);
        sViewsWithIds.put(R.id.progress_dfu, 17);
        sViewsWithIds.put(R.id.progress_dfu_indeterminate, 18);
        sViewsWithIds.put(R.id.status_dfu, 19);
    }
    @NonNull
    public final android.support.v7.widget.AppCompatImageView batteryIcon;
    @NonNull
    public final android.support.v7.widget.AppCompatImageView pairIcon;
    @NonNull
    public final android.support.v7.widget.AppCompatTextView deviceAppver;
    @NonNull
    public final android.support.v7.widget.AppCompatTextView deviceBatteryValue;
    @NonNull
    public final android.support.v7.widget.AppCompatTextView deviceBdaddr;
    @NonNull
    public final android.support.v7.widget.AppCompatTextView deviceFwver;
    @NonNull
    public final android.support.v7.widget.AppCompatTextView deviceModel;
    @NonNull
    public final android.support.v7.widget.AppCompatTextView deviceSecret;
    @NonNull
    public final FrameLayout dfuView;
    @NonNull
    private final ScrollView mbdevicesInfo;
    @NonNull
    public final ProgressBar progressDfu;
    @NonNull
    public final ProgressBar progressDfuIndeterminate;
    @NonNull
    public final android.support.v7.widget.AppCompatTextView statusDfu;
    @NonNull
    public final AppCompatTextView tdeviceAppver;
    @NonNull
    public final AppCompatTextView dfuButton;
    @NonNull
    public final AppCompatTextView tdeviceBdaddr;
    @NonNull
    public final AppCompatTextView tdeviceModel;
    @NonNull
    public final AppCompatTextView tdeviceFwver;
    @NonNull
    public final AppCompatTextView tdeviceSecret;
    @NonNull
    public final AppCompatTextView tdeviceBattery;
    /**
     * Written only by setViewModel and read once per executeBindings pass.
     */
    private tw.com.telnotor.smartwatch.ui.dashboard.WatchInfoFragment mViewModel;
    /**
     * Reused listener instances. Each is created on the first bind with a non-null model and then
     * kept, with setValue replacing the model it forwards to.
     */
    private FragmentWatchInfoBinding.InfoClickListener mWatchInfoFragmentOnSelectFirmwareClickAndroidViewViewOnClickListener;
    private FragmentWatchInfoBinding.DfuClickListener mWatchInfoFragmentOnPairClickAndroidViewViewOnClickListener;

    /**
     * 內部類別, 實作後 可接收外部傳入的 viewModel 並且反向儲存到  本地端 成為最新 viewModel
     */
    public static class InfoClickListener implements android.view.View.OnClickListener{
        private tw.com.telnotor.smartwatch.ui.dashboard.WatchInfoFragment value;
        /**
         * Returns itself for a non-null model and null otherwise, so the call can feed
         * setOnClickListener directly.
         */
        public InfoClickListener setValue(tw.com.telnotor.smartwatch.ui.dashboard.WatchInfoFragment viewModel) {
            this.value = viewModel;
            return (value == null) ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // value must be non-null. The binding attaches this listener only after a non-null
            // setValue. dfuButton carries it.
            this.value.onSelectFirmwareClick(arg0);
        }
    }
    /**
     * 內部類別, 實作後 可接收外部傳入的 viewModel 並且反向儲存到  本地端 成為最新 viewModel
     */
    public static class DfuClickListener implements android.view.View.OnClickListener{
        private tw.com.telnotor.smartwatch.ui.dashboard.WatchInfoFragment value;
        /**
         * Same contract as InfoClickListener.setValue: a null model yields null, and any other
         * model yields this listener.
         */
        public DfuClickListener setValue(tw.com.telnotor.smartwatch.ui.dashboard.WatchInfoFragment viewModel) {
            this.value = viewModel;
            return (value == null) ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Calls onPairClick. pairIcon carries this listener.
            this.value.onPairClick(arg0);
        }
    }

    // bit 0: viewModel changed, bit 1: everything invalidated
    private long mDirtyFlags = -1L;

    /**
     * The 0 passed to super declares no observed fields, which is why onFieldChange has nothing to
     * do. mapBindings returns a 20-slot array, and each slot is cast to its declared view type. A
     * view class that no longer matches its field therefore throws ClassCastException during
     * construction.
     */
    public FragmentWatchInfoBinding(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds);
        this.dfuButton = (AppCompatTextView) bindings[2];
        // Only the three views located by tag (slots 0, 1 and 2) have their tags reset here. This
        // code leaves the tags of views found by id untouched.
        this.dfuButton.setTag(null);
        this.batteryIcon = (android.support.v7.widget.AppCompatImageView) bindings[5];
        this.pairIcon = (android.support.v7.widget.AppCompatImageView) bindings[1];
        this.pairIcon.setTag(null);
        this.tdeviceAppver = (AppCompatTextView) bindings[14];
        this.tdeviceBattery = (AppCompatTextView) bindings[3];
        this.tdeviceBdaddr = (AppCompatTextView) bindings[6];
        this.tdeviceFwver = (AppCompatTextView) bindings[12];
        this.tdeviceModel = (AppCompatTextView) bindings[8];
        this.tdeviceSecret = (AppCompatTextView) bindings[10];
        this.dfuView = (FrameLayout) bindings[16];
        this.mbdevicesInfo = (ScrollView) bindings[0];
        this.mbdevicesInfo.setTag(null);
        this.progressDfu = (ProgressBar) bindings[17];
        this.progressDfuIndeterminate = (ProgressBar) bindings[18];
        this.statusDfu = (android.support.v7.widget.AppCompatTextView) bindings[19];
        this.deviceAppver = (android.support.v7.widget.AppCompatTextView) bindings[15];
        this.deviceBatteryValue = (android.support.v7.widget.AppCompatTextView) bindings[4];
        this.deviceBdaddr = (android.support.v7.widget.AppCompatTextView) bindings[7];
        this.deviceFwver = (android.support.v7.widget.AppCompatTextView) bindings[13];
        this.deviceModel = (android.support.v7.widget.AppCompatTextView) bindings[9];
        this.deviceSecret = (android.support.v7.widget.AppCompatTextView) bindings[11];
        // Registers this binding on the root so it can be recovered from that view. invalidateAll
        // then turns the initial -1 flags into 0x2 and schedules the first pass.
        this.setRootTag(root);
        invalidateAll();
    }

    public static FragmentWatchInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        // Falls back to the default DataBindingComponent held by DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static FragmentWatchInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        return (FragmentWatchInfoBinding)DataBindingUtil.inflate(inflater, R.layout.fragment_watch_info, root, attachToRoot, bindingComponent);
    }

    /**
     * Passing the same model, or null, still flags a rebind. With null, the next pass removes both
     * click listeners.
     */
    public void setViewModel(@Nullable tw.com.telnotor.smartwatch.ui.dashboard.WatchInfoFragment ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        // Only schedules the pass, so the listeners change when executeBindings runs, not when
        // this call returns.
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // 4 is the only variable id this binding accepts, and any other id gets false. The cast
        // throws ClassCastException if the value is not a WatchInfoFragment.
        if (variableId == 4) {
            setViewModel((tw.com.telnotor.smartwatch.ui.dashboard.WatchInfoFragment) variable);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes the snapshot and clears it in one locked step. A setViewModel that races with this
        // pass sets 0x1 again for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Read once so both listeners are built from the same model, even if mViewModel is
        // replaced during the pass.
        final tw.com.telnotor.smartwatch.ui.dashboard.WatchInfoFragment viewModel = mViewModel;
        FragmentWatchInfoBinding.InfoClickListener viewModelOnSelectFirmwareClickAndroidViewView = null;
        FragmentWatchInfoBinding.DfuClickListener viewModelOnPairClickAndroidViewView = null;
        // 0x3 matches either dirty bit. Example: setViewModel(m) on an already bound screen yields
        // 0x1. The cached listeners are created on first use, pointed at m, and reassigned to the
        // two views.
        if ((dirtyFlags & 0x3L) != 0) {
            if (viewModel != null) {
                // read viewModel::onSelectFirmwareClick
                viewModelOnSelectFirmwareClickAndroidViewView = ((mWatchInfoFragmentOnSelectFirmwareClickAndroidViewViewOnClickListener == null) ? (mWatchInfoFragmentOnSelectFirmwareClickAndroidViewViewOnClickListener = new FragmentWatchInfoBinding.InfoClickListener()) : mWatchInfoFragmentOnSelectFirmwareClickAndroidViewViewOnClickListener).setValue(viewModel);
                // read viewModel::onPairClick
                viewModelOnPairClickAndroidViewView = ((mWatchInfoFragmentOnPairClickAndroidViewViewOnClickListener == null) ? (mWatchInfoFragmentOnPairClickAndroidViewViewOnClickListener = new FragmentWatchInfoBinding.DfuClickListener()) : mWatchInfoFragmentOnPairClickAndroidViewViewOnClickListener).setValue(viewModel);
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // dfuButton gets the firmware-selection handler and pairIcon the pairing
            // handler. When the view model is null both receive null.
            this.dfuButton.setOnClickListener(viewModelOnSelectFirmwareClickAndroidViewView);
            this.pairIcon.setOnClickListener(viewModelOnPairClickAndroidViewView);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Non-zero flags mean a pass is still owed, including right after construction.
            if (mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Overwrites rather than ORs, because 0x2 alone already passes both 0x3 checks in
            // executeBindings.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }
}
