/*
 * Holds the SMS test dialog views and an included item_contact layout, and declares no variables
 * of its own. The constructor takes the included ItemContactBinding from slot 1 and registers it
 * as a contained binding. A field change reported for local field 0 with field id 0 sets bit 0.
 * executeBindings clears the flags and then runs the child's pending bindings, and invalidateAll
 * and hasPendingBindings both pass through to the child as well.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputEditText;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.view.MultilineHintTextInputLayout;

public class DialogSmsTestBinding extends ViewDataBinding {
    public final ItemContactBinding itemContact;
    public final TextView information;
    public final MultilineHintTextInputLayout layoutMessage;
    public final TextInputEditText textMessage;
    /**
     * Declares one include, the item_contact layout, placed in slot 1 under the root view in slot
     * 0.
     */
    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    private final ConstraintLayout rootLayout;
    // Bit 0: included contact binding changed, bit 1: full rebind requested
    private long dirtyFlags = -1L;
    
    static {
        // 5 is the total slot count and matches the 5 passed to mapBindings.
        sIncludes = new IncludedLayouts(5);
        sIncludes.setIncludes(0, new String[] { "item_contact" }, new int[] { 1 }, new int[] { R.layout.item_contact });
        sViewsWithIds = new SparseIntArray();
        // Slots 2 to 4 follow the root (0) and the include (1).
        sViewsWithIds.put(R.id.information, 2);
        sViewsWithIds.put(R.id.layout_message, 3);
        sViewsWithIds.put(R.id.text_message, 4);
    }
    
    public DialogSmsTestBinding(final DataBindingComponent bindingComponent, final View root) {
        // The 1 reserves one local observable field, which onFieldChange handles as local field 0.
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 5, DialogSmsTestBinding.sIncludes, DialogSmsTestBinding.sViewsWithIds);
        this.itemContact = (ItemContactBinding)bindings[1];
        // Marks the child as contained in this binding, so a rebind request from the child is
        // routed through this one.
        this.setContainedBinding(this.itemContact);
        this.information = (TextView)bindings[2];
        this.layoutMessage = (MultilineHintTextInputLayout)bindings[3];
        this.rootLayout = (ConstraintLayout)bindings[0];
        this.rootLayout.setTag(null);
        this.textMessage = (TextInputEditText)bindings[4];
        this.setRootTag(root);
        this.invalidateAll();
    }
    
    public static DialogSmsTestBinding inflate(final LayoutInflater inflater, final ViewGroup root, final boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    
    public static DialogSmsTestBinding inflate(final LayoutInflater inflater, final ViewGroup root, final boolean attachToRoot, final DataBindingComponent bindingComponent) {
        return (DialogSmsTestBinding)DataBindingUtil.inflate(inflater, R.layout.dialog_sms_test, root, attachToRoot, bindingComponent);
    }
    
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables are declared, so every id is refused.
        return false;
    }

    private boolean onChangeItemContact(final ItemContactBinding object, final int arg1) {
        // Only field id 0 counts; any other id returns false and leaves the flags unchanged.
        switch (arg1) {
            case 0: {
                synchronized (this) {
                    this.dirtyFlags |= 0x1L;
                    // Returning true tells the caller that a rebind is needed.
                    return true;
                }
            }
        }
        return false;
    }
    
    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        switch (localFieldId) {
            case 0: {
                return this.onChangeItemContact((ItemContactBinding)object, fieldId);
            }
            default: {
                return false;
            }
        }
    }
    
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0L;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        // The flag snapshot is not consulted: each pass runs the child's pending bindings,
        // whichever bit was set.
        executeBindingsOn(this.itemContact);
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0L) {
                return true;
            }
        }
        // Pending work in the included layout counts as pending work for this binding too.
        if (this.itemContact.hasPendingBindings()) {
            return true;
        }
        return false;
    }
    
    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 2L;
        }
        // The child is invalidated before the rebind is requested, so its work is already marked
        // when executeBindings reaches it.
        this.itemContact.invalidateAll();
        this.requestRebind();
    }
}
