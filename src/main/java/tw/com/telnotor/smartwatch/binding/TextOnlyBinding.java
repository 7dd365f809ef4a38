/*
 * Binds a layout whose root is a single text view. The constructor stores the view and schedules
 * one pass, which only clears the dirty bit. Callers set the text through the public field.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.AppCompatTextView;
import android.util.SparseIntArray;
import android.view.View;

public class TextOnlyBinding extends ViewDataBinding {

    /**
     * No included layouts.
     */
    private static final IncludedLayouts includes = null;

    private static final SparseIntArray viewsWithIds;

    static {
        // No id table; the only view is the root, found through its binding tag.
        viewsWithIds = null;
    }

    public final AppCompatTextView text;
    /**
     * Starts with every bit set; the constructor's call to invalidateAll sets it to 0x2.
     */
    private long dirtyFlags = -1;

    public TextOnlyBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // One slot: the root, which is also the text view, so its tag is cleared.
        final Object[] bindings = mapBindings(bindingComponent, root, 1, includes, viewsWithIds);
        this.text = (AppCompatTextView) bindings[0];
        this.text.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x2 only keeps hasPendingBindings true until the next pass.
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Every variable id returns false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            // A pass only zeroes the flags.
            this.dirtyFlags = 0;
        }
    }
}
