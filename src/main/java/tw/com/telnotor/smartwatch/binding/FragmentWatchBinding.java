/*
 * Exposes the watch screen's toolbar, title and subtitle labels, scanning-disabled notice, pager
 * and tab strip as public fields for other code to drive directly. The binding holds no variables
 * and observes nothing: setVariable rejects every id, and executeBindings only takes and clears
 * the pending bits under the lock without writing any view. invalidateAll sets a pending bit and
 * requests a rebind, so hasPendingBindings reports true only until that pass runs.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatTextView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.view.CustomToolbar;

public class FragmentWatchBinding extends ViewDataBinding {
    private static final IncludedLayouts includes = null;

    /**
     * Maps view ids to array slots 1 to 6; slot 0 holds the root layout.
     */
    private static final SparseIntArray viewIdToIndex = new SparseIntArray();

    public final AppCompatTextView bleScanningDisabledText;
    public final ConstraintLayout rootLayout;
    public final ViewPager pager;
    public final AppCompatTextView subtitleText;
    public final SmartTabLayout tabLayout;
    public final AppCompatTextView titleText;
    public final CustomToolbar toolbar;
    /**
     * Starts with all bits set; the constructor's invalidateAll then narrows it to 1.
     */
    private long dirtyFlags = -1;

    static {
        viewIdToIndex.put(R.id.toolbar, 1);
        viewIdToIndex.put(R.id.title, 2);
        viewIdToIndex.put(R.id.subtitle, 3);
        viewIdToIndex.put(R.id.ble_scanning_disabled, 4);
        viewIdToIndex.put(R.id.pager, 5);
        viewIdToIndex.put(R.id.tab, 6);
    }

    public FragmentWatchBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Seven slots, the root plus the six mapped views; only the root has its tag cleared,
        // since this binding writes to no other view.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 7, includes, viewIdToIndex);
        this.bleScanningDisabledText = (AppCompatTextView) bindings[4];
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.pager = (ViewPager) bindings[5];
        this.subtitleText = (AppCompatTextView) bindings[3];
        this.tabLayout = (SmartTabLayout) bindings[6];
        this.titleText = (AppCompatTextView) bindings[2];
        this.toolbar = (CustomToolbar) bindings[1];
        setRootTag(root);
        invalidateAll();
    }

    public static FragmentWatchBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static FragmentWatchBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (FragmentWatchBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_watch, root, attachToRoot, bindingComponent);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Every id returns false because this binding declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object obj, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Clearing the bits is the whole pass: it turns hasPendingBindings false, and there are no
        // view values to apply.
        synchronized (this) {
            long dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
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

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 1;
        }
        // Schedules the pass that clears the bit set just above.
        requestRebind();
    }
}
