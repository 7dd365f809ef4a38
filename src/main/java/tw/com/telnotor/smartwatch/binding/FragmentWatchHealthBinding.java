/*
 * Binds the health dashboard layout to a WatchHealthFragment; the layout includes a goals sheet
 * and a profile sheet, each carried as a nested binding. Setting the fragment, or invalidating
 * everything, wires five click listeners onto the profile and goal buttons and the three tab
 * labels, and hands the fragment to both sheet bindings. The fragment's tabIndex and
 * runningEnabled observables are registered during a pass, so their later changes set dedicated
 * dirty bits and schedule a rebind that recolours the tabs or shows and hides the running legend.
 * executeBindings reads and clears the pending bits, refreshes only the groups whose mask matches,
 * and then runs the nested sheets' pending bindings on every pass.
 */
package tw.com.telnotor.smartwatch.binding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.ContentFrameLayout;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import lecho.lib.hellocharts.view.LineChartView;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.ui.dashboard.WatchHealthFragment;

public class FragmentWatchHealthBinding extends ViewDataBinding {
    /**
     * Sized to the same 33 slots as the binding array; the static block records which slots hold
     * included layouts.
     */
    private static final IncludedLayouts includes = new IncludedLayouts(33);

    private static final SparseIntArray viewIdToIndex;

    public final AppCompatImageView legendRunningIcon;
    public final AppCompatImageView legendWalkingIcon;
    public final AppCompatTextView legendWalkingText;
    public final AppCompatTextView legendRunningText;
    public final ContentFrameLayout profileSheetPanel;
    public final ContentFrameLayout goalsSheetPanel;
    public final AppCompatButton profileButton;
    public final AppCompatButton goalButton;
    public final LineChartView chart;
    public final AppCompatTextView chartLegendGoal;
    public final CircularProgressView dailyProgressCalories;
    public final CircularProgressView dailyProgressSteps;
    public final TextView dailyTextCalories;
    public final TextView dailyTextSteps;
    public final TextView dailyTotal;
    public final FrameLayout detailLayout;
    public final HealthGoalsSheetBinding goalsSheet;
    public final ConstraintLayout layoutDetailDay;
    public final ConstraintLayout layoutDetailMonth;
    public final ConstraintLayout layoutDetailWeek;
    public final ConstraintLayout layoutLegends;
    public final LinearLayoutCompat layoutTabs;
    private final CoordinatorLayout rootLayout;
    private final AppCompatTextView tabDailyText;
    private final AppCompatTextView tabWeeklyText;
    private final AppCompatTextView tabMonthlyText;
    public final AppCompatTextView monthlyAverage;
    public final AppCompatTextView monthlyTotal;
    public final View separatorMonth;
    public final View separatorWeek;
    public final HealthProfileSheetBinding profileSheet;
    public final AppCompatTextView weeklyAverage;
    public final AppCompatTextView weeklyTotal;
    private WatchHealthFragment viewModel;
    private ClickListenerA clickListenerA;
    private ClickListenerB clickListenerB;
    private ClickListenerC clickListenerC;
    private ClickListenerD clickListenerD;
    private ClickListenerE clickListenerE;
    // bit flags: 1 goals sheet, 2 tab index, 4 running enabled, 8 profile sheet, 16 view model, 32 full rebind
    private long dirtyFlags = -1;

    static {
        // The goals sheet is included under the container in slot 8 with its binding stored in
        // slot 10; the next call does the same for the profile sheet with slots 9 and 11.
        includes.setIncludes(8, new String[]{"sheet_watch_health_goals"}, new int[]{10}, new int[]{R.layout.sheet_watch_health_goals});
        includes.setIncludes(9, new String[]{"sheet_watch_health_profile"}, new int[]{11}, new int[]{R.layout.sheet_watch_health_profile});
        viewIdToIndex = new SparseIntArray();
        viewIdToIndex.put(R.id.layout_tabs, 12);
        viewIdToIndex.put(R.id.layout_legends, 13);
        viewIdToIndex.put(R.id.chart_legend_goal, 14);
        viewIdToIndex.put(R.id.appCompatImageView3, 15);
        viewIdToIndex.put(R.id.appCompatTextView2, 16);
        viewIdToIndex.put(R.id.chart, 17);
        viewIdToIndex.put(R.id.detail_layout, 18);
        viewIdToIndex.put(R.id.layout_detail_day, 19);
        viewIdToIndex.put(R.id.daily_progress_steps, 20);
        viewIdToIndex.put(R.id.daily_total, 21);
        viewIdToIndex.put(R.id.daily_progress_calories, 22);
        viewIdToIndex.put(R.id.daily_text_steps, 23);
        viewIdToIndex.put(R.id.daily_text_calories, 24);
        viewIdToIndex.put(R.id.layout_detail_week, 25);
        viewIdToIndex.put(R.id.weekly_total, 26);
        viewIdToIndex.put(R.id.separator_week, 27);
        viewIdToIndex.put(R.id.weekly_average, 28);
        viewIdToIndex.put(R.id.layout_detail_month, 29);
        viewIdToIndex.put(R.id.monthly_total, 30);
        viewIdToIndex.put(R.id.separator_month, 31);
        viewIdToIndex.put(R.id.monthly_average, 32);
    }

    public FragmentWatchHealthBinding(DataBindingComponent bindingComponent, View root) {
        // Declares four observed local field slots, which onFieldChange dispatches as 0 goals
        // sheet, 1 tab index, 2 running flag and 3 profile sheet.
        super(bindingComponent, root, 4);
        // Slots 1 to 11 are absent from viewIdToIndex; slots 1 to 9 are the views whose tags are
        // cleared below, and slots 10 and 11 receive the included sheet bindings rather than
        // views.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 33, includes, viewIdToIndex);
        this.legendRunningIcon = (AppCompatImageView) bindings[4];
        this.legendRunningIcon.setTag(null);
        this.legendWalkingIcon = (AppCompatImageView) bindings[15];
        this.legendWalkingText = (AppCompatTextView) bindings[16];
        this.legendRunningText = (AppCompatTextView) bindings[5];
        this.legendRunningText.setTag(null);
        this.profileSheetPanel = (ContentFrameLayout) bindings[9];
        this.profileSheetPanel.setTag(null);
        this.goalsSheetPanel = (ContentFrameLayout) bindings[8];
        this.goalsSheetPanel.setTag(null);
        this.profileButton = (AppCompatButton) bindings[7];
        this.profileButton.setTag(null);
        this.goalButton = (AppCompatButton) bindings[6];
        this.goalButton.setTag(null);
        this.chart = (LineChartView) bindings[17];
        this.chartLegendGoal = (AppCompatTextView) bindings[14];
        this.dailyProgressCalories = (CircularProgressView) bindings[22];
        this.dailyProgressSteps = (CircularProgressView) bindings[20];
        this.dailyTextCalories = (TextView) bindings[24];
        this.dailyTextSteps = (TextView) bindings[23];
        this.dailyTotal = (TextView) bindings[21];
        this.detailLayout = (FrameLayout) bindings[18];
        // Holds a binding object, not a view; the cast depends on the include registered for slot
        // 10 in the static block.
        this.goalsSheet = (HealthGoalsSheetBinding) bindings[10];
        this.layoutDetailDay = (ConstraintLayout) bindings[19];
        this.layoutDetailMonth = (ConstraintLayout) bindings[29];
        this.layoutDetailWeek = (ConstraintLayout) bindings[25];
        this.layoutLegends = (ConstraintLayout) bindings[13];
        this.layoutTabs = (LinearLayoutCompat) bindings[12];
        this.rootLayout = (CoordinatorLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.tabDailyText = (AppCompatTextView) bindings[1];
        this.tabDailyText.setTag(null);
        this.tabWeeklyText = (AppCompatTextView) bindings[2];
        this.tabWeeklyText.setTag(null);
        this.tabMonthlyText = (AppCompatTextView) bindings[3];
        this.tabMonthlyText.setTag(null);
        this.monthlyAverage = (AppCompatTextView) bindings[32];
        this.monthlyTotal = (AppCompatTextView) bindings[30];
        this.separatorMonth = (View) bindings[31];
        this.separatorWeek = (View) bindings[27];
        this.profileSheet = (HealthProfileSheetBinding) bindings[11];
        this.weeklyAverage = (AppCompatTextView) bindings[28];
        this.weeklyTotal = (AppCompatTextView) bindings[26];
        setRootTag(root);
        invalidateAll();
    }

    public static FragmentWatchHealthBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static FragmentWatchHealthBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (FragmentWatchHealthBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_watch_health, root, attachToRoot, bindingComponent);
    }

    /**
     * Handles the running-enabled observable: a notification with field id 0 sets bit 4, and
     * returning true lets the base class schedule a rebind; any other field id is ignored.
     */
    private boolean onChangeObservableBoolean(ObservableBoolean observable, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 4;
            }
            return true;
        }
        return false;
    }

    /**
     * Tab-index counterpart: sets bit 2, which executeBindings turns into new tab text colours.
     */
    private boolean onChangeObservableInt(ObservableInt observable, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 2;
            }
            return true;
        }
        return false;
    }

    /**
     * Records a field-id-0 change from the goals sheet binding in bit 1.
     */
    private boolean onChangeGoalsSheet(HealthGoalsSheetBinding sheet, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
            return true;
        }
        return false;
    }

    /**
     * Records a field-id-0 change from the profile sheet binding in bit 8.
     */
    private boolean onChangeProfileSheet(HealthProfileSheetBinding sheet, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 8;
            }
            return true;
        }
        return false;
    }

    /**
     * Bit 16 makes the next pass rewire listeners and sheets (mask 48) and reread and re-register
     * tabIndex and runningEnabled on the new fragment (masks 50 and 52).
     */
    public void setViewModel(WatchHealthFragment viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            this.dirtyFlags |= 16;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == 4) { // BR.viewModel
            // A value of another type throws ClassCastException here rather than returning false.
            setViewModel((WatchHealthFragment) variable);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object obj, int fieldId) {
        // Each cast trusts that the slot was registered with the matching type; an unknown slot
        // reports no change.
        switch (localFieldId) {
            case 0:
                return onChangeGoalsSheet((HealthGoalsSheetBinding) obj, fieldId);
            case 1:
                return onChangeObservableInt((ObservableInt) obj, fieldId);
            case 2:
                return onChangeObservableBoolean((ObservableBoolean) obj, fieldId);
            case 3:
                return onChangeProfileSheet((HealthProfileSheetBinding) obj, fieldId);
            default:
                return false;
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Snapshot and reset happen together under the lock, so changes flagged during the rest of
        // the pass trigger a further pass.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        WatchHealthFragment viewModel = this.viewModel;
        int runningVisibility;
        int monthColor;
        ClickListenerB clickB;
        int dailyColor;
        ClickListenerD clickD;
        ClickListenerE clickE;
        int weekColor;
        ClickListenerA clickA;
        ClickListenerC clickC;
        // 54 is 32|16|4|2, so a full rebind, a new fragment, a tab change or a running change
        // enters; the sheet bits 1 and 8 alone skip to the sheet execution at the end. Example: a
        // tab change leaves dirtyFlags at 2; 2 & 48 is zero, so the listeners stay null here, but
        // they are only applied under mask 48, so the views keep their existing listeners.
        if ((dirtyFlags & 54) != 0) {
            // Listeners are reused across passes and pointed at the current fragment; with a null
            // fragment all five remain null.
            if ((dirtyFlags & 48) != 0 && viewModel != null) {
                ClickListenerA clickListenerA;
                if (this.clickListenerA == null) {
                    clickListenerA = new ClickListenerA();
                    this.clickListenerA = clickListenerA;
                } else {
                    clickListenerA = this.clickListenerA;
                }
                clickA = clickListenerA.setViewModel(viewModel);
                ClickListenerB clickListenerB;
                if (this.clickListenerB == null) {
                    clickListenerB = new ClickListenerB();
                    this.clickListenerB = clickListenerB;
                } else {
                    clickListenerB = this.clickListenerB;
                }
                clickB = clickListenerB.setViewModel(viewModel);
                ClickListenerC clickListenerC;
                if (this.clickListenerC == null) {
                    clickListenerC = new ClickListenerC();
                    this.clickListenerC = clickListenerC;
                } else {
                    clickListenerC = this.clickListenerC;
                }
                clickC = clickListenerC.setViewModel(viewModel);
                ClickListenerD clickListenerD;
                if (this.clickListenerD == null) {
                    clickListenerD = new ClickListenerD();
                    this.clickListenerD = clickListenerD;
                } else {
                    clickListenerD = this.clickListenerD;
                }
                clickD = clickListenerD.setViewModel(viewModel);
                ClickListenerE clickListenerE;
                if (this.clickListenerE == null) {
                    clickListenerE = new ClickListenerE();
                    this.clickListenerE = clickListenerE;
                } else {
                    clickListenerE = this.clickListenerE;
                }
                clickE = clickListenerE.setViewModel(viewModel);
            } else {
                clickB = null;
                clickD = null;
                clickE = null;
                clickA = null;
                clickC = null;
            }
            // 50 is 32|16|2: the tab index is reread on a full rebind, a new fragment, or its own
            // change.
            long tabIndexDirty = dirtyFlags & 50;
            if (tabIndexDirty != 0) {
                ObservableInt tabIndex;
                if (viewModel != null) {
                    tabIndex = viewModel.tabIndex;
                } else {
                    tabIndex = null;
                }
                // Moves slot 1's observer to the current observable so a swapped fragment's tab
                // index is watched instead of the old one; with null nothing stays watched.
                updateRegistration(1, tabIndex);
                // A missing observable counts as tab 0, highlighting the daily label. Example:
                // value 1 gives daily normal, weekly highlighted, monthly normal; a value outside
                // 0 to 2 leaves all three normal.
                int tabIndexValue = tabIndex != null ? tabIndex.get() : 0;
                boolean tabIndexB0 = tabIndexValue == 0;
                boolean tabIndexB1 = tabIndexValue == 1;
                boolean tabIndexB2 = tabIndexValue == 2;
                if (tabIndexDirty != 0) dirtyFlags |= tabIndexB0 ? 2048 : 1024;
                if ((dirtyFlags & 50) != 0) dirtyFlags |= tabIndexB1 ? 8192 : 4096;
                if ((dirtyFlags & 50) != 0) dirtyFlags |= tabIndexB2 ? 128 : 64;
                // Colours are resolved from resources through each label's own view on every pass
                // that reaches here.
                dailyColor = tabIndexB0
                        ? getColorFromResource(this.tabDailyText, R.color.textColor_highlight)
                        : getColorFromResource(this.tabDailyText, R.color.textColor_normal);
                weekColor = tabIndexB1
                        ? getColorFromResource(this.tabWeeklyText, R.color.textColor_highlight)
                        : getColorFromResource(this.tabWeeklyText, R.color.textColor_normal);
                monthColor = tabIndexB2
                        ? getColorFromResource(this.tabMonthlyText, R.color.textColor_highlight)
                        : getColorFromResource(this.tabMonthlyText, R.color.textColor_normal);
            } else {
                // Placeholders only; tab colours are written under mask 50, which this branch did
                // not match.
                monthColor = 0;
                dailyColor = 0;
                weekColor = 0;
            }
            // 52 is 32|16|4: the running flag is reread on a full rebind, a new fragment, or its
            // own change.
            long runningEnabledDirty = dirtyFlags & 52;
            if (runningEnabledDirty != 0) {
                ObservableBoolean runningEnabled;
                if (viewModel != null) {
                    runningEnabled = viewModel.runningEnabled;
                } else {
                    runningEnabled = null;
                }
                updateRegistration(2, runningEnabled);
                // A missing observable reads as false and hides the running legend.
                boolean runningEnabledValue = runningEnabled != null ? runningEnabled.get() : false;
                if (runningEnabledDirty != 0) dirtyFlags |= runningEnabledValue ? 512 : 256;
                // GONE rather than INVISIBLE, so the hidden icon and text take no layout space.
                runningVisibility = runningEnabledValue ? View.VISIBLE : View.GONE;
            } else {
                runningVisibility = 0;
            }
        } else {
            runningVisibility = 0;
            monthColor = 0;
            clickB = null;
            dailyColor = 0;
            clickD = null;
            clickE = null;
            weekColor = 0;
            clickA = null;
            clickC = null;
        }
        // Visibility is written only under mask 52, so the zero placeholder, which equals
        // View.VISIBLE, never reaches the views on other passes.
        if ((dirtyFlags & 52) != 0) {
            this.legendRunningIcon.setVisibility(runningVisibility);
            this.legendRunningText.setVisibility(runningVisibility);
        }
        // On a full rebind or new fragment every listener is replaced, all cleared when the
        // fragment is null, and both sheets receive the same fragment.
        if ((dirtyFlags & 48) != 0) {
            this.profileButton.setOnClickListener(clickA);
            this.goalButton.setOnClickListener(clickE);
            this.goalsSheet.setDashboard(viewModel);
            this.tabDailyText.setOnClickListener(clickD);
            this.tabWeeklyText.setOnClickListener(clickB);
            this.tabMonthlyText.setOnClickListener(clickC);
            this.profileSheet.setDashboard(viewModel);
        }
        if ((dirtyFlags & 50) != 0) {
            this.tabDailyText.setTextColor(dailyColor);
            this.tabWeeklyText.setTextColor(weekColor);
            this.tabMonthlyText.setTextColor(monthColor);
        }
        // Flushes each sheet's own pending work on every pass, whatever this binding's bits were.
        executeBindingsOn(this.goalsSheet);
        executeBindingsOn(this.profileSheet);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in either nested sheet also counts; these checks run outside this binding's
        // lock.
        if (this.goalsSheet.hasPendingBindings()) {
            return true;
        }
        if (this.profileSheet.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 32 alone satisfies every mask in executeBindings; the sheets are invalidated too
            // so their views refresh on the same pass.
            this.dirtyFlags = 32;
        }
        this.goalsSheet.invalidateAll();
        this.profileSheet.invalidateAll();
        requestRebind();
    }

    /**
     * Set on goalButton and forwards its clicks to onShowGoalsSheet.
     */
    public static class ClickListenerE implements View.OnClickListener {
        private WatchHealthFragment viewModel;

        /**
         * Returning null for a null fragment is what lets executeBindings clear goalButton's
         * listener.
         */
        public ClickListenerE setViewModel(WatchHealthFragment viewModel) {
            this.viewModel = viewModel;
            if (viewModel == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View arg0) {
            this.viewModel.onShowGoalsSheet(arg0);
        }
    }

    /**
     * Installed on the daily tab label; each click calls onDailyClick on whichever fragment it
     * holds at that moment.
     */
    public static class ClickListenerD implements View.OnClickListener {
        private WatchHealthFragment viewModel;

        public ClickListenerD setViewModel(WatchHealthFragment viewModel) {
            this.viewModel = viewModel;
            if (viewModel == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View arg0) {
            this.viewModel.onDailyClick(arg0);
        }
    }

    /**
     * Installed on the monthly tab label; clicks go to onMonthlyClick.
     */
    public static class ClickListenerC implements View.OnClickListener {
        private WatchHealthFragment viewModel;

        public ClickListenerC setViewModel(WatchHealthFragment viewModel) {
            this.viewModel = viewModel;
            if (viewModel == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View arg0) {
            this.viewModel.onMonthlyClick(arg0);
        }
    }

    /**
     * Installed on the weekly tab label; clicks go to onWeeklyClick.
     */
    public static class ClickListenerB implements View.OnClickListener {
        private WatchHealthFragment viewModel;

        public ClickListenerB setViewModel(WatchHealthFragment viewModel) {
            this.viewModel = viewModel;
            if (viewModel == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View arg0) {
            this.viewModel.onWeeklyClick(arg0);
        }
    }

    /**
     * Set on profileButton and forwards its clicks to onShowProfileSheet.
     */
    public static class ClickListenerA implements View.OnClickListener {
        private WatchHealthFragment viewModel;

        /**
         * Same null rule as the other listeners, here deciding whether profileButton keeps a
         * listener.
         */
        public ClickListenerA setViewModel(WatchHealthFragment viewModel) {
            this.viewModel = viewModel;
            if (viewModel == null) {
                return null;
            }
            return this;
        }

        @Override
        public void onClick(View arg0) {
            this.viewModel.onShowProfileSheet(arg0);
        }
    }
}
