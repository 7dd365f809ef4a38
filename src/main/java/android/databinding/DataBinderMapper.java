/*
 * Maps layout resource ids to binding constructors and checks that an inflated root's tag matches
 * its layout before building the binding. The constructor fills two SparseArrays keyed by the same
 * layout id: one holds the layout's name and the other its factory. getDataBinder looks up the
 * factory, then compares the view's tag with "layout/" + name + "_0". getLayoutId does the reverse
 * lookup from tag to id, and convertBrIdToString turns a variable id into its name by indexing a
 * fixed array.
 */
package android.databinding;

import android.util.SparseArray;
import android.view.View;

import tw.com.telnotor.smartwatch.foxter.R;

/**
 * Maps each data-bound layout to its binding class, for DataBindingUtil. A bound layout's root carries the tag
 * "layout/&lt;name&gt;_0". One line per layout in the constructor: add(R.layout.name, "name", NameBinding::new).
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 21;

    // BR ids, as the bindings' setVariable use them: 0 _all, 1 activity, 2 dashboard, 3 item, 4 viewModel
    private static final String[] BR_NAMES = {"_all", "activity", "dashboard", "item", "viewModel"};

    /**
     * Builds a binding for a root view; each registered entry is a binding class constructor
     * reference taking the component and the root.
     */
    interface Factory {
        ViewDataBinding create(DataBindingComponent bindingComponent, View root);
    }

    /**
     * Layout id to layout name; the name rebuilds the expected root tag in both lookups, and add
     * keeps it in step with factories so an id present in one array is present in the other.
     */
    private final SparseArray<String> names = new SparseArray<>();
    private final SparseArray<Factory> factories = new SparseArray<>();

    /**
     * Registers every bound layout; a new layout needs both its resource id and the exact name its
     * root tag carries, or getDataBinder will reject the view.
     */
    public DataBinderMapper() {
        add(R.layout.fragment_splash, "fragment_splash", tw.com.telnotor.smartwatch.binding.FragmentSplashBinding::new);
        add(R.layout.activity_devices, "activity_devices", tw.com.telnotor.smartwatch.binding.ActivityDevicesBinding::new);
        add(R.layout.item_devices_entry, "item_devices_entry", tw.com.telnotor.smartwatch.binding.ItemDevicesEntryBinding::new);
        add(R.layout.item_find_my_watch, "item_find_my_watch", tw.com.telnotor.smartwatch.binding.ItemFindMyWatchBinding::new);
        add(R.layout.activity_find_my_watch, "activity_find_my_watch", tw.com.telnotor.smartwatch.binding.ActivityFindMyWatchBinding::new);
        add(R.layout.activity_emergency_contact, "activity_emergency_contact", tw.com.telnotor.smartwatch.binding.ActivityEmergencyContactBinding::new);
        add(R.layout.dialog_sms_test, "dialog_sms_test", tw.com.telnotor.smartwatch.binding.DialogSmsTestBinding::new);
        add(R.layout.fragment_watch_settings, "fragment_watch_settings", tw.com.telnotor.smartwatch.binding.FragmentWatchSettingsBinding::new);
        add(R.layout.fragment_watch_info, "fragment_watch_info", tw.com.telnotor.smartwatch.binding.FragmentWatchInfoBinding::new);
        add(R.layout.item_contact, "item_contact", tw.com.telnotor.smartwatch.binding.ItemContactBinding::new);
        add(R.layout.item_settings_image, "item_settings_image", tw.com.telnotor.smartwatch.binding.ItemSettingsImageBinding::new);
        add(R.layout.item_settings_text, "item_settings_text", tw.com.telnotor.smartwatch.binding.ItemSettingsTextBinding::new);
        add(R.layout.fragment_watch, "fragment_watch", tw.com.telnotor.smartwatch.binding.FragmentWatchBinding::new);
        add(R.layout.item_watch_tab, "item_watch_tab", tw.com.telnotor.smartwatch.binding.ItemWatchTabBinding::new);
        add(R.layout.activity_timezone, "activity_timezone", tw.com.telnotor.smartwatch.binding.ActivityTimezoneBinding::new);
        add(R.layout.fragment_watch_home, "fragment_watch_home", tw.com.telnotor.smartwatch.binding.FragmentWatchHomeBinding::new);
        add(R.layout.fragment_watch_health, "fragment_watch_health", tw.com.telnotor.smartwatch.binding.FragmentWatchHealthBinding::new);
        add(R.layout.sheet_watch_health_goals, "sheet_watch_health_goals", tw.com.telnotor.smartwatch.binding.HealthGoalsSheetBinding::new);
        add(R.layout.sheet_watch_health_profile, "sheet_watch_health_profile", tw.com.telnotor.smartwatch.binding.HealthProfileSheetBinding::new);
        add(R.layout.fragment_watch_time, "fragment_watch_time", tw.com.telnotor.smartwatch.binding.WatchTimeFragmentBinding::new);
        add(R.layout.dialog_login, "dialog_login", tw.com.telnotor.smartwatch.binding.DialogLoginBinding::new);
        add(R.layout.dialog_privacy, "dialog_privacy", tw.com.telnotor.smartwatch.binding.DialogPrivacyBinding::new);
        add(R.layout.dialog_watch_first_time_setup, "dialog_watch_first_time_setup", tw.com.telnotor.smartwatch.binding.DialogWatchFirstTimeSetupBinding::new);
    }

    /**
     * Puts the same key in both arrays; registering an id twice replaces the earlier name and
     * factory.
     */
    private void add(int layoutId, String name, Factory factory) {
        names.put(layoutId, name);
        factories.put(layoutId, factory);
    }

    /**
     * Returns null for an unregistered layout id. For a registered one, a missing tag or a tag
     * other than, say, "layout/dialog_login_0" for dialog_login throws rather than building a
     * binding on the wrong view.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        Factory factory = factories.get(layoutId);
        if (factory == null) {
            return null;
        }
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        if (!("layout/" + names.get(layoutId) + "_0").equals(tag)) {
            throw new IllegalArgumentException("The tag for " + names.get(layoutId) + " is invalid. Received: " + tag);
        }
        return factory.create(bindingComponent, view);
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /**
     * Linear scan that rebuilds each registered tag, so "layout/item_contact_0" gives
     * R.layout.item_contact; an unknown or null tag matches nothing and returns 0.
     */
    public int getLayoutId(String tag) {
        for (int i = 0; i < names.size(); i++) {
            if (("layout/" + names.valueAt(i) + "_0").equals(tag)) {
                return names.keyAt(i);
            }
        }
        return 0;
    }

    /**
     * Ids outside 0 to 4 give null instead of throwing; id 4 gives "viewModel" and id 0 gives
     * "_all".
     */
    public String convertBrIdToString(int id) {
        return id >= 0 && id < BR_NAMES.length ? BR_NAMES[id] : null;
    }
}
