/*
 * Connects a goals sheet layout to a WatchHealthFragment so that the sheet's two buttons pass
 * their clicks to that fragment. The constructor maps the layout's views into fixed slots and
 * schedules a first pass. setDashboard, or setVariable with id 2, stores the fragment, marks it
 * dirty and asks for another pass. executeBindings takes and clears the dirty bits under the lock.
 * It then gives each button a reusable listener that calls onSaveStepTarget or resetStepTarget on
 * the stored fragment; while no fragment is stored, both buttons get a null listener.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.SparseIntArray;
import android.view.View;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;

import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.ui.dashboard.WatchHealthFragment;

public class HealthGoalsSheetBinding extends ViewDataBinding {

    /**
     * No layouts are included, so mapBindings finds views only by their binding tags or by the ids
     * below.
     */
    private static final IncludedLayouts includes = null;

    /**
     * Maps layout ids to slots in the bindings array: the label goes to 3 and the picker to 4.
     * Slots 0 to 2 hold the tagged root, cancel and save views.
     */
    private static final SparseIntArray viewsWithIds;

    static {
        final SparseIntArray view_includes = new SparseIntArray();
        view_includes.put(R.id.label_set_goals, 3);
        view_includes.put(R.id.picker_goals, 4);
        viewsWithIds = view_includes;
    }

    public final AppCompatButton saveButton;

    public final AppCompatButton cancelButton;

    public final AppCompatTextView label;
    private final ConstraintLayout root;

    public final MaterialNumberPicker picker;
    private WatchHealthFragment dashboard;
    private GoalsSaveListener saveListener;
    private GoalsCancelListener cancelListener;
    /**
     * Starts with every bit set; the constructor's call to invalidateAll narrows it to 0x2.
     */
    private long dirtyFlags = -1;

    public HealthGoalsSheetBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Five slots: root at 0, cancel at 1, save at 2, then the two id-mapped views. Only the
        // tagged views get setTag(null) below; the label and picker are found by id and keep their
        // tags.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, includes, viewsWithIds);
        this.saveButton = (AppCompatButton) bindings[2];
        this.saveButton.setTag(null);
        this.cancelButton = (AppCompatButton) bindings[1];
        this.cancelButton.setTag(null);
        this.label = (AppCompatTextView) bindings[3];
        this.root = (ConstraintLayout) bindings[0];
        this.root.setTag(null);
        this.picker = (MaterialNumberPicker) bindings[4];
        setRootTag(root);
        invalidateAll();
    }

    /**
     * 0x2 is the full-refresh bit and 0x1 marks a new dashboard; executeBindings reacts to either through mask
     * 0x3.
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
        // Any nonzero bit means a pass is still owed; executeBindings sets the flags back to zero.
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observables are watched (the super call passes 0), so this returns false for every
        // field change.
        return false;
    }

    /**
     * Stores the fragment before setting bit 0x1, so the pass that follows reads the new value.
     * Passing null leaves both buttons without listeners on that pass.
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
        // Any other id returns false, which tells the caller that the variable was not bound here.
        if (variableId == 2) { // BR.dashboard
            setDashboard((WatchHealthFragment) variable);
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears the flags in one locked step; a change that arrives during the pass
        // sets fresh bits and requests another pass rather than being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        tw.com.telnotor.smartwatch.ui.dashboard.WatchHealthFragment dashboard = this.dashboard;
        GoalsSaveListener dashboardSaveListener = null;
        GoalsCancelListener dashboardCancelListener = null;
        if ((dirtyFlags & 0x3L) != 0) {
            if (dashboard != null) {
                // Each listener object is created once and reused. setValue only retargets it at
                // the current fragment.
                if (this.saveListener == null) {
                    this.saveListener = new GoalsSaveListener();
                }
                dashboardSaveListener = this.saveListener.setValue(dashboard);
                if (this.cancelListener == null) {
                    this.cancelListener = new GoalsCancelListener();
                }
                dashboardCancelListener = this.cancelListener.setValue(dashboard);
            }
        }
        // This runs whenever either bit is set, so when the dashboard is null both listeners are
        // replaced with null.
        if ((dirtyFlags & 0x3L) != 0) {
            this.cancelButton.setOnClickListener(dashboardCancelListener);
            this.saveButton.setOnClickListener(dashboardSaveListener);
        }
    }
    public static class GoalsSaveListener implements android.view.View.OnClickListener{
        private WatchHealthFragment dashboard;

        public GoalsSaveListener setValue(WatchHealthFragment dashboard) {
            this.dashboard = dashboard;
            // Returns this only for a non-null fragment, so the result can go straight to
            // setOnClickListener.
            return dashboard == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.dashboard.onSaveStepTarget(arg0);
        }
    }
    public static class GoalsCancelListener implements android.view.View.OnClickListener{
        private WatchHealthFragment dashboard;

        public GoalsCancelListener setValue(WatchHealthFragment dashboard) {
            this.dashboard = dashboard;
            return dashboard == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // The cancel button's click resets the step target on the fragment instead of saving
            // it.
            this.dashboard.resetStepTarget(arg0);
        }
    }
}
