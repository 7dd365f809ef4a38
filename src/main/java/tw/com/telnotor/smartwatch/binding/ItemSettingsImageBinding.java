/*
 * Holds direct references to the views of a settings image row: four guidelines, a highlight image
 * and a content image. The constructor finds them by id in the inflated layout and schedules one
 * pass. The inflate helpers create this binding from item_settings_image. Callers set images and
 * visibility on the public fields themselves. setVariable and onFieldChange accept nothing, so
 * only invalidateAll or the constructor ever set a dirty bit.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatImageView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import tw.com.telnotor.smartwatch.foxter.R;

/**
 * Binding for a settings image row. It has no variables or observables, and executeBindings() writes to none of
 * its views.
 */
public class ItemSettingsImageBinding extends ViewDataBinding {

    /**
     * No included layouts.
     */
    private static final ViewDataBinding.IncludedLayouts includes = null;

    private static final SparseIntArray viewsWithIds;

    static {
        // Six ids fill slots 1 to 6; slot 0 is the root, which is found by its binding tag.
        final SparseIntArray view_includes = new SparseIntArray();
        view_includes.put(R.id.guideline_top, 1);
        view_includes.put(R.id.guideline_bottom, 2);
        view_includes.put(R.id.guideline_left, 3);
        view_includes.put(R.id.guideline_right, 4);
        view_includes.put(R.id.high_light, 5);
        view_includes.put(R.id.content, 6);
        viewsWithIds = view_includes;
    }

    public final AppCompatImageView content;

    public final android.support.constraint.Guideline guidelineBottom;

    public final android.support.constraint.Guideline guidelineLeft;

    public final android.support.constraint.Guideline guidelineRight;

    public final android.support.constraint.Guideline guidelineTop;

    public final ImageView highlight;
    private final ConstraintLayout root;
    /**
     * Starts with every bit set; the constructor's call to invalidateAll makes it 0x1.
     */
    private long dirtyFlags = -1;

    public ItemSettingsImageBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Zero watched slots, which matches onFieldChange always returning false.
        super(bindingComponent, root, 0);
        // Seven slots in total. Only the root is tagged, so only its tag is cleared; the id-mapped
        // views keep theirs.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, includes, viewsWithIds);
        this.content = (AppCompatImageView) bindings[6];
        this.guidelineBottom = (android.support.constraint.Guideline) bindings[2];
        this.guidelineLeft = (android.support.constraint.Guideline) bindings[3];
        this.guidelineRight = (android.support.constraint.Guideline) bindings[4];
        this.guidelineTop = (android.support.constraint.Guideline) bindings[1];
        this.highlight = (ImageView) bindings[5];
        this.root = (ConstraintLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * 0x1 is the only bit this binding uses; setting it just makes hasPendingBindings report true
     * until the next pass.
     */
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reports true from construction until the first executeBindings clears the bit.
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to the default DataBindingComponent.
     */
    public static ItemSettingsImageBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static ItemSettingsImageBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // The cast holds only if the item_settings_image layout maps to this binding class.
        return (ItemSettingsImageBinding) android.databinding.DataBindingUtil.inflate(inflater, R.layout.item_settings_image, root, attachToRoot, bindingComponent);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Every variable id is rejected with false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is registered, so no field change can mark this binding dirty.
        return false;
    }

    /**
     * Only clears the flags so that hasPendingBindings() turns false; no bound expressions exist to evaluate.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }
}
