/*
 * Builds permission prompts and checks granted state. The dialog builders all end in
 * buildPermissionDialog, whose positive button runs a supplied click action. The overload that
 * takes a dismiss listener supplies an action that opens this app's settings page. The remaining
 * methods check whether this package may listen to notifications and whether runtime permissions
 * are held or were granted.
 */
package tw.com.telnotor.smartwatch.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

import java.util.Set;

import tw.com.telnotor.smartwatch.foxter.R;

public final class PermissionUtils {
    public static android.support.v7.app.AlertDialog showPermissionDialog(final Context context,
                                               final int title,
                                               final int message) {
        // The cast picks the dismiss-listener overload, so the positive button opens app settings
        // and nothing runs on dismiss.
        return showPermissionDialog(context, title, message, (android.content.DialogInterface.OnDismissListener) null);
    }

    public static android.support.v7.app.AlertDialog showPermissionDialog(final Context context,
                                               final int title,
                                               final int message,
                                               final android.content.DialogInterface.OnClickListener callback) {
        // The caller's click listener takes the place of the settings action, and no dismiss
        // listener is set.
        return buildPermissionDialog(context, title, message, callback, null);
    }

    public static android.support.v7.app.AlertDialog buildPermissionDialog(final Context context,
                                            final int title,
                                            final int message,
                                            final android.content.DialogInterface.OnClickListener callback,
                                            final android.content.DialogInterface.OnDismissListener dismissListener) {
        // create() only builds the dialog, and the caller shows it. Cancel just closes it.
        return new android.support.v7.app.AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.request_permission_to_system_settings, callback)
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener(dismissListener)
            .create();
    }

    public static android.support.v7.app.AlertDialog showPermissionDialog(final Context context,
                                               final int title,
                                               final int message,
                                               final android.content.DialogInterface.OnDismissListener callback) {
        // The positive button opens the system details page for this package through a "package:"
        // URI. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it, and the other two
        // flags keep the page out of history and recents.
        return buildPermissionDialog(context, title, message, (d, w) -> {
            final Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            context.startActivity(intent);
        }, callback);
    }

    public static boolean isNotificationListenerEnabled(Context context) {
        String packageName = context.getPackageName();
        // Looks for this package name among the packages with notification-listener access; the
        // result is false when it is absent or the set is empty.
        Set<String> flat = NotificationManagerCompat.getEnabledListenerPackages(context);
        boolean enabled = false;
        for (String name : flat) {
            if (name.equals(packageName)) {
                enabled = true;
                break;
            }
        }

        return enabled;
    }

    public static boolean hasAllPermissions(Context context, String[] permissions) {
        // Stops at the first permission that is not granted; an empty array yields true.
        for (String permission : permissions)
            if (android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;

        return true;
    }

    public static boolean allGranted(int[] grantResults) {
        // Applies the same rule to permission-request results: true only if no entry differs from
        // PERMISSION_GRANTED, so an empty array also yields true.
        for (int result : grantResults)
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;

        return true;
    }
}
