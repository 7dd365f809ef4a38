/*
 * Holds direct references to the contact row's root and its two text views. It declares no
 * bindable variables and observes no fields, so callers fill labelName and labelPhone themselves.
 * Its binding pass only takes and clears the dirty flag.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatTextView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tw.com.telnotor.smartwatch.foxter.R;

public class ItemContactBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // Views reached only by id get slots 1 and 2 of the array mapBindings returns; slot 0 is
        // the root, found through its tag.
        sViewsWithIds.put(R.id.label_name, 1);
        sViewsWithIds.put(R.id.label_phone, 2);
    }

    public final AppCompatTextView labelName;
    public final AppCompatTextView labelPhone;
    private final ConstraintLayout rootLayout;
    private long dirtyFlags = -1L;

    public ItemContactBinding(android.databinding.DataBindingComponent bindingComponent, View view) {
        // The 0 is the number of observable fields this binding watches, so onFieldChange has
        // nothing to react to.
        super(bindingComponent, view, 0);
        // Three slots: the root plus the two labels.
        final Object[] views = mapBindings(bindingComponent, view, 3, sIncludes, sViewsWithIds);
        this.labelName = (AppCompatTextView) views[1];
        this.labelPhone = (AppCompatTextView) views[2];
        this.rootLayout = (ConstraintLayout) views[0];
        // The root's tag is cleared once mapBindings has located it, and setRootTag then ties the
        // view to this binding.
        this.rootLayout.setTag(null);
        setRootTag(view);
        // Replaces the -1 start value with bit 1 and schedules the first pass.
        invalidateAll();
    }

    public static ItemContactBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static ItemContactBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (ItemContactBinding) android.databinding.DataBindingUtil.inflate(inflater, R.layout.item_contact, root, attachToRoot, bindingComponent);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables are declared, so every id is turned down with false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and cleared under the lock, and there are no views to update
        // afterwards.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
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

    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 0x1;
        }
        // Any nonzero flag makes hasPendingBindings report true until the next executeBindings
        // clears it.
        requestRebind();
    }
}
