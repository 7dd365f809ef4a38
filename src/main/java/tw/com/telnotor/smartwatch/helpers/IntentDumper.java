package tw.com.telnotor.smartwatch.helpers;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class IntentDumper {
    public static void dumpIntent2(int level, String tag, Intent i) {
        Log.println(level, tag, "dumpIntent(): intent = " + i);
        if (i != null && i.getExtras() != null) {
            dumpBundle(level, tag, i.getExtras());
        }
    }

    private static void dumpBundle(int level, String tag, Bundle b) {
        for (String k : b.keySet()) {
            Log.println(level, tag, "    [ " + k + " = " + b.get(k) + " ]");
        }
    }
}
