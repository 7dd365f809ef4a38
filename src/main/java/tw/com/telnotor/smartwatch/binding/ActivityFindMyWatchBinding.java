/*
 * Holds typed references to the views of the find-my-watch layout. The layout has no variables or
 * expressions, so the binding only tracks whether a pass is pending. inflate builds the layout and
 * passes it to bind, which accepts only a root view that carries this layout's tag and throws for
 * any other view. executeBindings has nothing to apply and only clears the pending flag.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;

import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.view.CustomToolbar;
import tw.alrodor.palatis.clockview.ClockView;

public class ActivityFindMyWatchBinding extends ViewDataBinding {

    public final AppBarLayout appBarLayout;
    public final AppCompatTextView bleScanningDisabledText;
    public final CollapsingToolbarLayout collapsingToolbar;
    public final CoordinatorLayout coordinatorLayout;
    public final RecyclerView devicesList;
    public final ClockView logoWatch;
    public final AppCompatTextView navButton;
    public final AppCompatTextView subtitleText;
    public final AppCompatTextView titleText;
    public final CustomToolbar toolbar;
    private long dirtyFlags = -1L;
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private final ConstraintLayout rootLayout;
    private static final SparseIntArray viewsWithIds;

    public static ActivityFindMyWatchBinding inflate(LayoutInflater inflater) {
        // Uses the default DataBindingComponent held by DataBindingUtil.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static ActivityFindMyWatchBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflated with no parent and not attached, so the caller has to add the returned root to
        // a window or container itself.
        return bind(inflater.inflate(R.layout.activity_find_my_watch, null, false), bindingComponent);
    }

    public static ActivityFindMyWatchBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a root view inflated from this layout carries this tag. Any other view, including
        // one with no tag, ends in the exception below.
        if ("layout/activity_find_my_watch_0".equals(view.getTag())) {
            return new ActivityFindMyWatchBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }

    public ActivityFindMyWatchBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Fills 11 slots: the root in slot 0, and every other view in slots 1 to 10 through
        // viewsWithIds.
        Object[] bindings = mapBindings(bindingComponent, root, 11, includes, viewsWithIds);
        this.appBarLayout = (AppBarLayout) bindings[7];
        this.bleScanningDisabledText = (AppCompatTextView) bindings[5];
        this.collapsingToolbar = (CollapsingToolbarLayout) bindings[8];
        this.coordinatorLayout = (CoordinatorLayout) bindings[6];
        this.devicesList = (RecyclerView) bindings[10];
        this.logoWatch = (ClockView) bindings[9];
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.navButton = (AppCompatTextView) bindings[3];
        this.subtitleText = (AppCompatTextView) bindings[4];
        this.titleText = (AppCompatTextView) bindings[2];
        this.toolbar = (CustomToolbar) bindings[1];
        setRootTag(root);
        // Sets the pending flag and requests a pass, which then only clears it.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Any non-zero value makes hasPendingBindings report true until executeBindings runs.
            this.dirtyFlags = 1;
        }
        requestRebind();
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

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables, so every id is refused.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so no field change ever requires a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // The snapshot is not used, because there is nothing to bind; clearing the flag is the
            // whole effect.
            long j = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }

    static {
        // Each ID maps to the slot that the constructor casts, for example R.id.logo_watch to slot
        // 9, the ClockView.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.toolbar, 1);
        viewsWithIds.put(R.id.title, 2);
        viewsWithIds.put(R.id.nav, 3);
        viewsWithIds.put(R.id.subtitle, 4);
        viewsWithIds.put(R.id.ble_scanning_disabled, 5);
        viewsWithIds.put(R.id.content, 6);
        viewsWithIds.put(R.id.app_bar_layout, 7);
        viewsWithIds.put(R.id.collapsing_toolbar, 8);
        viewsWithIds.put(R.id.logo_watch, 9);
        viewsWithIds.put(R.id.devices, 10);
    }
}
