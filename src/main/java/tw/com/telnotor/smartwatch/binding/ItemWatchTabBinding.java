/*
 * Holds direct references to a tab item's icon and title, both found by id in the item_watch_tab
 * layout. The constructor maps the root and the two views and schedules one pass, which only
 * clears the dirty bit. The inflate helpers create the binding from the layout, and callers fill
 * the icon and title through the public fields.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tw.com.telnotor.smartwatch.foxter.R;

/**
 * Tab item with an icon and a title found by id. There are no variables, so executeBindings never writes to
 * either.
 */
public class ItemWatchTabBinding extends ViewDataBinding {

    /**
     * No included layouts.
     */
    private static final IncludedLayouts includes = null;

    private static final SparseIntArray viewsWithIds;

    static {
        // The icon goes to slot 1 and the title to slot 2; slot 0 is the root, found by its tag.
        final SparseIntArray view_includes = new SparseIntArray();
        view_includes.put(R.id.icon, 1);
        view_includes.put(R.id.title, 2);
        viewsWithIds = view_includes;
    }

    public final AppCompatImageView icon;
    private final ConstraintLayout root;

    public final AppCompatTextView title;
    /**
     * Starts with every bit set; invalidateAll in the constructor sets it to 0x1.
     */
    private long dirtyFlags = -1;

    public ItemWatchTabBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Three slots. Only the root is tagged, so only its tag is cleared.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, includes, viewsWithIds);
        this.icon = (AppCompatImageView) bindings[1];
        this.root = (ConstraintLayout) bindings[0];
        this.root.setTag(null);
        this.title = (AppCompatTextView) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // 0x1 is the only bit used; it lasts until the next executeBindings.
        synchronized (this) {
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True from construction until the first pass has run.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the default DataBindingComponent.
     */
    public static ItemWatchTabBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ItemWatchTabBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (ItemWatchTabBinding) DataBindingUtil.inflate(inflater, R.layout.item_watch_tab, root, attachToRoot, bindingComponent);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables: every id returns false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observables are registered, so no change reaches this method with work to do.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            // Clearing the flags is all a pass does.
            this.dirtyFlags = 0;
        }
    }
}
