/*
 * Logs an Intent and then each of its extras, one line per key, at the given log level and tag.
 */
package tw.com.telnotor.smartwatch.helpers;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class IntentDumper {
    public static void dumpIntent(int level, String tag, Intent intent) {
        Log.println(level, tag, "dumpIntent(): intent = " + intent);
        // A null intent, or one without extras, logs only the first line.
        if (intent != null && intent.getExtras() != null) {
            dumpBundle(level, tag, intent.getExtras());
        }
    }

    private static void dumpBundle(int level, String tag, Bundle bundle) {
        for (String key : bundle.keySet()) {
            Log.println(level, tag, "    [ " + key + " = " + bundle.get(key) + " ]");
        }
    }
}
