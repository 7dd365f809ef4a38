/*
 * Binds the timezone layout to a TimezoneActivity. It keeps typed references to the toolbar, the
 * world-map header, the search field and the locations list. It routes clicks on the cancel and
 * apply buttons, and on both the search field and the map image, to the activity. A new activity
 * sets bit 1 of dirtyFlags and a full invalidation sets bit 2; executeBindings reads and clears
 * them, then reattaches all four click targets. A single MapClickListener serves both the search
 * field and the map image.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;

import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.ui.timezone.TimezoneActivity;
import tw.com.telnotor.smartwatch.view.CustomToolbar;

public class ActivityTimezoneBinding extends ViewDataBinding {

    /**
     * Layout variable; while it is null, every bound view ends up with a null click listener.
     */
    private TimezoneActivity activity;
    public final AppCompatButton cancelButton;
    public final AppCompatButton applyButton;
    public final CollapsingToolbarLayout collapsingToolbar;
    public final AppBarLayout appBarLayout;
    public final RecyclerView locationsList;
    public final AppCompatTextView navButton;
    public final AppCompatTextView subtitleText;
    public final AppCompatEditText searchInput;
    public final AppCompatTextView titleText;
    public final CustomToolbar toolbar;
    public final AppCompatImageView mapImage;
    /**
     * Cached listener instances, created on the first pass with a non-null activity and reused
     * afterwards.
     */
    private MapClickListener mapListener;
    private ApplyClickListener applyListener;
    private CancelClickListener cancelListener;
    /**
     * Starts with every bit set, but invalidateAll replaces that with 2 in the constructor; every
     * later access happens inside synchronized(this).
     */
    private long dirtyFlags = -1L;
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private final ConstraintLayout rootLayout;
    private static final SparseIntArray viewsWithIds;

    public ActivityTimezoneBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Fills 12 slots. Slots 5 to 11 come from viewsWithIds, while the root, the map image, the
        // search field and the two buttons (slots 0 to 4) are found by their binding tags, which
        // are cleared afterwards.
        Object[] bindings = mapBindings(bindingComponent, root, 12, includes, viewsWithIds);
        this.cancelButton = (AppCompatButton) bindings[3];
        this.cancelButton.setTag(null);
        this.applyButton = (AppCompatButton) bindings[4];
        this.applyButton.setTag(null);
        this.collapsingToolbar = (CollapsingToolbarLayout) bindings[10];
        this.appBarLayout = (AppBarLayout) bindings[9];
        this.locationsList = (RecyclerView) bindings[11];
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.navButton = (AppCompatTextView) bindings[7];
        this.subtitleText = (AppCompatTextView) bindings[8];
        this.searchInput = (AppCompatEditText) bindings[2];
        this.searchInput.setTag(null);
        this.titleText = (AppCompatTextView) bindings[6];
        this.toolbar = (CustomToolbar) bindings[5];
        this.mapImage = (AppCompatImageView) bindings[1];
        this.mapImage.setTag(null);
        setRootTag(root);
        // Schedules the first pass. Without an activity, that pass attaches null listeners to the
        // map image, search field and buttons.
        invalidateAll();
    }

    public void setActivity(TimezoneActivity activity) {
        this.activity = activity;
        synchronized (this) {
            // Bit 1 marks a new activity; together with bit 2 it forms the mask 3 used in
            // executeBindings.
            this.dirtyFlags |= 1;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == 1) { // BR.activity
            setActivity((TimezoneActivity) variable);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (the constructor passes 0), so no field change
        // requires a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        MapClickListener androidDatabindingCallbacksCollapseTheMapAndroidViewViewmapListener = null;
        ApplyClickListener androidDatabindingCallbacksApplyClickedAndroidViewViewapplyListener = null;
        CancelClickListener cancelClickListenerEqualsnullcancelListenernullcancelListener = null;
        // The bits are snapshotted and cleared under the lock, so a setActivity during the pass
        // leaves bit 1 set and causes another pass.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        TimezoneActivity activity = this.activity;
        // Listeners are built only for a non-null activity. Otherwise the locals stay null, and
        // the four views lose their click listeners below.
        if ((dirtyFlags & 3) != 0 && activity != null) {
            MapClickListener androidDatabindingCallbacksmapListener;
            ApplyClickListener androidDatabindingCallbacksApplylistener;
            CancelClickListener cancelClickListenerEqualsnullcancelListenernullcancelListener1;
            // The listener is reused if one exists; setActivity re-points it and returns it, or
            // returns null for a null activity.
            if (this.mapListener == null) {
                androidDatabindingCallbacksmapListener = new MapClickListener();
                this.mapListener = androidDatabindingCallbacksmapListener;
            } else {
                androidDatabindingCallbacksmapListener = this.mapListener;
            }
            androidDatabindingCallbacksCollapseTheMapAndroidViewViewmapListener = androidDatabindingCallbacksmapListener.setActivity(activity);
            if (this.applyListener == null) {
                androidDatabindingCallbacksApplylistener = new ApplyClickListener();
                this.applyListener = androidDatabindingCallbacksApplylistener;
            } else {
                androidDatabindingCallbacksApplylistener = this.applyListener;
            }
            androidDatabindingCallbacksApplyClickedAndroidViewViewapplyListener = androidDatabindingCallbacksApplylistener.setActivity(activity);
            if (this.cancelListener == null) {
                cancelClickListenerEqualsnullcancelListenernullcancelListener1 = new CancelClickListener();
                this.cancelListener = cancelClickListenerEqualsnullcancelListenernullcancelListener1;
            } else {
                cancelClickListenerEqualsnullcancelListenernullcancelListener1 = this.cancelListener;
            }
            cancelClickListenerEqualsnullcancelListenernullcancelListener = cancelClickListenerEqualsnullcancelListenernullcancelListener1.setActivity(activity);
        }
        // Runs for either bit, so a full invalidation reapplies the listeners even when the
        // activity is unchanged.
        if ((dirtyFlags & 3) != 0) {
            this.cancelButton.setOnClickListener(cancelClickListenerEqualsnullcancelListenernullcancelListener);
            this.applyButton.setOnClickListener(androidDatabindingCallbacksApplyClickedAndroidViewViewapplyListener);
            // The search field and the map image share one listener, so a click on either one
            // calls collapseTheMap.
            this.searchInput.setOnClickListener(androidDatabindingCallbacksCollapseTheMapAndroidViewViewmapListener);
            this.mapImage.setOnClickListener(androidDatabindingCallbacksCollapseTheMapAndroidViewViewmapListener);
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 2 is full invalidation; it falls within mask 3, so every listener is reapplied.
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
        // Each ID maps to the slot that the constructor casts, for example R.id.locations to slot
        // 11, the RecyclerView.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.toolbar, 5);
        viewsWithIds.put(R.id.title, 6);
        viewsWithIds.put(R.id.nav, 7);
        viewsWithIds.put(R.id.subtitle, 8);
        viewsWithIds.put(R.id.layout_worldmap, 9);
        viewsWithIds.put(R.id.collapsing_toolbar, 10);
        viewsWithIds.put(R.id.locations, 11);
    }

    /**
     * Forwards clicks on the cancel button to onCancelClicked.
     */
    public static class CancelClickListener implements View.OnClickListener {
        private TimezoneActivity activity;

        /**
         * Returns null for a null activity, so that executeBindings attaches no listener.
         */
        public CancelClickListener setActivity(TimezoneActivity activity) {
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
     * Forwards clicks on the apply button to onApplyClicked, following the same setActivity
     * contract.
     */
    public static class ApplyClickListener implements View.OnClickListener {
        private TimezoneActivity activity;

        public ApplyClickListener setActivity(TimezoneActivity activity) {
            this.activity = activity;
            if (activity == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View view) {
            this.activity.onApplyClicked(view);
        }
    }

    /**
     * Forwards clicks on either the search field or the map image to collapseTheMap, following the
     * same setActivity contract.
     */
    public static class MapClickListener implements View.OnClickListener {
        private TimezoneActivity activity;

        public MapClickListener setActivity(TimezoneActivity activity) {
            this.activity = activity;
            if (activity == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View view) {
            this.activity.collapseTheMap(view);
        }
    }
}
