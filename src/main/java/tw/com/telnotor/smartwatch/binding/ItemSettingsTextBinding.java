/*
 * Holds a reference to the content text of a settings text row, found by id in the layout. The
 * constructor maps the root and that view and schedules one pass, which only clears the dirty bit.
 * The inflate helpers create the binding from item_settings_text. Callers write text to
 * contentText themselves.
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

/**
 * Settings text row with a single content text. There are no variables, so executeBindings() only clears the
 * flags.
 */
public class ItemSettingsTextBinding extends ViewDataBinding {

    /**
     * No included layouts.
     */
    private static final ViewDataBinding.IncludedLayouts includes = null;

    private static final SparseIntArray viewsWithIds;

    static {
        final SparseIntArray view_includes = new SparseIntArray();
        // The content view goes to slot 1; slot 0 is the tagged root.
        view_includes.put(R.id.content, 1);
        viewsWithIds = view_includes;
    }

    public final AppCompatTextView contentText;
    private final ConstraintLayout root;
    /**
     * Starts with every bit set until invalidateAll in the constructor sets it to 0x1.
     */
    private long dirtyFlags = -1;

    public ItemSettingsTextBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Two slots. Only the root's tag is cleared; the content view is found by id.
        final Object[] bindings = mapBindings(bindingComponent, root, 2, includes, viewsWithIds);
        this.contentText = (AppCompatTextView) bindings[1];
        this.root = (ConstraintLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * The single bit 0x1 only keeps hasPendingBindings true until the next pass.
     */
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // False once executeBindings has cleared the bit.
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the default DataBindingComponent.
     */
    public static ItemSettingsTextBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static ItemSettingsTextBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (ItemSettingsTextBinding) android.databinding.DataBindingUtil.inflate(inflater, R.layout.item_settings_text, root, attachToRoot, bindingComponent);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables exist, so every id returns false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With zero watched slots, this is never asked to react to a real change.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            // Zeroing the flags is the whole effect of a pass.
            this.dirtyFlags = 0;
        }
    }
}
