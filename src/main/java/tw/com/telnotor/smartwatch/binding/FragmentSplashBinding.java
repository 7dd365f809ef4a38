/*
 * Connects the splash screen layout to a SplashFragment. The views are looked up once into public
 * fields. On each rebind the version and connecting labels are filled from the fragment, and the
 * Bluetooth image and cancel frame are wired to it through two reusable click listeners.
 * setViewModel and invalidateAll set bits in dirtyFlags and request a rebind; executeBindings
 * later takes and clears those bits under the instance lock and pushes values to the views.
 * Nothing in the layout is observed, so view values change only when the fragment is set again or
 * everything is invalidated.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.ui.SplashFragment;
import tw.alrodor.palatis.clockview.ClockView;

public class FragmentSplashBinding extends ViewDataBinding {
    private static final IncludedLayouts includes = null;

    /**
     * Maps layout view ids to slots in the array mapBindings returns; slots 5 to 14 come from this
     * map, while slots 0 to 4, absent here, are the views whose tags the constructor clears.
     */
    private static final SparseIntArray viewIdToIndex = new SparseIntArray();

    public final AppCompatButton cancelButton;
    public final AppCompatTextView connectingText;
    public final Guideline guidelineLeft1;
    public final Guideline guidelineLeft2;
    public final Guideline guidelineRight1;
    public final Guideline guidelineRight2;
    public final ImageView bluetoothButton;
    public final FrameLayout cancelLayout;
    public final ConstraintLayout noBluetoothLayout;
    public final ConstraintLayout rootLayout;
    public final ConstraintLayout splashLayout;
    public final AppCompatImageView logoBrand;
    public final ClockView logoWatch;
    public final AppCompatTextView bluetoothOffMessage;
    public final AppCompatTextView versionText;
    private ClickListenerA clickListenerA;
    private ClickListenerB clickListenerB;
    private SplashFragment viewModel;
    // bit 0: view model changed, bit 1: full rebind requested
    private long dirtyFlags = -1;

    static {
        viewIdToIndex.put(R.id.layout_splash, 5);
        viewIdToIndex.put(R.id.guideline_left1, 6);
        viewIdToIndex.put(R.id.guideline_right1, 7);
        viewIdToIndex.put(R.id.logo_watch, 8);
        viewIdToIndex.put(R.id.logo_brand, 9);
        viewIdToIndex.put(R.id.btn_cancel, 10);
        viewIdToIndex.put(R.id.layout_no_bluetooth, 11);
        viewIdToIndex.put(R.id.guideline_left2, 12);
        viewIdToIndex.put(R.id.guideline_right2, 13);
        viewIdToIndex.put(R.id.message_bluetooth_off, 14);
    }

    public FragmentSplashBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Fills a 15-slot array with the layout's views; each cast below assumes the slot holds
        // that view type, and a mismatch throws ClassCastException during construction.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 15, includes, viewIdToIndex);
        this.cancelButton = (AppCompatButton) bindings[10];
        this.connectingText = (AppCompatTextView) bindings[2];
        // Only the five views that later receive text or listeners have their tags cleared; the
        // others are just exposed as fields.
        this.connectingText.setTag(null);
        this.guidelineLeft1 = (Guideline) bindings[6];
        this.guidelineLeft2 = (Guideline) bindings[12];
        this.guidelineRight1 = (Guideline) bindings[7];
        this.guidelineRight2 = (Guideline) bindings[13];
        this.bluetoothButton = (ImageView) bindings[4];
        this.bluetoothButton.setTag(null);
        this.cancelLayout = (FrameLayout) bindings[3];
        this.cancelLayout.setTag(null);
        this.noBluetoothLayout = (ConstraintLayout) bindings[11];
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.splashLayout = (ConstraintLayout) bindings[5];
        this.logoBrand = (AppCompatImageView) bindings[9];
        this.logoWatch = (ClockView) bindings[8];
        this.bluetoothOffMessage = (AppCompatTextView) bindings[14];
        this.versionText = (AppCompatTextView) bindings[1];
        this.versionText.setTag(null);
        // Tags the root with this binding so it can be found from the view, then schedules the
        // first full bind.
        setRootTag(root);
        invalidateAll();
    }

    public static FragmentSplashBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static FragmentSplashBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (FragmentSplashBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_splash, root, attachToRoot, bindingComponent);
    }

    /**
     * The reference is stored before bit 0 is set under the lock; the property change is announced
     * and a rebind scheduled, so the views update later rather than within this call.
     */
    public void setViewModel(SplashFragment viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            this.dirtyFlags |= 1;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only variable id 4 is accepted and any other id returns false; a value that is not a
        // SplashFragment throws ClassCastException instead of returning false.
        if (4 == variableId) {
            setViewModel((SplashFragment) variable);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object obj, int fieldId) {
        // Always false: the constructor declares no observed local fields, so no field change can
        // be routed here.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Taking the pending bits and zeroing them in one locked step means a change flagged while
        // the rest of this method runs schedules another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        SplashFragment viewModel = this.viewModel;
        String connectingTextValue = null;
        ClickListenerA clickA;
        ClickListenerB clickB;
        String versionTextValue;
        // Mask 3 covers the view-model bit and the full-rebind bit; for example after
        // invalidateAll dirtyFlags is 2, 2 & 3 is nonzero, so every bound view below is refreshed.
        if ((dirtyFlags & 3) != 0) {
            if (viewModel != null) {
                versionTextValue = viewModel.getVersionText();
                connectingTextValue = viewModel.getDeviceLabel();
                ClickListenerA clickListenerA;
                // Each listener object is created once and kept; later passes only point it at the
                // current fragment.
                if (this.clickListenerA == null) {
                    clickListenerA = new ClickListenerA();
                    this.clickListenerA = clickListenerA;
                } else {
                    clickListenerA = this.clickListenerA;
                }
                clickA = clickListenerA.setViewModel(viewModel);
                ClickListenerB clickListenerB;
                if (this.clickListenerB == null) {
                    clickListenerB = new ClickListenerB();
                    this.clickListenerB = clickListenerB;
                } else {
                    clickListenerB = this.clickListenerB;
                }
                clickB = clickListenerB.setViewModel(viewModel);
            } else {
                // With no fragment both listeners are null, so the image and frame lose their
                // click handling and the version label is cleared.
                versionTextValue = null;
                clickA = null;
                clickB = null;
            }
            // The resource format string is applied even when the device label is null, so the
            // connecting label always receives a non-null string.
            connectingTextValue = String.format(this.connectingText.getResources().getString(R.string.splash_connecting_to), connectingTextValue);
        } else {
            versionTextValue = null;
            clickA = null;
            clickB = null;
        }
        // Views are written only when a bit in mask 3 was pending; a pass with no such bits leaves
        // them untouched.
        if ((dirtyFlags & 3) != 0) {
            TextViewBindingAdapter.setText(this.connectingText, connectingTextValue);
            this.bluetoothButton.setOnClickListener(clickA);
            this.cancelLayout.setOnClickListener(clickB);
            TextViewBindingAdapter.setText(this.versionText, versionTextValue);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    public void invalidateAll() {
        synchronized (this) {
            // Replaces the pending bits rather than adding to them; bit value 2 alone still
            // satisfies every mask executeBindings tests.
            this.dirtyFlags = 2;
        }
        requestRebind();
    }

    /**
     * Set on bluetoothButton and forwards its clicks to onBluetoothClick.
     */
    public static class ClickListenerA implements View.OnClickListener {
        private SplashFragment viewModel;

        /**
         * Returns null for a null fragment so the caller installs no listener; otherwise returns
         * itself for direct use as the view's listener.
         */
        public ClickListenerA setViewModel(SplashFragment viewModel) {
            this.viewModel = viewModel;
            if (viewModel == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View arg0) {
            // The fragment is read at click time, so pointing this shared instance at a new
            // fragment redirects clicks without reinstalling it.
            this.viewModel.onBluetoothClick(arg0);
        }
    }

    /**
     * Set on cancelLayout and forwards its clicks to onDevicesClick.
     */
    public static class ClickListenerB implements View.OnClickListener {
        private SplashFragment viewModel;

        /**
         * Same null rule as the Bluetooth listener: a null fragment yields no listener for
         * cancelLayout.
         */
        public ClickListenerB setViewModel(SplashFragment viewModel) {
            this.viewModel = viewModel;
            if (viewModel == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View arg0) {
            this.viewModel.onDevicesClick(arg0);
        }
    }
}
