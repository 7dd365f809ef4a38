/*
 * Connects a profile sheet layout to a WatchHealthFragment. Three views in the sheet become click
 * targets: the save text, the cancel button and the birthday button. The constructor maps 19 views
 * into fixed slots and schedules a first pass. setDashboard, or setVariable with id 2, stores the
 * fragment and requests a rebind. executeBindings then takes and clears the dirty bits under the
 * lock. It installs one reusable listener per target, which forwards the clicked view to
 * onSaveProfile, onCancelProfileEdit or onBirthdayClick on the fragment. The gender spinner and
 * the weight and height inputs are only exposed as fields; no pass reads them or writes to them.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.util.SparseIntArray;
import android.view.View;

import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.ui.dashboard.WatchHealthFragment;

public class HealthProfileSheetBinding extends ViewDataBinding {

    /**
     * No included layouts; every view comes from a binding tag or from the id table below.
     */
    private static final IncludedLayouts includes = null;

    /**
     * Holds the id-to-slot table filled in the static block.
     */
    private static final SparseIntArray viewsWithIds;

    static {
        // Fifteen ids fill slots 4 to 18 in layout order, from the guideline at 4 to the height
        // separator at 18.
        final SparseIntArray view_includes = new SparseIntArray();
        view_includes.put(R.id.guideline_vertical, 4);
        view_includes.put(R.id.title, 5);
        view_includes.put(R.id.label_gender, 6);
        view_includes.put(R.id.spinner_gender, 7);
        view_includes.put(R.id.separator_gender, 8);
        view_includes.put(R.id.label_birthday, 9);
        view_includes.put(R.id.separator_birthday, 10);
        view_includes.put(R.id.label_weight, 11);
        view_includes.put(R.id.text_weight, 12);
        view_includes.put(R.id.label_weight_unit, 13);
        view_includes.put(R.id.separator_weight, 14);
        view_includes.put(R.id.label_height, 15);
        view_includes.put(R.id.text_height, 16);
        view_includes.put(R.id.label_height_unit, 17);
        view_includes.put(R.id.separator_height, 18);
        viewsWithIds = view_includes;
    }

    public final AppCompatButton birthdayButton;

    public final AppCompatButton cancelButton;

    public final android.support.constraint.Guideline guideline;

    public final AppCompatTextView labelBirthday;

    public final AppCompatTextView labelGender;

    public final AppCompatTextView labelHeight;

    public final AppCompatTextView labelHeightUnit;

    public final AppCompatTextView labelWeight;

    public final AppCompatTextView labelWeightUnit;
    private final ConstraintLayout root;

    public final android.view.View separatorBirthday;

    public final android.view.View separatorGender;

    public final android.view.View separatorHeight;

    public final android.view.View separatorWeight;

    public final AppCompatSpinner genderSpinner;

    public final AppCompatTextView saveText;

    public final AppCompatEditText heightInput;

    public final AppCompatEditText weightInput;

    public final AppCompatTextView title;
    private WatchHealthFragment dashboard;
    private NextClickListener nextListener;
    private CancelClickListener cancelListener;
    private SaveClickListener saveListener;
    /**
     * Starts with every bit set; invalidateAll in the constructor replaces it with 0x2.
     */
    private long dirtyFlags = -1;

    public HealthProfileSheetBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Nineteen slots: the root, then saveText, cancelButton and birthdayButton at 1 to 3, plus the
        // fifteen ids mapped above.
        final Object[] bindings = mapBindings(bindingComponent, root, 19, includes, viewsWithIds);
        // Only the tagged views (root, saveText, cancelButton, birthdayButton) have their tags
        // cleared; the id-mapped views keep theirs.
        this.birthdayButton = (AppCompatButton) bindings[3];
        this.birthdayButton.setTag(null);
        this.cancelButton = (AppCompatButton) bindings[2];
        this.cancelButton.setTag(null);
        this.guideline = (android.support.constraint.Guideline) bindings[4];
        this.labelBirthday = (AppCompatTextView) bindings[9];
        this.labelGender = (AppCompatTextView) bindings[6];
        this.labelHeight = (AppCompatTextView) bindings[15];
        this.labelHeightUnit = (AppCompatTextView) bindings[17];
        this.labelWeight = (AppCompatTextView) bindings[11];
        this.labelWeightUnit = (AppCompatTextView) bindings[13];
        this.root = (ConstraintLayout) bindings[0];
        this.root.setTag(null);
        this.separatorBirthday = (android.view.View) bindings[10];
        this.separatorGender = (android.view.View) bindings[8];
        this.separatorHeight = (android.view.View) bindings[18];
        this.separatorWeight = (android.view.View) bindings[14];
        this.genderSpinner = (AppCompatSpinner) bindings[7];
        this.saveText = (AppCompatTextView) bindings[1];
        this.saveText.setTag(null);
        this.heightInput = (AppCompatEditText) bindings[16];
        this.weightInput = (AppCompatEditText) bindings[12];
        this.title = (AppCompatTextView) bindings[5];
        // Sets the root's tag so the binding can be found again from its root view.
        setRootTag(root);
        invalidateAll();
    }

    /**
     * 0x2 is the full-refresh bit and setDashboard adds 0x1; mask 0x3 in executeBindings covers both.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Nonzero flags mean that executeBindings has not yet consumed a change.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With zero watched slots, no observable can mark this binding dirty.
        return false;
    }

    /**
     * Stores first, then sets bit 0x1 under the lock, so a pass running on another thread sees
     * either the old flags or the new fragment together with the new bit.
     */
    public void setDashboard(WatchHealthFragment Dashboard) {
        this.dashboard = Dashboard;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only id 2 is handled; every other id returns false.
        if (variableId == 2) { // BR.dashboard
            setDashboard((WatchHealthFragment) variable);
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshots and zeroes the flags atomically, so bits set during this pass are kept for the
        // next one.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        tw.com.telnotor.smartwatch.ui.dashboard.WatchHealthFragment dashboard = this.dashboard;
        CancelClickListener dashboardCancelListener = null;
        NextClickListener dashboardNextListener = null;
        SaveClickListener dashboardSaveListener = null;
        // Listeners are built only when a fragment exists; otherwise all three locals stay null.
        if ((dirtyFlags & 0x3L) != 0) {
            if (dashboard != null) {
                // Listener objects are created lazily once and reused; setValue retargets them at
                // the current fragment on each pass.
                if (this.cancelListener == null) {
                    this.cancelListener = new CancelClickListener();
                }
                dashboardCancelListener = this.cancelListener.setValue(dashboard);
                if (this.saveListener == null) {
                    this.saveListener = new SaveClickListener();
                }
                dashboardSaveListener = this.saveListener.setValue(dashboard);
                if (this.nextListener == null) {
                    this.nextListener = new NextClickListener();
                }
                dashboardNextListener = this.nextListener.setValue(dashboard);
            }
        }
        // The same mask guard applies, so a cleared dashboard removes all three listeners by
        // setting them to null.
        if ((dirtyFlags & 0x3L) != 0) {
            this.cancelButton.setOnClickListener(dashboardCancelListener);
            // The birthday button gets the NextClickListener, whose click goes to onBirthdayClick.
            this.birthdayButton.setOnClickListener(dashboardNextListener);
            // The save action is attached to a text view rather than a button.
            this.saveText.setOnClickListener(dashboardSaveListener);
        }
    }
    public static class CancelClickListener implements android.view.View.OnClickListener{
        private WatchHealthFragment dashboard;

        public CancelClickListener setValue(WatchHealthFragment dashboard) {
            this.dashboard = dashboard;
            // Returns null for a null fragment, so the view gets no listener instead of one with
            // nothing to call.
            return dashboard == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Passes the clicked view through unchanged to the fragment's cancel handler.
            this.dashboard.onCancelProfileEdit(arg0);
        }
    }
    public static class NextClickListener implements android.view.View.OnClickListener{
        private WatchHealthFragment dashboard;

        public NextClickListener setValue(WatchHealthFragment dashboard) {
            this.dashboard = dashboard;
            // Same contract as the other setValue methods: it returns this only for a non-null
            // target.
            return dashboard == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Opens the birthday flow on the fragment with the clicked view.
            this.dashboard.onBirthdayClick(arg0);
        }
    }
    public static class SaveClickListener implements android.view.View.OnClickListener{
        private WatchHealthFragment dashboard;

        public SaveClickListener setValue(WatchHealthFragment dashboard) {
            this.dashboard = dashboard;
            // Retargets the shared instance and returns null when the fragment is null.
            return dashboard == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Forwards the click to the fragment's profile save handler.
            this.dashboard.onSaveProfile(arg0);
        }
    }
}
