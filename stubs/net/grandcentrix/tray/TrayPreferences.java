// Stand-in for the grandcentrix Tray library (not served), over SharedPreferences; see the class comment.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import net.grandcentrix.tray.core.TrayItem;

/**
 * Stand-in for grandcentrix Tray's TrayPreferences (the library is not served): a module of
 * key/value preferences kept in the SharedPreferences file named after the module. Only the
 * members the app calls.
 */
public class TrayPreferences {
    private final SharedPreferences preferences;

    public TrayPreferences(Context context, String module, int version) {
        preferences = context.getSharedPreferences(module, Context.MODE_PRIVATE);
    }

    public boolean put(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    public boolean put(String key, boolean value) {
        return put(key, String.valueOf(value));
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        final String value = preferences.getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public boolean remove(String key) {
        return preferences.edit().remove(key).commit();
    }

    public Collection<TrayItem> getAll() {
        final ArrayList<TrayItem> items = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet())
            items.add(new TrayItem(entry.getKey(), String.valueOf(entry.getValue())));
        return items;
    }
}
