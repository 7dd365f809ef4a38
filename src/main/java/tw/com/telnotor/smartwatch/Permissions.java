/*
 * Groups Android permission names into fixed arrays, one per feature that requests them together;
 * the class holds only constants and cannot be instantiated.
 */
package tw.com.telnotor.smartwatch;

import android.Manifest;

/**
 * The permission sets the screens ask for together.
 */
public final class Permissions {
    public static final String[] BLUETOOTH = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
    };

    /**
     * Extends BLUETOOTH with coarse location, which newer Android releases require before
     * Bluetooth scans return any results.
     */
    public static final String[] BLUETOOTH_LOCATION = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    public static final String[] PHONE_STATE = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
    };

    public static final String[] SMS_READ = {
            Manifest.permission.READ_SMS,
    };

    public static final String[] NOTIFICATION_LISTENER = {
            Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE,
    };

    public static final String[] CONTACTS_SMS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.SEND_SMS,
    };

    private Permissions() {
    }
}
