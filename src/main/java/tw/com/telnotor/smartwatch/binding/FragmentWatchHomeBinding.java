/*
 * Binds the watch-home layout to a WatchHomeFragment that serves as its view model. The
 * constructor resolves twelve view slots through mapBindings and then calls invalidateAll.
 * setViewModel, or setVariable with id 4, stores the model and sets dirty bit 0x1. executeBindings
 * takes and clears the dirty bits under the lock. It then gives imageButton and actionButton
 * cached listeners that forward clicks to the model, or null listeners when there is no model, and
 * hides imageButton on a full invalidation. Every other view is only exposed as a field and is
 * never changed here.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import tw.com.telnotor.smartwatch.foxter.R;

public class FragmentWatchHomeBinding extends android.databinding.ViewDataBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps layout ids to binding slots 3 to 11. Slots 0 to 2 (the root, imageButton and
     * actionButton) have no entry here, so mapBindings locates them without an id.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.logoWatch, 3);
        sViewsWithIds.put(R.id.layout_datetime, 4);
        sViewsWithIds.put(R.id.datetime, 5);
        sViewsWithIds.put(R.id.layout_health, 6);
        sViewsWithIds.put(R.id.progress_health, 7);
        sViewsWithIds.put(R.id.health, 8);
        sViewsWithIds.put(R.id.guideline_bottom, 9);
        sViewsWithIds.put(R.id.guideline_vertical_left, 10);
        sViewsWithIds.put(R.id.guideline_vertical_right, 11);
    }
    @NonNull
    public final android.support.v7.widget.AppCompatTextView datetime;
    /**
     * Private because only executeBindings touches it: it sets the click listener and, on every
     * full invalidation, the visibility.
     */
    @NonNull
    private final AppCompatImageButton imageButton;
    @NonNull
    public final android.support.constraint.Guideline guidelineBottom;
    @NonNull
    public final android.support.constraint.Guideline guidelineLeft;
    @NonNull
    public final android.support.constraint.Guideline guidelineRight;
    @NonNull
    public final android.support.v7.widget.AppCompatTextView health;
    @NonNull
    public final tw.com.telnotor.smartwatch.view.SquareFrameLayout layoutDatetime;
    @NonNull
    public final tw.com.telnotor.smartwatch.view.SquareFrameLayout layoutHealth;
    @NonNull
    public final tw.alrodor.palatis.clockview.ClockView logoWatch;
    @NonNull
    private final ConstraintLayout mboundView0;
    @NonNull
    public final AppCompatButton actionButton;
    @NonNull
    public final CircularProgressView progressHealth;
    /**
     * Written only by setViewModel. executeBindings reads it once per pass, so a single pass uses
     * a single model.
     */
    private tw.com.telnotor.smartwatch.ui.dashboard.WatchHomeFragment mViewModel;
    /**
     * Listener cache kept across rebinds. Each listener is created the first time a non-null model
     * is bound and then reused, with setValue swapping in the new model.
     */
    private FragmentWatchHomeBinding.RefreshClickListener mWatchHomeFragmentShowDeviceMenuAndroidViewViewOnClickListener;
    private FragmentWatchHomeBinding.ActionClickListener mWatchHomeFragmentOpenDevicesAndroidViewViewOnClickListener;

    /**
     * 內部類別, 實作後 可接收外部傳入的 viewModel 並且反向儲存到  本地端 成為最新 viewModel
     */
    public static class RefreshClickListener implements android.view.View.OnClickListener{
        private tw.com.telnotor.smartwatch.ui.dashboard.WatchHomeFragment value;
        /**
         * Stores the model and returns this listener, or null for a null model, so the result can
         * be passed straight to setOnClickListener.
         */
        public RefreshClickListener setValue(tw.com.telnotor.smartwatch.ui.dashboard.WatchHomeFragment viewModel) {
            this.value = viewModel;
            return (value == null) ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // value is non-null here: executeBindings only calls setValue with a non-null model,
            // and a null model leaves the button with no listener at all.
            this.value.showDeviceMenu(arg0);
        }
    }
    /**
     * 內部類別, 實作後 可接收外部傳入的 viewModel 並且反向儲存到  本地端 成為最新 viewModel
     */
    public static class ActionClickListener implements android.view.View.OnClickListener{
        private tw.com.telnotor.smartwatch.ui.dashboard.WatchHomeFragment value;
        public ActionClickListener setValue(tw.com.telnotor.smartwatch.ui.dashboard.WatchHomeFragment viewModel) {
            this.value = viewModel;
            return (value == null) ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.openDevices(arg0);
        }
    }

    // bit 0: viewModel changed, bit 1: everything invalidated
    private long mDirtyFlags = -1L;

    /**
     * mapBindings returns a 12-element array indexed by slot, and each field is cast from its
     * slot. A view in the layout whose class does not match its field type throws
     * ClassCastException during construction.
     */
    public FragmentWatchHomeBinding(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds);
        this.datetime = (android.support.v7.widget.AppCompatTextView) bindings[5];
        this.guidelineBottom = (android.support.constraint.Guideline) bindings[9];
        this.guidelineLeft = (android.support.constraint.Guideline) bindings[10];
        this.guidelineRight = (android.support.constraint.Guideline) bindings[11];
        this.health = (android.support.v7.widget.AppCompatTextView) bindings[8];
        this.layoutDatetime = (tw.com.telnotor.smartwatch.view.SquareFrameLayout) bindings[4];
        this.layoutHealth = (tw.com.telnotor.smartwatch.view.SquareFrameLayout) bindings[6];
        this.logoWatch = (tw.alrodor.palatis.clockview.ClockView) bindings[3];
        this.mboundView0 = (android.support.constraint.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.imageButton = (AppCompatImageButton) bindings[1];
        this.imageButton.setTag(null);
        this.progressHealth = (CircularProgressView) bindings[7];
        this.actionButton = (AppCompatButton) bindings[2];
        this.actionButton.setTag(null);
        // setRootTag links the root view to this binding so DataBindingUtil can recover the
        // binding from that view. invalidateAll then replaces the initial -1 dirty value with 0x2
        // and requests the first bind.
        this.setRootTag(root);
        invalidateAll();
    }

    public static FragmentWatchHomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        // Uses the default DataBindingComponent registered on DataBindingUtil, which may be null.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static FragmentWatchHomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The result is cast to this class, so the call fails if fragment_watch_home is mapped to
        // another binding type.
        return (FragmentWatchHomeBinding)DataBindingUtil.inflate(inflater, tw.com.telnotor.smartwatch.foxter.R.layout.fragment_watch_home, root, attachToRoot, bindingComponent);
    }

    public void setViewModel(@Nullable tw.com.telnotor.smartwatch.ui.dashboard.WatchHomeFragment ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // OR-ing keeps any full-invalidation bit already pending. The lock pairs with the
            // snapshot taken in executeBindings.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        // requestRebind schedules executeBindings instead of running it, so several setViewModel
        // calls made before the next pass collapse into one bind.
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any other id returns false, which tells the caller the variable does not belong to this
        // layout. A value that is not a WatchHomeFragment throws ClassCastException.
        if (variableId == 4) { // BR.viewModel
            setViewModel((tw.com.telnotor.smartwatch.ui.dashboard.WatchHomeFragment) variable);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The super call declared zero observed fields and nothing is registered, so there is
        // never a field change to handle.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copies and clears the flags under the same lock the setters use. A flag set after
            // this point stays in mDirtyFlags and triggers a later pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final tw.com.telnotor.smartwatch.ui.dashboard.WatchHomeFragment viewModel = mViewModel;
        FragmentWatchHomeBinding.RefreshClickListener viewModelShowDeviceMenuAndroidViewView = null;
        FragmentWatchHomeBinding.ActionClickListener viewModelOpenDevicesAndroidViewView = null;

        if ((dirtyFlags & 0x2L) != 0) {
            if ((dirtyFlags & 0x2L) != 0) {
                dirtyFlags |= 0x4L;
            }
        }
        // 0x3 means bit 0 (model changed) or bit 1 (full invalidation). Example: after
        // invalidateAll the flags are 0x2, so the listeners are rebuilt from the current model and
        // the menu button is hidden. After setViewModel alone the flags are 0x1, so the listeners
        // change but the visibility does not.
        if ((dirtyFlags & 0x3L) != 0) {
            if (viewModel != null) {
                // read viewModel::showDeviceMenu
                viewModelShowDeviceMenuAndroidViewView = ((mWatchHomeFragmentShowDeviceMenuAndroidViewViewOnClickListener == null) ? (mWatchHomeFragmentShowDeviceMenuAndroidViewViewOnClickListener = new FragmentWatchHomeBinding.RefreshClickListener()) : mWatchHomeFragmentShowDeviceMenuAndroidViewViewOnClickListener).setValue(viewModel);
                // read viewModel::openDevices
                viewModelOpenDevicesAndroidViewView = ((mWatchHomeFragmentOpenDevicesAndroidViewViewOnClickListener == null) ? (mWatchHomeFragmentOpenDevicesAndroidViewViewOnClickListener = new FragmentWatchHomeBinding.ActionClickListener()) : mWatchHomeFragmentOpenDevicesAndroidViewViewOnClickListener).setValue(viewModel);
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            this.imageButton.setOnClickListener(viewModelShowDeviceMenuAndroidViewView);
            this.actionButton.setOnClickListener(viewModelOpenDevicesAndroidViewView);
        }
        if ((dirtyFlags & 0x2L) != 0) {
            // the menu button is always hidden
            this.imageButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any dirty bit means a bind is still owed. Right after construction this returns true
            // until the first executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigns rather than ORs because bit 1 already makes every branch in executeBindings
            // run, so the other bits would add nothing.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }
}
