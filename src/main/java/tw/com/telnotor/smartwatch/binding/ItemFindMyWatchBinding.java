/*
 * Binds one device row to a DeviceViewHolder item. The row shows the item's displayName and
 * addressSuffix and reflects its busy state. The binding watches three observables in slots 0 to
 * 2: the title, the subtitle and the busy flag. Each one sets its own dirty bit through
 * onFieldChange, and setItem sets a bit that covers all three. executeBindings reads only the
 * parts whose bits are set. It re-registers the observables for the current item, writes the two
 * texts and shows the progress view while busy. The row's click listener is enabled only while the
 * item is not busy, and it calls the item's onClick.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.AppCompatTextView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.ui.FindMyWatchActivity;

public class ItemFindMyWatchBinding extends ViewDataBinding {

    /**
     * No included layouts.
     */
    private static final IncludedLayouts includes = null;

    private static final SparseIntArray viewsWithIds;

    static {
        // No id table: all four views are found through their binding tags.
        viewsWithIds = null;
    }

    public final AppCompatTextView titleText;

    public final AppCompatTextView valueText;
    private final FrameLayout container;

    public final com.github.rahatarmanahmed.cpv.CircularProgressView progress;
    private FindMyWatchActivity.DeviceAdapter.DeviceViewHolder item;
    /**
     * Created once on first use and retargeted at each new item through setValue.
     */
    private ClickListener clickListener;
    // 0x1 title, 0x2 subtitle, 0x4 connection, 0x8 item, 0x10 everything
    private long dirtyFlags = -1;

    public ItemFindMyWatchBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 3 matches the three watched slots, 0 to 2, that onFieldChange dispatches.
        super(bindingComponent, root, 3);
        // Four slots: container at 0, progress at 1, value text at 2, title at 3. All four are
        // tagged, so every one has its tag cleared below.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, includes, viewsWithIds);
        this.titleText = (AppCompatTextView) bindings[3];
        this.titleText.setTag(null);
        this.valueText = (AppCompatTextView) bindings[2];
        this.valueText.setTag(null);
        this.container = (FrameLayout) bindings[0];
        this.container.setTag(null);
        this.progress = (com.github.rahatarmanahmed.cpv.CircularProgressView) bindings[1];
        this.progress.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Resets the flags to the single full-refresh bit 0x10. Every mask in executeBindings() includes 0x10, so
     * the next pass rewrites all views.
     */
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // True until executeBindings consumes the bits set by invalidateAll, setItem or an
        // observable change.
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the default DataBindingComponent and the item_find_my_watch layout.
     */
    public static ItemFindMyWatchBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static ItemFindMyWatchBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (ItemFindMyWatchBinding) android.databinding.DataBindingUtil.inflate(inflater, R.layout.item_find_my_watch, root, attachToRoot, bindingComponent);
    }

    private boolean onChangeTitle(android.databinding.ObservableField<String> Title, int fieldId) {
        // Only fieldId 0 marks title bit 0x1 and returns true; any other property id returns
        // false, so no rebind is requested.
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeSubtitle(android.databinding.ObservableField<String> Subtitle, int fieldId) {
        // Same rule as for the title, but it sets subtitle bit 0x2.
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeConnection(android.databinding.ObservableBoolean Connection, int fieldId) {
        // Same rule, setting connection bit 0x4.
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot number used in updateRegistration: 0 for the title, 1 for the
        // subtitle, 2 for busy. Any other slot returns false.
        switch (localFieldId) {
            case 0:
                return onChangeTitle((android.databinding.ObservableField<String>) object, fieldId);
            case 1:
                return onChangeSubtitle((android.databinding.ObservableField<String>) object, fieldId);
            case 2:
                return onChangeConnection((android.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only variable id 3 binds an item; any other id returns false.
        if (3 == variableId) {
            setItem((FindMyWatchActivity.DeviceAdapter.DeviceViewHolder) variable);
            return true;
        }
        return false;
    }

    /**
     * Bit 0x8 is in all three masks in executeBindings(), so a new item re-reads title, subtitle and connection
     * together.
     */
    public void setItem(FindMyWatchActivity.DeviceAdapter.DeviceViewHolder Item) {
        this.item = Item;
        synchronized (this) {
            dirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears the flags atomically, so changes that land during this pass trigger
        // another pass.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        java.lang.String title = null;
        java.lang.String subTitle = null;
        boolean connection = false;
        int connectionViewVISIBLEViewINVISIBLE = 0;
        android.databinding.ObservableField<String> Subtitle = null;
        android.databinding.ObservableField<String> Title = null;
        tw.com.telnotor.smartwatch.ui.FindMyWatchActivity.DeviceAdapter.DeviceViewHolder item = this.item;
        boolean connectionView = false;
        android.databinding.ObservableBoolean Connection = null;
        ClickListener itemonClickAndroidViewViewOnClickListener = null;
        // 0x1f covers all five input bits; with none set, nothing is read and no view is touched.
        if ((dirtyFlags & 0x1fL) != 0) {

            // 0x19 is 0x10, 0x8 and 0x1: the title is recomputed on a full refresh, on a new item
            // or when the title observable changes. For example, a subtitle-only change (0x2)
            // skips this block.
            if ((dirtyFlags & 0x19L) != 0) {
                if (item != null) {
                    Title = item.displayName;
                }
                // Runs even when Title is null, so a null item drops the watch on the previous
                // item's title and the text becomes null.
                updateRegistration(0, Title);
                if (Title != null) {
                    title = Title.get();
                }
            }
            // 0x1a is 0x10, 0x8 and 0x2, the subtitle counterpart of the title mask.
            if ((dirtyFlags & 0x1aL) != 0) {
                if (item != null) {
                    Subtitle = item.addressSuffix;
                }
                // Registers the subtitle in slot 1, which routes its changes to onChangeSubtitle.
                updateRegistration(1, Subtitle);
                if (Subtitle != null) {
                    subTitle = Subtitle.get();
                }
            }
            // 0x1c is 0x10, 0x8 and 0x4. The listener is rebuilt here because whether it is
            // enabled depends on busy.
            if ((dirtyFlags & 0x1cL) != 0) {
                if (item != null) {
                    if (this.clickListener == null) {
                        this.clickListener = new ClickListener();
                    }
                    itemonClickAndroidViewViewOnClickListener = this.clickListener.setValue(item);
                    Connection = item.busy;
                }
                // Slot 2 links item.busy to onChangeConnection; a null item clears the
                // registration and leaves connection false.
                updateRegistration(2, Connection);
                if (Connection != null) {
                    connection = Connection.get();
                }
                if ((dirtyFlags & 0x1cL) != 0) {
                    if (connection) {
                        dirtyFlags |= 0x40L;
                    } else {
                        dirtyFlags |= 0x20L;
                    }
                }

                // read connection ? View.VISIBLE : View.INVISIBLE
                connectionViewVISIBLEViewINVISIBLE = connection ? View.VISIBLE : View.INVISIBLE;
                // the row is only clickable while no connection is in progress
                connectionView = !connection;
            }
        }
        // The value text gets the subtitle; it is null when there is no item.
        if ((dirtyFlags & 0x1aL) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.valueText, subTitle);
        }
        if ((dirtyFlags & 0x19L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, title);
        }
        if ((dirtyFlags & 0x1cL) != 0) {
            // Sets the listener and the clickable state together. For example, busy true makes the
            // progress view VISIBLE and the container not clickable; busy false hides the progress
            // view (INVISIBLE, so it keeps its space) and enables clicks.
            android.databinding.adapters.ViewBindingAdapter.setOnClick(this.container, itemonClickAndroidViewViewOnClickListener, connectionView);
            this.progress.setVisibility(connectionViewVISIBLEViewINVISIBLE);
        }
    }
    public static class ClickListener implements android.view.View.OnClickListener{
        private FindMyWatchActivity.DeviceAdapter.DeviceViewHolder item;

        public ClickListener setValue(FindMyWatchActivity.DeviceAdapter.DeviceViewHolder item) {
            this.item = item;
            // Returns null for a null item, so no listener is attached in that case.
            return item == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Passes the row click to the item itself.
            this.item.onClick(arg0);
        }
    }
}
