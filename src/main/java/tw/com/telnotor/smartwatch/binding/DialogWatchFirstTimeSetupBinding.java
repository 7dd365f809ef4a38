/*
 * Holds the many views of the watch first-time setup form and connects three of them to a
 * RegisterDialog. The constructor reads 37 slots from mapBindings, clears the binding tags of the
 * four tag-found views and calls invalidateAll, so the first pass sets the click handlers.
 * setViewModel stores the dialog, sets bit 0 and requests a rebind. executeBindings takes and
 * clears the flags under the lock, binds the three cached listeners to the current dialog and
 * attaches them, or attaches null when no dialog is set. No values are bound into the text fields,
 * spinner or labels here; they are only exposed as public fields.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.ui.dashboard.RegisterDialog;

/**
 * Extends ViewDataBinding, which calls executeBindings when a requested rebind runs.
 */
public class DialogWatchFirstTimeSetupBinding extends ViewDataBinding {
    /**
     * This layout has no include tags, so mapBindings receives null.
     */
    private static final IncludedLayouts sIncludes = null;
    /**
     * Maps a view id to its slot from mapBindings. Slots 0 to 3 are the root ScrollView,
     * birthdayText, cancelButton and registerButton, found by binding tag. The 33 id-mapped views use
     * slots 4 to 36, so every index must stay below the count of 37 passed in the constructor.
     * Adding a view means extending that count too.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    
    /**
     * The two buttons and birthdayText are the only views given click handlers; the other views
     * are only taken from their slots.
     */
    public final AppCompatButton cancelButton;
    public final AppCompatButton registerButton;
    public final AppCompatImageView genderError;
    public final AppCompatTextView labelBirthday;
    public final AppCompatTextView labelConfirmPassword;
    public final AppCompatTextView labelDeviceNickname;
    public final AppCompatTextView labelEmail;
    public final AppCompatTextView labelGender;
    public final AppCompatTextView labelGoals;
    public final AppCompatTextView labelHeight;
    public final AppCompatTextView labelHeightUnit;
    public final AppCompatTextView labelPassword;
    public final AppCompatTextView labelWeight;
    public final AppCompatTextView labelWeightUnit;
    public final FrameLayout layoutBirthday;
    public final LinearLayout layoutBirthdayGender;
    public final FrameLayout layoutConfirmPassword;
    public final FrameLayout layoutDeviceNickname;
    public final FrameLayout layoutEmail;
    public final FrameLayout layoutGender;
    public final FrameLayout layoutGoals;
    public final ConstraintLayout layoutHeight;
    public final FrameLayout layoutPassword;
    public final ConstraintLayout layoutWeight;
    public final LinearLayout layoutWeightHeight;
    /**
     * The gender spinner gets no adapter or listener in this class.
     */
    public final AppCompatSpinner spinnerGender;
    public final AppCompatTextView subtitle;
    public final AppCompatTextView birthdayText;
    public final AppCompatEditText textConfirmPassword;
    public final AppCompatEditText textDeviceNickname;
    public final AppCompatEditText textEmail;
    public final AppCompatEditText textGoals;
    public final AppCompatEditText textHeight;
    public final AppCompatEditText textPassword;
    public final AppCompatEditText textWeight;
    public final AppCompatTextView title;
    /**
     * Set only by setViewModel and read once per executeBindings pass.
     */
    private RegisterDialog viewModel;
    /**
     * Cached across passes, and each pass rebinds them to the current view model instead of
     * creating new ones.
     */
    private FirstClickListener firstListener;
    private SecondClickListener secondListener;
    private ThirdClickListener thirdListener;
    /**
     * Slot 0, the root view of the layout.
     */
    private final ScrollView rootScroll;
    // Bit 0: view model changed, bit 1: full rebind requested
    private long dirtyFlags = -1L;
    
    static {
        // Slots start at 4 because slots 0 to 3 belong to the tag-found views.
        sViewsWithIds.put(R.id.title, 4);
        sViewsWithIds.put(R.id.subtitle, 5);
        sViewsWithIds.put(R.id.label_email, 6);
        sViewsWithIds.put(R.id.layout_email, 7);
        sViewsWithIds.put(R.id.text_email, 8);
        sViewsWithIds.put(R.id.label_password, 9);
        sViewsWithIds.put(R.id.layout_password, 10);
        sViewsWithIds.put(R.id.text_password, 11);
        sViewsWithIds.put(R.id.label_confirm_password, 12);
        sViewsWithIds.put(R.id.layout_confirm_password, 13);
        sViewsWithIds.put(R.id.text_confirm_password, 14);
        sViewsWithIds.put(R.id.label_device_nickname, 15);
        sViewsWithIds.put(R.id.layout_device_nickname, 16);
        sViewsWithIds.put(R.id.text_device_nickname, 17);
        sViewsWithIds.put(R.id.layout_birthday_gender, 18);
        sViewsWithIds.put(R.id.label_birthday, 19);
        sViewsWithIds.put(R.id.layout_birthday, 20);
        sViewsWithIds.put(R.id.label_gender, 21);
        sViewsWithIds.put(R.id.layout_gender, 22);
        sViewsWithIds.put(R.id.spinner_gender, 23);
        sViewsWithIds.put(R.id.gender_error, 24);
        sViewsWithIds.put(R.id.layout_weight_height, 25);
        sViewsWithIds.put(R.id.label_weight, 26);
        sViewsWithIds.put(R.id.layout_weight, 27);
        sViewsWithIds.put(R.id.text_weight, 28);
        sViewsWithIds.put(R.id.label_weight_unit, 29);
        sViewsWithIds.put(R.id.label_height, 30);
        sViewsWithIds.put(R.id.layout_height, 31);
        sViewsWithIds.put(R.id.text_height, 32);
        sViewsWithIds.put(R.id.label_height_unit, 33);
        sViewsWithIds.put(R.id.label_goals, 34);
        sViewsWithIds.put(R.id.layout_goals, 35);
        // text_goals takes the highest slot, 36, which is one below the count of 37.
        sViewsWithIds.put(R.id.text_goals, 36);
    }
    
    public DialogWatchFirstTimeSetupBinding(final DataBindingComponent bindingComponent, final View root) {
        // Zero local observable fields, which fits onFieldChange always returning false.
        super(bindingComponent, root, 0);
        // A single walk of the view tree fills all 37 slots, either by tag or through the id map
        // above.
        final Object[] bindings = mapBindings(bindingComponent, root, 37, DialogWatchFirstTimeSetupBinding.sIncludes, DialogWatchFirstTimeSetupBinding.sViewsWithIds);
        this.cancelButton = (AppCompatButton)bindings[2];
        // The binding tags are cleared only on the four tag-found views once mapping is done; the
        // id-found views are left as they are.
        this.cancelButton.setTag(null);
        this.registerButton = (AppCompatButton)bindings[3];
        this.registerButton.setTag(null);
        // Each index must match the id map. For example, gender_error maps to 24, so bindings[24]
        // is cast to AppCompatImageView.
        this.genderError = (AppCompatImageView)bindings[24];
        this.labelBirthday = (AppCompatTextView)bindings[19];
        this.labelConfirmPassword = (AppCompatTextView)bindings[12];
        this.labelDeviceNickname = (AppCompatTextView)bindings[15];
        this.labelEmail = (AppCompatTextView)bindings[6];
        this.labelGender = (AppCompatTextView)bindings[21];
        this.labelGoals = (AppCompatTextView)bindings[34];
        this.labelHeight = (AppCompatTextView)bindings[30];
        this.labelHeightUnit = (AppCompatTextView)bindings[33];
        this.labelPassword = (AppCompatTextView)bindings[9];
        this.labelWeight = (AppCompatTextView)bindings[26];
        this.labelWeightUnit = (AppCompatTextView)bindings[29];
        this.layoutBirthday = (FrameLayout)bindings[20];
        this.layoutBirthdayGender = (LinearLayout)bindings[18];
        this.layoutConfirmPassword = (FrameLayout)bindings[13];
        this.layoutDeviceNickname = (FrameLayout)bindings[16];
        this.layoutEmail = (FrameLayout)bindings[7];
        this.layoutGender = (FrameLayout)bindings[22];
        this.layoutGoals = (FrameLayout)bindings[35];
        this.layoutHeight = (ConstraintLayout)bindings[31];
        this.layoutPassword = (FrameLayout)bindings[10];
        this.layoutWeight = (ConstraintLayout)bindings[27];
        this.layoutWeightHeight = (LinearLayout)bindings[25];
        this.rootScroll = (ScrollView)bindings[0];
        this.rootScroll.setTag(null);
        this.spinnerGender = (AppCompatSpinner)bindings[23];
        this.subtitle = (AppCompatTextView)bindings[5];
        // Slot 1; birthdayText gets a click handler in executeBindings, which is why its tag is
        // cleared like the buttons'.
        this.birthdayText = (AppCompatTextView)bindings[1];
        this.birthdayText.setTag(null);
        this.textConfirmPassword = (AppCompatEditText)bindings[14];
        this.textDeviceNickname = (AppCompatEditText)bindings[17];
        this.textEmail = (AppCompatEditText)bindings[8];
        this.textGoals = (AppCompatEditText)bindings[36];
        this.textHeight = (AppCompatEditText)bindings[32];
        this.textPassword = (AppCompatEditText)bindings[11];
        this.textWeight = (AppCompatEditText)bindings[28];
        this.title = (AppCompatTextView)bindings[4];
        this.setRootTag(root);
        // Sets the flags to 2 and schedules the first pass, so each handler gets set even before a
        // view model arrives; each handler is null while no model is set.
        this.invalidateAll();
    }
    
    public static DialogWatchFirstTimeSetupBinding inflate(final LayoutInflater inflater, final ViewGroup root, final boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    
    public static DialogWatchFirstTimeSetupBinding inflate(final LayoutInflater inflater, final ViewGroup root, final boolean attachToRoot, final DataBindingComponent bindingComponent) {
        // The layout dialog_watch_first_time_setup must map to this binding class for the cast to
        // succeed.
        return (DialogWatchFirstTimeSetupBinding)DataBindingUtil.inflate(inflater, R.layout.dialog_watch_first_time_setup, root, attachToRoot, bindingComponent);
    }
    
    public void setViewModel(final RegisterDialog viewModel) {
        // The listeners keep calling the previous dialog until the scheduled pass rebinds them to
        // this one.
        this.viewModel = viewModel;
        synchronized (this) {
            // ORing keeps bit 1 if a full rebind is already pending.
            this.dirtyFlags |= 0x1L;
        }
        // Tells property callbacks registered on this binding that a property changed, then
        // schedules the rebind.
        this.notifyPropertyChanged(1);
        super.requestRebind();
    }
    
    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        // Returns true only for the view model id; any other id returns false and changes nothing.
        if (variableId == 4) { // BR.viewModel
            setViewModel((RegisterDialog) variable);
            return true;
        }
        return false;
    }
    
    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        // No fields are observed, so this never marks the binding dirty.
        return false;
    }
    
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0L;
        // The local snapshot lets the view work below run outside the lock.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        RegisterDialog viewModel = this.viewModel;
        FirstClickListener firstListener = null;
        SecondClickListener secondListener = null;
        ThirdClickListener thirdListener = null;
        // Example: after invalidateAll the snapshot is 2, and 2 & 3 is nonzero, so with a non-null
        // dialog all three listeners are bound; with a null dialog the three locals stay null.
        if ((dirtyFlags & 0x3L) != 0x0L && viewModel != null) {
            if (this.firstListener == null) {
                this.firstListener = new FirstClickListener();
                firstListener = this.firstListener;
            }
            else {
                firstListener = this.firstListener;
            }
            // bind returns this same listener object when the dialog is non-null, and null
            // otherwise.
            firstListener = firstListener.bind(viewModel);
            if (this.secondListener == null) {
                this.secondListener = new SecondClickListener();
                secondListener = this.secondListener;
            }
            else {
                secondListener = this.secondListener;
            }
            secondListener = secondListener.bind(viewModel);
            if (this.thirdListener == null) {
                this.thirdListener = new ThirdClickListener();
                thirdListener = this.thirdListener;
            }
            else {
                thirdListener = this.thirdListener;
            }
            thirdListener = thirdListener.bind(viewModel);
        }
        // The listener numbering does not follow view order: cancelButton runs onCancelClicked,
        // registerButton runs onRegisterClicked, birthdayText runs showBirthdayPicker. Keep this mapping
        // in mind when changing the layout or RegisterDialog.
        if ((dirtyFlags & 0x3L) != 0x0L) {
            // A null local removes the view's previous click handler.
            this.cancelButton.setOnClickListener(thirdListener);
            this.registerButton.setOnClickListener(firstListener);
            this.birthdayText.setOnClickListener(secondListener);
        }
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // There are no included layouts, so only this binding's own flags decide.
            if (this.dirtyFlags != 0L) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces the flags with 2, which still satisfies the 0x3 mask in executeBindings.
            this.dirtyFlags = 2L;
        }
        this.requestRebind();
    }
    
    /**
     * Each listener class forwards to a single RegisterDialog method and passes the clicked view
     * along.
     */
    public static class FirstClickListener implements View.OnClickListener
    {
        private RegisterDialog viewModel;
        
        public FirstClickListener bind(final RegisterDialog viewModel) {
            this.viewModel = viewModel;
            // Returning null for a null dialog means executeBindings sets no handler in that case.
            return (viewModel == null) ? null : this;
        }
        
        @Override
        public void onClick(final View arg0) {
            // viewModel is non-null here, because the listener is attached only after bind has
            // returned it.
            this.viewModel.onRegisterClicked(arg0);
        }
    }
    
    public static class SecondClickListener implements View.OnClickListener
    {
        private RegisterDialog viewModel;
        
        public SecondClickListener bind(final RegisterDialog viewModel) {
            this.viewModel = viewModel;
            return (viewModel == null) ? null : this;
        }
        
        @Override
        public void onClick(final View arg0) {
            this.viewModel.showBirthdayPicker(arg0);
        }
    }
    
    public static class ThirdClickListener implements View.OnClickListener
    {
        private RegisterDialog viewModel;
        
        public ThirdClickListener bind(final RegisterDialog viewModel) {
            this.viewModel = viewModel;
            return (viewModel == null) ? null : this;
        }
        
        @Override
        public void onClick(final View arg0) {
            // Handles cancelButton, which is wired to this third listener.
            this.viewModel.onCancelClicked(arg0);
        }
    }
}
