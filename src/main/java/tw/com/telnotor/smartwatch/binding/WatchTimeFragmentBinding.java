/*
 * Binds the watch-time screen to a ClockFragment. The fragment's deviceName text, hasDevice flag
 * and timezoneMode number drive a label, the visibility of the actions row and the colors of three
 * buttons and two labels. Five nested listeners forward clicks on the frames, the actions row and
 * the dial button back to the fragment. Setting a view model, or a change in one of the three
 * observed fields, only ORs a bit into dirtyFlags and requests a rebind. executeBindings then
 * snapshots the bits, re-reads and re-registers each field whose group is dirty, and writes only
 * the views of those groups. The listener objects are kept across passes and re-pointed at the
 * current fragment.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.ui.dashboard.ClockFragment;
import tw.alrodor.palatis.clockview.ClockView;

/**
 * Binds fragment_watch_time to a ClockFragment. The dirty bits are: 1 when deviceName changed, 2
 * when hasDevice changed, 4 when timezoneMode changed, 8 when the view model is replaced, and
 * 0x10 for a full rebind. Each group of views is refreshed only when one of its bits is set.
 */
public class WatchTimeFragmentBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // logo_watch is the one id-only view; it sits at slot 11 and becomes clockView, while
        // slots 0 to 10 are the tagged views.
        sViewsWithIds.put(R.id.logo_watch, 11);
    }

    public final AppCompatButton buttonFirst;
    public final AppCompatButton buttonSecond;
    public final AppCompatButton buttonThird;
    public final FrameLayout frameFirst;
    public final LinearLayoutCompat layoutActions;
    public final FrameLayout frameSecond;
    public final FrameLayout frameThird;
    public final ClockView clockView;
    private final ConstraintLayout rootLayout;
    private final AppCompatImageButton dialButton;
    private final AppCompatTextView labelStatus;
    public final AppCompatTextView labelText;
    private ClockFragment viewModel;
    private PrimaryClickListener primaryClickHandler;
    private SecondaryClickListener secondaryClickHandler;
    private TertiaryClickListener tertiaryClickHandler;
    private QuaternaryClickListener quaternaryClickHandler;
    private QuinaryClickListener quinaryClickHandler;
    /**
     * The constructor's invalidateAll replaces this with 0x10 before any pass runs; all later
     * writes happen under the binding's lock.
     */
    private long dirtyFlags = -1L;

    public WatchTimeFragmentBinding(android.databinding.DataBindingComponent bindingComponent, View view) {
        // Three fields are observed: local id 0 is deviceName, 1 is hasDevice and 2 is
        // timezoneMode, matching the cases in onFieldChange.
        super(bindingComponent, view, 3);
        // Twelve slots: the root, ten tagged views and clockView.
        final Object[] views = mapBindings(bindingComponent, view, 12, sIncludes, sViewsWithIds);
        this.buttonFirst = (AppCompatButton) views[7];
        this.buttonFirst.setTag(null);
        this.buttonSecond = (AppCompatButton) views[3];
        this.buttonSecond.setTag(null);
        this.buttonThird = (AppCompatButton) views[5];
        this.buttonThird.setTag(null);
        this.frameFirst = (FrameLayout) views[6];
        this.frameFirst.setTag(null);
        this.layoutActions = (LinearLayoutCompat) views[8];
        this.layoutActions.setTag(null);
        this.frameSecond = (FrameLayout) views[2];
        this.frameSecond.setTag(null);
        this.frameThird = (FrameLayout) views[4];
        this.frameThird.setTag(null);
        // clockView is found by id, so its tag is left untouched, unlike the tagged views around
        // it.
        this.clockView = (ClockView) views[11];
        this.rootLayout = (ConstraintLayout) views[0];
        this.rootLayout.setTag(null);
        this.dialButton = (AppCompatImageButton) views[1];
        this.dialButton.setTag(null);
        this.labelStatus = (AppCompatTextView) views[9];
        this.labelStatus.setTag(null);
        this.labelText = (AppCompatTextView) views[10];
        this.labelText.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    public static WatchTimeFragmentBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static WatchTimeFragmentBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (WatchTimeFragmentBinding) android.databinding.DataBindingUtil.inflate(inflater, R.layout.fragment_watch_time, root, attachToRoot, bindingComponent);
    }

    /**
     * Each of the three change handlers reacts only to fieldId 0, the whole value changing, and
     * marks its own bit: 2 here, for hasDevice.
     */
    private boolean onChangeObservableBoolean(android.databinding.ObservableBoolean localFieldObserver, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 2L;
        }
        return true;
    }

    /**
     * Marks bit 1 for deviceName; only the label text group, mask 0x19, reacts to it.
     */
    private boolean onChangeObservableString(android.databinding.ObservableField<String> localFieldObserver, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 1L;
        }
        return true;
    }

    /**
     * Marks bit 4 for timezoneMode, which sends the next pass through the color group, mask 0x1c.
     */
    private boolean onChangeObservableInt(android.databinding.ObservableInt localFieldObserver, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= 4L;
        }
        return true;
    }

    /**
     * Bit 8 re-evaluates every group except the dial button's visibility, which only a full
     * rebind (0x10) sets. A null view model is accepted: the text becomes null, the actions row
     * hides and the clicks are removed.
     */
    public void setViewModel(ClockFragment viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            this.dirtyFlags |= 8L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any other id returns false; a value that is not a ClockFragment throws
        // ClassCastException at the cast.
        if (variableId == 4) { // BR.viewModel
            setViewModel((ClockFragment) variable);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The case numbers are the local ids given to updateRegistration in executeBindings, so
        // each cast matches the field registered under that id.
        switch (localFieldId) {
            case 0: {
                return onChangeObservableString((android.databinding.ObservableField<String>) object, fieldId);
            }
            case 1: {
                return onChangeObservableBoolean((android.databinding.ObservableBoolean) object, fieldId);
            }
            case 2: {
                return onChangeObservableInt((android.databinding.ObservableInt) object, fieldId);
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing under the lock means a field change that lands while views update
        // sets fresh bits for a later pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        String viewModelTimezoneName = null;
        int viewModelIsPairedDeviceViewVISIBLEViewGONE = 0;
        Drawable buttonFirstBackground = null;
        Drawable buttonSecondBackground = null;
        Drawable buttonThirdBackground = null;
        int buttonFirstTextColor = 0;
        int buttonSecondTextColor = 0;
        int buttonThirdTextColor = 0;
        int layoutActionsBackgroundColor = 0;
        int labelStatusTextColor = 0;
        int labelTextTextColor = 0;
        QuinaryClickListener viewModelShowDialPickerAndroidViewViewOnClickListener = null;
        QuaternaryClickListener viewModelPickTimezoneAndroidViewViewOnClickListener = null;
        PrimaryClickListener viewModelPickHomeTimezoneAndroidViewViewOnClickListener = null;
        SecondaryClickListener viewModelOnPhoneTimeClickedAndroidViewViewOnClickListener = null;
        TertiaryClickListener viewModelOnSetHandsClickedAndroidViewViewOnClickListener = null;
        final ClockFragment viewModel = this.viewModel;
        if ((dirtyFlags & 0x10L) != 0) {
            if ((dirtyFlags & 0x10L) != 0) {
                dirtyFlags |= 0x20000L;
            }
        }
        // 0x1f covers bits 1 to 0x10. Every later mask is a subset of it, so when none of these
        // bits is set nothing is computed or written.
        if (((dirtyFlags & 0x1fL) != 0)) {
            // read ClockFragment.deviceName.get()
            if (((dirtyFlags & 0x19L) != 0)) {
                // The text group, mask 0x19, runs for a deviceName change, a new view model or a
                // full rebind, but not for a hasDevice or mode change.
                android.databinding.ObservableField<String> viewModelTimezoneName1 = null;
                if (viewModel != null) {
                    // read ClockFragment.deviceName
                    viewModelTimezoneName1 = viewModel.deviceName;
                }
                // Updates dependency registration for ClockFragment.deviceName
                updateRegistration(0, viewModelTimezoneName1);

                // A missing view model or field leaves the text null, and that null is what the
                // label receives.
                if (viewModelTimezoneName1 != null) {
                    viewModelTimezoneName = viewModelTimezoneName1.get();
                }
            }
            // Listeners are rebuilt only for a new view model or a full rebind, and only when the
            // model is non-null; otherwise all five locals stay null and the views below lose
            // their listeners.
            if ((dirtyFlags & 0x18L) != 0 && viewModel != null) {
                if (this.tertiaryClickHandler == null) {
                    this.tertiaryClickHandler = new TertiaryClickListener();
                }
                viewModelOnSetHandsClickedAndroidViewViewOnClickListener = this.tertiaryClickHandler.setValue(viewModel);

                if (this.secondaryClickHandler == null) {
                    this.secondaryClickHandler = new SecondaryClickListener();
                }
                viewModelOnPhoneTimeClickedAndroidViewViewOnClickListener = this.secondaryClickHandler.setValue(viewModel);

                if (this.primaryClickHandler == null) {
                    this.primaryClickHandler = new PrimaryClickListener();
                }
                viewModelPickHomeTimezoneAndroidViewViewOnClickListener = this.primaryClickHandler.setValue(viewModel);

                if (this.quaternaryClickHandler == null) {
                    this.quaternaryClickHandler = new QuaternaryClickListener();
                }
                viewModelPickTimezoneAndroidViewViewOnClickListener = this.quaternaryClickHandler.setValue(viewModel);

                if (this.quinaryClickHandler == null) {
                    this.quinaryClickHandler = new QuinaryClickListener();
                }
                viewModelShowDialPickerAndroidViewViewOnClickListener = this.quinaryClickHandler.setValue(viewModel);
            }
            // read ClockFragment.hasDevice.get()
            if (((dirtyFlags & 0x1aL) != 0)) {
                // hasDevice group, mask 0x1a: a missing model or field reads as false.
                android.databinding.ObservableBoolean viewModelIsPairedDevice1 = null;
                if (viewModel != null) {
                    // read ClockFragment.hasDevice
                    viewModelIsPairedDevice1 = viewModel.hasDevice;
                }
                // Updates dependency registration for ClockFragment.hasDevice
                updateRegistration(1, viewModelIsPairedDevice1);

                boolean viewModelIsPairedDevice = false;
                // Example: hasDevice false yields GONE, so the actions row collapses and frees its
                // space; true yields VISIBLE.
                if (viewModelIsPairedDevice1 != null) {
                    viewModelIsPairedDevice = viewModelIsPairedDevice1.get();
                }
                if ((dirtyFlags & 0x1aL) != 0) {
                    if (viewModelIsPairedDevice) {
                        dirtyFlags |= 0x4000L;
                    } else {
                        dirtyFlags |= 0x2000L;
                    }
                }
                // read ClockFragment.hasDevice.get() ? View.VISIBLE : View.GONE
                viewModelIsPairedDeviceViewVISIBLEViewGONE = viewModelIsPairedDevice ? View.VISIBLE : View.GONE;
            }
            // read ClockFragment.timezoneMode.get()
            if (((dirtyFlags & 0x1cL) != 0)) {
                // Color group, mask 0x1c: a missing model or field reads as mode 0.
                android.databinding.ObservableInt viewModelTimeZoneMode = null;
                if (viewModel != null) {
                    // read ClockFragment.timezoneMode
                    viewModelTimeZoneMode = viewModel.timezoneMode;
                }
                // Updates dependency registration for ClockFragment.timezoneMode
                updateRegistration(2, viewModelTimeZoneMode);

                int viewModelTimeZoneModeGet = 0;
                if (viewModelTimeZoneMode != null) {
                    viewModelTimeZoneModeGet = viewModelTimeZoneMode.get();
                }

                // At most one of the four flags is true. A value outside 0 to 3 leaves all four
                // false, so every control gets its dark text color and background.
                boolean viewModelTimeZoneModeInt1 = viewModelTimeZoneModeGet == 1;
                boolean viewModelTimeZoneModeInt2 = viewModelTimeZoneModeGet == 2;
                boolean viewModelTimeZoneModeInt3 = viewModelTimeZoneModeGet == 3;
                boolean viewModelTimeZoneModeInt0 = viewModelTimeZoneModeGet == 0;
                if ((dirtyFlags & 0x1cL) != 0) {
                    if (viewModelTimeZoneModeInt1) {
                        dirtyFlags |= 0x400L;
                    } else {
                        dirtyFlags |= 0x200L;
                    }

                    if (viewModelTimeZoneModeInt1) {
                        dirtyFlags |= 0x10000L;
                    } else {
                        dirtyFlags |= 0x8000L;
                    }
                }

                if ((dirtyFlags & 0x1cL) != 0) {
                    if (viewModelTimeZoneModeInt2) {
                        dirtyFlags |= 0x400000L;
                    } else {
                        dirtyFlags |= 0x200000L;
                    }

                    if (viewModelTimeZoneModeInt2) {
                        dirtyFlags |= 0x4000000L;
                    } else {
                        dirtyFlags |= 0x2000000L;
                    }
                }

                if ((dirtyFlags & 0x1cL) != 0) {
                    if (viewModelTimeZoneModeInt3) {
                        dirtyFlags |= 0x100L;
                        dirtyFlags |= 0x1000L;
                    } else {
                        dirtyFlags |= 0x80L;
                        dirtyFlags |= 0x800L;
                    }

                    if (viewModelTimeZoneModeInt3) {
                        dirtyFlags |= 0x100000L;
                    } else {
                        dirtyFlags |= 0x80000L;
                    }
                }

                if ((dirtyFlags & 0x1cL) != 0) {
                    if (viewModelTimeZoneModeInt0) {
                        dirtyFlags |= 0x40L;
                    } else {
                        dirtyFlags |= 0x20L;
                    }

                    if (viewModelTimeZoneModeInt0) {
                        dirtyFlags |= 0x1000000L;
                    } else {
                        dirtyFlags |= 0x800000L;
                    }
                }

                // the controls that belong to the current mode get the light colors
                if (viewModelTimeZoneModeInt1) {
                    // Example: mode 1 gives buttonThird the light text and the bg_circle_fffddfc0
                    // background, while buttonFirst and buttonSecond get the dark pair.
                    buttonThirdTextColor = getColorFromResource(this.buttonThird, android.R.color.primary_text_light);
                    buttonThirdBackground = getDrawableFromResource(this.buttonThird, R.drawable.bg_circle_fffddfc0);
                } else {
                    buttonThirdTextColor = getColorFromResource(this.buttonThird, android.R.color.primary_text_dark);
                    buttonThirdBackground = getDrawableFromResource(this.buttonThird, R.drawable.bg_circle_ff4a4a4a);
                }

                // Mode 2 is the only value that gives buttonFirst the light pair.
                if (viewModelTimeZoneModeInt2) {
                    buttonFirstTextColor = getColorFromResource(this.buttonFirst, android.R.color.primary_text_light);
                    buttonFirstBackground = getDrawableFromResource(this.buttonFirst, R.drawable.bg_circle_fffddfc0);
                } else {
                    buttonFirstTextColor = getColorFromResource(this.buttonFirst, android.R.color.primary_text_dark);
                    buttonFirstBackground = getDrawableFromResource(this.buttonFirst, R.drawable.bg_circle_ff4a4a4a);
                }

                // Mode 3 highlights none of the three buttons; instead it switches labelText,
                // labelStatus and the actions row background.
                if (viewModelTimeZoneModeInt3) {
                    labelTextTextColor = getColorFromResource(this.labelText, android.R.color.primary_text_light);
                    layoutActionsBackgroundColor = getColorFromResource(this.layoutActions, R.color.colorBackground_highlight);
                    labelStatusTextColor = getColorFromResource(this.labelStatus, android.R.color.primary_text_light);
                } else {
                    labelTextTextColor = getColorFromResource(this.labelText, android.R.color.primary_text_dark);
                    layoutActionsBackgroundColor = getColorFromResource(this.layoutActions, R.color.colorBackground_interleave_2);
                    labelStatusTextColor = getColorFromResource(this.labelStatus, android.R.color.primary_text_dark);
                }

                // Mode 0 is the only value that highlights buttonSecond, and it is also what a
                // missing model or field produces.
                if (viewModelTimeZoneModeInt0) {
                    buttonSecondBackground = getDrawableFromResource(this.buttonSecond, R.drawable.bg_circle_fffddfc0);
                    buttonSecondTextColor = getColorFromResource(this.buttonSecond, android.R.color.primary_text_light);
                } else {
                    buttonSecondBackground = getDrawableFromResource(this.buttonSecond, R.drawable.bg_circle_ff4a4a4a);
                    buttonSecondTextColor = getColorFromResource(this.buttonSecond, android.R.color.primary_text_dark);
                }
            }
        }

        // All colors are written together even if only one changed, because each of them depends
        // on the single mode value. The row background's int color is turned into a drawable
        // before it is set.
        if ((dirtyFlags & 0x1cL) != 0) {
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.buttonFirst, buttonFirstBackground);
            this.buttonFirst.setTextColor(buttonFirstTextColor);
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.buttonSecond, buttonSecondBackground);
            this.buttonSecond.setTextColor(buttonSecondTextColor);
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.buttonThird, buttonThirdBackground);
            this.buttonThird.setTextColor(buttonThirdTextColor);
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.layoutActions, android.databinding.adapters.Converters.convertColorToDrawable(layoutActionsBackgroundColor));
            this.labelStatus.setTextColor(labelStatusTextColor);
            this.labelText.setTextColor(labelTextTextColor);
        }

        if ((dirtyFlags & 0x18L) != 0) {
            // Clicks are wired as follows: frameFirst to onPickTimezone, layoutActions to
            // onPickHomeTimezone, frameSecond to onPhoneTimeClicked, frameThird to onSetHandsClicked
            // and dialButton to showDialPicker. Each frame's button is highlighted in the mode it sets.
            this.frameFirst.setOnClickListener(viewModelPickTimezoneAndroidViewViewOnClickListener);
            this.layoutActions.setOnClickListener(viewModelPickHomeTimezoneAndroidViewViewOnClickListener);
            this.frameSecond.setOnClickListener(viewModelOnPhoneTimeClickedAndroidViewViewOnClickListener);
            this.frameThird.setOnClickListener(viewModelOnSetHandsClickedAndroidViewViewOnClickListener);
            this.dialButton.setOnClickListener(viewModelShowDialPickerAndroidViewViewOnClickListener);
        }

        // Visibility follows hasDevice whenever its group is dirty, a full rebind included.
        if ((dirtyFlags & 0x1aL) != 0) {
            this.layoutActions.setVisibility(viewModelIsPairedDeviceViewVISIBLEViewGONE);
        }

        if ((dirtyFlags & 0x10L) != 0) {
            // Only a full rebind hides the dial button; setting a new view model
            // alone leaves it as it is.
            this.dialButton.setVisibility(View.GONE);
        }

        // Example: a new deviceName string sets bit 1 only, which passes 0x19 but none of 0x18,
        // 0x1a, 0x1c or 0x10, so only this label is rewritten.
        if ((dirtyFlags & 0x19L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.labelText, viewModelTimezoneName);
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

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x10 passes every mask used in executeBindings, including the dial-button step that
            // bit 8 misses.
            this.dirtyFlags = 0x10;
        }
        requestRebind();
    }

    /**
     * Each listener keeps the last fragment given to setValue and forwards clicks to one of its
     * methods. setValue(null) returns null, so the view is left without a listener.
     */
    public static class SecondaryClickListener implements View.OnClickListener {
        private ClockFragment value;

        public SecondaryClickListener setValue(ClockFragment value) {
            this.value = value;
            return (value == null) ? null : this;
        }

        @Override
        public void onClick(View view) {
            this.value.onPhoneTimeClicked(view);
        }
    }

    /**
     * Same pattern, forwarding clicks to onSetHandsClicked; it is attached to frameThird.
     */
    public static class TertiaryClickListener implements View.OnClickListener {
        private ClockFragment value;

        public TertiaryClickListener setValue(ClockFragment value) {
            this.value = value;
            return (value == null) ? null : this;
        }

        @Override
        public void onClick(View view) {
            this.value.onSetHandsClicked(view);
        }
    }

    /**
     * Same pattern, forwarding clicks to onPickTimezone; it is attached to frameFirst.
     */
    public static class QuaternaryClickListener implements View.OnClickListener {
        private ClockFragment value;

        public QuaternaryClickListener setValue(ClockFragment value) {
            this.value = value;
            return (value == null) ? null : this;
        }

        @Override
        public void onClick(View view) {
            this.value.onPickTimezone(view);
        }
    }

    /**
     * Same pattern, forwarding clicks to showDialPicker; it is attached to dialButton.
     */
    public static class QuinaryClickListener implements View.OnClickListener {
        private ClockFragment value;

        public QuinaryClickListener setValue(ClockFragment value) {
            this.value = value;
            return (value == null) ? null : this;
        }

        @Override
        public void onClick(View view) {
            this.value.showDialPicker(view);
        }
    }

    /**
     * Same pattern, forwarding clicks to onPickHomeTimezone; it is attached to the actions row.
     */
    public static class PrimaryClickListener implements View.OnClickListener {
        private ClockFragment value;

        public PrimaryClickListener setValue(ClockFragment value) {
            this.value = value;
            return (value == null) ? null : this;
        }

        @Override
        public void onClick(View view) {
            this.value.onPickHomeTimezone(view);
        }
    }
}
