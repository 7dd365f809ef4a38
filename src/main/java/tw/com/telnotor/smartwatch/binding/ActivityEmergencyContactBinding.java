/*
 * Binds the emergency contact layout to an EmergencyContactActivity. It gives typed access to the
 * toolbar and to the name, phone and message inputs with their layouts, and it wires the cancel,
 * test and save buttons to the activity's click handlers. The layout has no observed fields, so
 * dirtyFlags tracks only a new activity (bit 1) and a full invalidation (bit 2). executeBindings
 * reads and clears those bits and reattaches the three listeners, which are created once and
 * re-pointed at whichever activity is current.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.SparseIntArray;
import android.view.View;

import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.ui.dashboard.EmergencyContactActivity;
import tw.com.telnotor.smartwatch.view.CustomToolbar;
import tw.com.telnotor.smartwatch.view.MultilineHintTextInputLayout;

public class ActivityEmergencyContactBinding extends ViewDataBinding {

    /**
     * Layout variable, set through setActivity or setVariable(1, ...); while it is null, the
     * buttons carry no click listeners.
     */
    private EmergencyContactActivity activity;
    public final AppCompatButton cancelButton;
    public final AppCompatButton saveButton;
    public final AppCompatButton testButton;
    public final MultilineHintTextInputLayout messageLayout;
    public final TextInputLayout nameLayout;
    public final TextInputLayout phoneLayout;
    public final AppCompatTextView navButton;
    public final AppCompatTextView subtitleText;
    public final TextInputEditText messageInput;
    public final AppCompatAutoCompleteTextView nameInput;
    public final AppCompatAutoCompleteTextView phoneInput;
    public final AppCompatTextView titleText;
    public final CustomToolbar toolbar;
    /**
     * Cached listener instances, created on the first pass with a non-null activity and reused
     * afterwards.
     */
    private SaveClickListener saveListener;
    private TestClickListener testListener;
    private CancelClickListener cancelListener;
    /**
     * Starts with every bit set, but the constructor's invalidateAll immediately replaces that
     * with 2; every later access happens inside synchronized(this).
     */
    private long dirtyFlags = -1L;
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private final ConstraintLayout rootLayout;
    private static final SparseIntArray viewsWithIds;

    public ActivityEmergencyContactBinding(DataBindingComponent bindingComponent, View root) {
        // The 0 means no observable fields are tracked, which is why onFieldChange always returns
        // false.
        super(bindingComponent, root, 0);
        // Fills 14 slots. Slots 4 to 13 come from viewsWithIds, while the root and the cancel,
        // test and save buttons (slots 0, 1, 2 and 3) are found by their binding tags, which are
        // then cleared.
        Object[] bindings = mapBindings(bindingComponent, root, 14, includes, viewsWithIds);
        this.cancelButton = (AppCompatButton) bindings[1];
        this.cancelButton.setTag(null);
        this.saveButton = (AppCompatButton) bindings[3];
        this.saveButton.setTag(null);
        this.testButton = (AppCompatButton) bindings[2];
        this.testButton.setTag(null);
        // The input layouts and text fields have no expressions; they are held only so the
        // activity can read and decorate them directly.
        this.messageLayout = (MultilineHintTextInputLayout) bindings[12];
        this.nameLayout = (TextInputLayout) bindings[8];
        this.phoneLayout = (TextInputLayout) bindings[10];
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.navButton = (AppCompatTextView) bindings[6];
        this.subtitleText = (AppCompatTextView) bindings[7];
        this.messageInput = (TextInputEditText) bindings[13];
        this.nameInput = (AppCompatAutoCompleteTextView) bindings[9];
        this.phoneInput = (AppCompatAutoCompleteTextView) bindings[11];
        this.titleText = (AppCompatTextView) bindings[5];
        this.toolbar = (CustomToolbar) bindings[4];
        setRootTag(root);
        // Schedules the first pass. With no activity yet, that pass sets a null listener on all
        // three buttons.
        invalidateAll();
    }

    public void setActivity(EmergencyContactActivity activity) {
        this.activity = activity;
        synchronized (this) {
            // Bit 1 marks a new activity; together with bit 2 it forms the mask 3 that
            // executeBindings tests.
            this.dirtyFlags |= 1;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only id 1, the activity, is accepted; any other id returns false.
        if (variableId == 1) {
            setActivity((EmergencyContactActivity) variable);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so no field change can require a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        SaveClickListener androidDatabindingCallbacksSaveClickedAndroidViewViewsaveListener = null;
        TestClickListener androidDatabindingCallbacksTestClickedAndroidViewViewtestListener = null;
        CancelClickListener cancelClickListenerEqualsnullcancelListenernullcancelListener = null;
        // The bits are snapshotted and cleared under the lock, so a setActivity during the pass
        // leaves bit 1 set and causes another pass.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        EmergencyContactActivity activity = this.activity;
        // Listeners are built only for a non-null activity. If a pass runs with a null activity,
        // the locals stay null and the buttons are cleared below.
        if ((dirtyFlags & 3) != 0 && activity != null) {
            SaveClickListener androidDatabindingCallbacksSavelistener;
            TestClickListener androidDatabindingCallbacksTestlistener;
            CancelClickListener cancelClickListenerEqualsnullcancelListenernullcancelListener1;
            // The listener is reused if one exists; setActivity re-points it and returns it, or
            // returns null for a null activity.
            if (this.saveListener == null) {
                androidDatabindingCallbacksSavelistener = new SaveClickListener();
                this.saveListener = androidDatabindingCallbacksSavelistener;
            } else {
                androidDatabindingCallbacksSavelistener = this.saveListener;
            }
            androidDatabindingCallbacksSaveClickedAndroidViewViewsaveListener = androidDatabindingCallbacksSavelistener.setActivity(activity);
            if (this.testListener == null) {
                androidDatabindingCallbacksTestlistener = new TestClickListener();
                this.testListener = androidDatabindingCallbacksTestlistener;
            } else {
                androidDatabindingCallbacksTestlistener = this.testListener;
            }
            androidDatabindingCallbacksTestClickedAndroidViewViewtestListener = androidDatabindingCallbacksTestlistener.setActivity(activity);
            if (this.cancelListener == null) {
                cancelClickListenerEqualsnullcancelListenernullcancelListener1 = new CancelClickListener();
                this.cancelListener = cancelClickListenerEqualsnullcancelListenernullcancelListener1;
            } else {
                cancelClickListenerEqualsnullcancelListenernullcancelListener1 = this.cancelListener;
            }
            cancelClickListenerEqualsnullcancelListenernullcancelListener = cancelClickListenerEqualsnullcancelListenernullcancelListener1.setActivity(activity);
        }
        // Runs for either bit, so a full invalidation reapplies the current listeners even when
        // the activity is unchanged.
        if ((dirtyFlags & 3) != 0) {
            this.cancelButton.setOnClickListener(cancelClickListenerEqualsnullcancelListenernullcancelListener);
            this.saveButton.setOnClickListener(androidDatabindingCallbacksSaveClickedAndroidViewViewsaveListener);
            this.testButton.setOnClickListener(androidDatabindingCallbacksTestClickedAndroidViewViewtestListener);
        }
    }

    public void invalidateAll() {
        synchronized (this) {
            // Bit 2 is full invalidation; it falls within mask 3, so every binding is reapplied.
            this.dirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit means a pass is still due.
            if (this.dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    static {
        // Each ID maps to the slot that the constructor casts, for example R.id.text_message to
        // slot 13, the TextInputEditText.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.toolbar, 4);
        viewsWithIds.put(R.id.title, 5);
        viewsWithIds.put(R.id.nav, 6);
        viewsWithIds.put(R.id.subtitle, 7);
        viewsWithIds.put(R.id.layout_name, 8);
        viewsWithIds.put(R.id.text_name, 9);
        viewsWithIds.put(R.id.layout_phone, 10);
        viewsWithIds.put(R.id.text_phone, 11);
        viewsWithIds.put(R.id.layout_message, 12);
        viewsWithIds.put(R.id.text_message, 13);
    }

    /**
     * Forwards clicks on the cancel button to onCancelClicked.
     */
    public static class CancelClickListener implements View.OnClickListener {
        private EmergencyContactActivity activity;

        /**
         * Returns null for a null activity, so that executeBindings attaches no listener.
         */
        public CancelClickListener setActivity(EmergencyContactActivity activity) {
            this.activity = activity;
            if (activity == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View view) {
            // Dereferences the stored activity; executeBindings attaches this listener only after
            // setActivity returned it non-null.
            this.activity.onCancelClicked(view);
        }
    }

    /**
     * Forwards clicks on the test button to onTestClicked, following the same setActivity
     * contract.
     */
    public static class TestClickListener implements View.OnClickListener {
        private EmergencyContactActivity activity;

        public TestClickListener setActivity(EmergencyContactActivity activity) {
            this.activity = activity;
            if (activity == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View view) {
            this.activity.onTestClicked(view);
        }
    }

    /**
     * Forwards clicks on the save button to onSaveClicked, following the same setActivity
     * contract.
     */
    public static class SaveClickListener implements View.OnClickListener {
        private EmergencyContactActivity activity;

        public SaveClickListener setActivity(EmergencyContactActivity activity) {
            this.activity = activity;
            if (activity == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View view) {
            this.activity.onSaveClicked(view);
        }
    }
}
