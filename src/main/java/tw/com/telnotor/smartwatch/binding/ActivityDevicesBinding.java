/*
 * Binds the devices screen layout to a DevicesActivity: it holds typed references to the layout's
 * views, wires the cancel, add-watch and delete buttons to the activity's click handlers, and sets
 * the delete button's label from the activity's deleteMode observable. Pending changes are kept as
 * bits in dirtyFlags: 1 means deleteMode changed, 2 means a new activity was set, and 4 means a
 * full invalidation. When the base class runs executeBindings, it reads and clears those bits and
 * reapplies only the bindings they affect. The listener objects are created once and then
 * re-pointed at each new activity.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableBoolean;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;

import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.ui.dashboard.DevicesActivity;
import tw.com.telnotor.smartwatch.view.CustomToolbar;

public class ActivityDevicesBinding extends ViewDataBinding {

    /**
     * Layout variable, null until setActivity or setVariable supplies it; it is read only inside
     * executeBindings.
     */
    private DevicesActivity activity;
    public final AppCompatButton cancelButton;
    public final AppCompatButton addWatchButton;
    public final AppCompatButton deleteButton;
    public final RecyclerView devicesList;
    public final AppCompatTextView navButton;
    public final AppCompatTextView subtitleText;
    public final AppCompatTextView titleText;
    public final CustomToolbar toolbar;
    /**
     * Cached listener instances. They are created lazily on the first pass that has a non-null
     * activity, and later passes reuse them by re-pointing them at the current activity.
     */
    private AddWatchClickListener addWatchListener;
    private CancelClickListener cancelListener;
    private DeleteClickListener deleteListener;
    /**
     * Pending-change bits. The field starts with every bit set, but the constructor's
     * invalidateAll narrows it to 4, and every later read and write happens inside
     * synchronized(this).
     */
    private long dirtyFlags = -1L;
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private final ConstraintLayout rootLayout;
    /**
     * Maps layout view IDs to slots of the bindings array; it is filled in the static block below.
     */
    private static final SparseIntArray viewsWithIds;

    public ActivityDevicesBinding(DataBindingComponent bindingComponent, View view) {
        // The 1 reserves one observed-field slot, which executeBindings uses through
        // updateRegistration(0, ...) for deleteMode.
        super(bindingComponent, view, 1);
        // Collects the layout's views into 9 slots. Slots 4 to 8 come from viewsWithIds, while the
        // root and the three buttons (slots 0 to 3) are not in that map and are found by their
        // binding tags, which is why those tags are cleared below.
        Object[] bindings = mapBindings(bindingComponent, view, 9, includes, viewsWithIds);
        this.cancelButton = (AppCompatButton) bindings[1];
        this.cancelButton.setTag(null);
        this.addWatchButton = (AppCompatButton) bindings[2];
        this.addWatchButton.setTag(null);
        this.deleteButton = (AppCompatButton) bindings[3];
        this.deleteButton.setTag(null);
        this.devicesList = (RecyclerView) bindings[8];
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.navButton = (AppCompatTextView) bindings[6];
        this.subtitleText = (AppCompatTextView) bindings[7];
        this.titleText = (AppCompatTextView) bindings[5];
        this.toolbar = (CustomToolbar) bindings[4];
        setRootTag(view);
        // Requests the first pass even before any activity is set. In that case deleteMode is
        // null, so the delete button gets the button_delete label and all three buttons get a null
        // listener.
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only slot 0, the deleteMode observable, is ever registered, so any other slot is
        // reported as not handled.
        if (localFieldId != 0) {
            return false;
        }
        // Returning true makes the base class schedule a rebind.
        return onChangeObservable((ObservableBoolean) object, fieldId);
    }

    private boolean onChangeObservable(ObservableBoolean observable, int fieldId) {
        // ObservableBoolean.set reports a change with field id 0, meaning the whole value, and
        // only that case marks bit 1.
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 1;
                return true;
            }
        }
        return false;
    }

    public void setActivity(DevicesActivity activity) {
        this.activity = activity;
        synchronized (this) {
            // Bit 2 makes the next pass rebuild the listeners and move the deleteMode registration
            // to the new activity.
            this.dirtyFlags |= 2;
        }
        // Property id 1 is the same id that setVariable accepts for the activity.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any other variable id is refused with false, which tells generic callers that this
        // layout has no such variable.
        if (1 == variableId) {
            setActivity((DevicesActivity) variable);
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        ObservableBoolean deleteMode = null;
        String _text_deleteButton = null;
        boolean _deleteModeLooked = false;
        DeleteClickListener androidDatabindingCallbacksDeleteClickedAndroidViewViewdeleteListener = null;
        AddWatchClickListener addWatchClickListenerEqualsnulladdWatchlistenernulladdWatchListener = null;
        CancelClickListener cancelClickListenerEqualsnullcancelListenernullcancelListener = null;
        // The bits are copied and cleared in one locked step, so a change that arrives during this
        // pass sets fresh bits and triggers another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        DevicesActivity activity = this.activity;
        if ((dirtyFlags & 7) != 0) {
            // Listeners are handled only for bits 2 or 4, so a deleteMode flip alone (bit 1) skips
            // this block. With a null activity the locals stay null, and the buttons lose their
            // listeners further down.
            if ((dirtyFlags & 6) != 0 && activity != null) {
                DeleteClickListener androidDatabindingCallbacksdeleteListener;
                AddWatchClickListener addWatchClickListenerEqualsnulladdWatchListenernulladdWatchListener1;
                CancelClickListener cancelClickListenerEqualsnullcancelListenernullcancelListener1;
                // setActivity re-points the cached listener and returns it, so the same object
                // stays attached across activity changes.
                if (this.deleteListener == null) {
                    androidDatabindingCallbacksdeleteListener = new DeleteClickListener();
                    this.deleteListener = androidDatabindingCallbacksdeleteListener;
                } else {
                    androidDatabindingCallbacksdeleteListener = this.deleteListener;
                }
                androidDatabindingCallbacksDeleteClickedAndroidViewViewdeleteListener = androidDatabindingCallbacksdeleteListener.setActivity(activity);
                if (this.addWatchListener == null) {
                    addWatchClickListenerEqualsnulladdWatchListenernulladdWatchListener1 = new AddWatchClickListener();
                    this.addWatchListener = addWatchClickListenerEqualsnulladdWatchListenernulladdWatchListener1;
                } else {
                    addWatchClickListenerEqualsnulladdWatchListenernulladdWatchListener1 = this.addWatchListener;
                }
                addWatchClickListenerEqualsnulladdWatchlistenernulladdWatchListener = addWatchClickListenerEqualsnulladdWatchListenernulladdWatchListener1.setActivity(activity);
                if (this.cancelListener == null) {
                    cancelClickListenerEqualsnullcancelListenernullcancelListener1 = new CancelClickListener();
                    this.cancelListener = cancelClickListenerEqualsnullcancelListenernullcancelListener1;
                } else {
                    cancelClickListenerEqualsnullcancelListenernullcancelListener1 = this.cancelListener;
                }
                cancelClickListenerEqualsnullcancelListenernullcancelListener = cancelClickListenerEqualsnullcancelListenernullcancelListener1.setActivity(activity);
            }
        }
        if ((dirtyFlags & 7) != 0) {
            if (activity != null) {
                // deleteMode is fetched from the current activity on each pass, so the observed
                // object follows the activity variable.
                deleteMode = activity.deleteMode;
            }
            // Registers slot 0 on the current observable and drops any earlier one; with null,
            // nothing is observed.
            updateRegistration(0, deleteMode);
            // A missing activity or missing observable counts as false.
            _deleteModeLooked = deleteMode != null ? deleteMode.get() : false;
            if ((dirtyFlags & 7) != 0) {
                if (_deleteModeLooked) {
                    dirtyFlags = dirtyFlags | 16;
                } else {
                    dirtyFlags = dirtyFlags | 8;
                }
            }
            // Example: deleteMode.set(true) marks bit 1, and the next pass loads the
            // button_connect string; false loads button_delete instead.
            if (_deleteModeLooked) {
                _text_deleteButton = this.deleteButton.getResources().getString(R.string.button_connect);
            } else {
                _text_deleteButton = this.deleteButton.getResources().getString(R.string.button_delete);
            }
        }
        // A pass caused only by bit 1 leaves the click listeners as they are.
        if ((dirtyFlags & 6) != 0) {
            this.cancelButton.setOnClickListener(cancelClickListenerEqualsnullcancelListenernullcancelListener);
            this.addWatchButton.setOnClickListener(addWatchClickListenerEqualsnulladdWatchlistenernulladdWatchListener);
            this.deleteButton.setOnClickListener(androidDatabindingCallbacksDeleteClickedAndroidViewViewdeleteListener);
        }
        if ((dirtyFlags & 7) != 0) {
            // Runs for any dirty bit, so the label follows every deleteMode change as well as
            // every new activity.
            TextViewBindingAdapter.setText(this.deleteButton, _text_deleteButton);
        }
    }

    public void invalidateAll() {
        synchronized (this) {
            // Assigning instead of OR-ing is enough, because bit 4 falls inside both masks that
            // executeBindings tests (7 and 6), so a full pass follows.
            this.dirtyFlags = 4;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit means a binding pass is still due.
            if (this.dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    static {
        // Each ID maps to the slot that the constructor casts, for example R.id.devices to slot 8,
        // the RecyclerView.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.toolbar, 4);
        viewsWithIds.put(R.id.title, 5);
        viewsWithIds.put(R.id.nav, 6);
        viewsWithIds.put(R.id.subtitle, 7);
        viewsWithIds.put(R.id.devices, 8);
    }

    /**
     * Forwards clicks on the add-watch button to the activity's onAddAWatchClicked.
     */
    public static class AddWatchClickListener implements View.OnClickListener {
        private DevicesActivity activity;

        /**
         * Stores the target and returns this, or null when the activity is null, so the caller
         * attaches no listener that lacks a target.
         */
        public AddWatchClickListener setActivity(DevicesActivity activity) {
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
            this.activity.onAddAWatchClicked(view);
        }
    }

    /**
     * Forwards clicks on the cancel button to onCancelClicked, with the same null-returning
     * setActivity as the add-watch listener.
     */
    public static class CancelClickListener implements View.OnClickListener {
        private DevicesActivity activity;

        public CancelClickListener setActivity(DevicesActivity activity) {
            this.activity = activity;
            if (activity == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View view) {
            this.activity.onCancelClicked(view);
        }
    }

    /**
     * Forwards clicks on the delete button, whose label switches with deleteMode, to
     * onDeleteClicked.
     */
    public static class DeleteClickListener implements View.OnClickListener {
        private DevicesActivity activity;

        public DeleteClickListener setActivity(DevicesActivity activity) {
            this.activity = activity;
            if (activity == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View view) {
            this.activity.onDeleteClicked(view);
        }
    }
}
