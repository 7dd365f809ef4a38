/*
 * Keeps a static list of watch appearances, each made of drawable resource ids for the dial, hands
 * and logo plus the pivot points of the hands, together with keys that pick a model for a
 * connected watch. Models are added with addModel and setDefaultModel, ordered by sortModels, and
 * looked up by findModelFor, which returns the first list entry whose keys fit the watch. The list
 * order therefore decides which model wins when several match, and the default is returned only
 * when none do. The list and the default are plain static fields with no synchronization.
 */
package tw.com.telnotor.smartwatch.devices;

import android.util.Log;

import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

public final class WatchModel {
    private static ArrayList<WatchModel> models = new ArrayList<>();
    /**
     * Stays null until setDefaultModel is called, and until then findModelFor returns null
     * whenever no listed model matches.
     */
    private static WatchModel defaultModel;

    public final UUID uuid;
    public final String name;
    public final String model;

    public final int dialRes;
    public final int hourHandRes;
    public final float hourPivotX;
    public final float hourPivotY;
    public final int minuteHandRes;
    public final float minutePivotX;
    public final float minutePivotY;

    public final int logoRes;
    public final int logoHourHandRes;
    public final float logoHourPivotX;
    public final float logoHourPivotY;
    public final int logoMinuteHandRes;
    public final float logoMinutePivotX;
    public final float logoMinutePivotY;

    WatchModel(UUID uuid, String name, String model, int dialRes,
               int hourHandRes, float hourPivotX, float hourPivotY,
               int minuteHandRes, float minutePivotX, float minutePivotY,
               int logoRes, int logoHourHandRes, float logoHourPivotX, float logoHourPivotY,
               int logoMinuteHandRes, float logoMinutePivotX, float logoMinutePivotY) {
        this.uuid = uuid;
        this.name = name;
        this.model = model;
        this.dialRes = dialRes;
        this.hourHandRes = hourHandRes;
        this.hourPivotX = hourPivotX;
        this.hourPivotY = hourPivotY;
        this.minuteHandRes = minuteHandRes;
        this.minutePivotX = minutePivotX;
        this.minutePivotY = minutePivotY;
        this.logoRes = logoRes;
        this.logoHourHandRes = logoHourHandRes;
        this.logoHourPivotX = logoHourPivotX;
        this.logoHourPivotY = logoHourPivotY;
        this.logoMinuteHandRes = logoMinuteHandRes;
        this.logoMinutePivotX = logoMinutePivotX;
        this.logoMinutePivotY = logoMinutePivotY;
    }

    /**
     * Sets every pivot, for both the dial hands and the logo hands, to 0.5f.
     */
    WatchModel(UUID uuid, String name, String model, int dialRes, int hourHandRes, int minuteHandRes,
               int logoRes, int logoHourHandRes, int logoMinuteHandRes) {
        this(uuid, name, model, dialRes,
                hourHandRes, 0.5f, 0.5f,
                minuteHandRes, 0.5f, 0.5f,
                logoRes, logoHourHandRes, 0.5f, 0.5f,
                logoMinuteHandRes, 0.5f, 0.5f);
    }

    public static int getModelCount() {
        return models.size();
    }

    /**
     * Valid indexes run from 0 to getModelCount() - 1; any other index throws
     * IndexOutOfBoundsException.
     */
    public static WatchModel getModel(int index) {
        return models.get(index);
    }

    // A null value on either side matches anything; name and model are matched by prefix.
    public static WatchModel findModelFor(SmartWatchDevice watch) {
        if (watch != null) {
            for (WatchModel model : models) {
                // A key rejects the model only when both sides are non-null and differ, so a model
                // named "FOXTER" matches a watch named "FOXTER FT601" by prefix, and also matches
                // a watch that reports no name.
                if (model.uuid != null && watch.getServiceUuid() != null && !model.uuid.equals(watch.getServiceUuid())) continue;
                if (model.name != null && watch.getName() != null && !watch.getName().startsWith(model.name)) continue;
                if (model.model != null && watch.getFirmwareVersion() != null && !watch.getFirmwareVersion().startsWith(model.model)) continue;
                Log.d("WatchModel", "getWatchModelFor(): watch { uuid = "+watch.getServiceUuid()+", name = "+watch.getName()+", model = "+watch.getFirmwareVersion()+" }");
                Log.d("WatchModel", "getWatchModelFor(): model { uuid = "+model.uuid+", name = "+model.name+", model = "+model.model+" }");
                return model;
            }
            // Reached only when no listed model matched; the watch's keys are logged before the
            // default is returned.
            Log.d("WatchModel", "getWatchModelFor(): watch { uuid = "+watch.getServiceUuid()+", name = "+watch.getName()+", model = "+watch.getFirmwareVersion()+" }");
        } else {
            Log.d("WatchModel", "getWatchModelFor(): watch == null");
        }
        Log.d("WatchModel", "getWatchModelFor(): returning default");
        return defaultModel;
    }

    public static void setDefaultModel(int dialRes, int hourHandRes, int minuteHandRes,
                                       int logoRes, int logoHourHandRes, int logoMinuteHandRes) {
        // The default has null keys but is never added to the list, so it is used only as the
        // fallback in findModelFor.
        defaultModel = new WatchModel(null, null, null,
                dialRes, hourHandRes, minuteHandRes,
                logoRes, logoHourHandRes, logoMinuteHandRes);
    }

    public static void addModel(UUID uuid, String name, String model, int dialRes, int hourHandRes, int minuteHandRes,
                                int logoRes, int logoHourHandRes, int logoMinuteHandRes) {
        // New models are appended without sorting, so sortModels must run afterwards for the
        // ordering by priority to apply.
        models.add(new WatchModel(uuid, name, model, dialRes, hourHandRes, minuteHandRes,
                logoRes, logoHourHandRes, logoMinuteHandRes));
    }

    public static void sortModels() {
        // The raw Comparator receives Objects, so compare has to cast each argument to WatchModel
        // before comparing.
        Collections.sort(models, new Comparator() {
            // Nulls (wildcards) last, and longer strings before shorter ones.
            private int compareNames(String a, String b) {
                if (a == null && b == null) return 0;
                else if (a == null) return 1;
                else if (b == null) return -1;
                else {
                    // Longer strings sort first, so for the same UUID "FOXTER FT601" (12
                    // characters) comes before "FOXTER" (6 characters) and the more specific
                    // prefix is tested first; strings of equal length fall back to lexical order
                    // so the ordering stays total.
                    if (a.length() > b.length()) return -1;
                    else if (a.length() < b.length()) return 1;
                    else return a.compareTo(b);
                }
            }

            private int compareUuids(UUID a, UUID b) {
                if (a == null && b == null) return 0;
                else if (a == null) return 1;
                else if (b == null) return -1;
                else return a.compareTo(b);
            }

            public int compareModels(WatchModel a, WatchModel b) {
                int cmp;
                // The UUID decides first, the name only breaks ties between equal UUIDs, and the
                // firmware key only breaks ties between equal names.
                if ((cmp = compareUuids(a.uuid, b.uuid)) != 0) return cmp;
                if ((cmp = compareNames(a.name, b.name)) != 0) return cmp;
                if ((cmp = compareNames(a.model, b.model)) != 0) return cmp;
                return 0;
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareModels((WatchModel)lhs, (WatchModel)rhs);
            }
        });
    }
}
