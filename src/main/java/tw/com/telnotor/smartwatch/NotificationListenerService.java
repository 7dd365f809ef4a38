/*
 * Forwards notifications from a fixed set of apps to every watch as small per-app codes. Each post
 * or removal looks up the hash of the package name in appNotificationCodes. When it is found,
 * dispatchNotification is called with action 0 or 2 and walks all devices through DeviceManager.
 * On connecting, the listener replays all active notifications as posts, so that the watches also
 * show what was already there.
 */
package tw.com.telnotor.smartwatch;

import android.service.notification.StatusBarNotification;
import android.util.SparseIntArray;

import tw.com.telnotor.smartwatch.devices.DeviceManager;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;

public class NotificationListenerService extends android.service.notification.NotificationListenerService {
    /**
     * Keys are String.hashCode values of package names, and values are watch codes. Several
     * packages can share one code; for example, the first three entries all map to 3, so they look
     * the same on the watch.
     */
    private static final SparseIntArray appNotificationCodes = new SparseIntArray();
    static {
        appNotificationCodes.put("com.tencent.mobileqq".hashCode(), 3);
        appNotificationCodes.put("com.tencent.mobileqqi".hashCode(), 3);
        appNotificationCodes.put("com.tencent.qqlite".hashCode(), 3);
        appNotificationCodes.put("com.google.android.gm".hashCode(), 2);
        appNotificationCodes.put("com.google.android.apps.inbox".hashCode(), 2);
        appNotificationCodes.put("com.microsoft.office.outlook".hashCode(), 2);
        appNotificationCodes.put("com.netease.mobimail".hashCode(), 2);
        appNotificationCodes.put("com.netease.mail".hashCode(), 2);
        appNotificationCodes.put("com.tencent.mm".hashCode(), 4);
        appNotificationCodes.put("com.facebook.katana".hashCode(), 5);
        appNotificationCodes.put("com.facebook.lite".hashCode(), 5);
        appNotificationCodes.put("com.facebook.orca".hashCode(), 6);
        appNotificationCodes.put("com.facebook.mlite".hashCode(), 6);
        appNotificationCodes.put("jp.naver.line.android".hashCode(), 7);
        appNotificationCodes.put("com.skype.raider".hashCode(), 8);
        appNotificationCodes.put("com.twitter.android".hashCode(), 9);
        appNotificationCodes.put("com.whatsapp".hashCode(), 10);
        appNotificationCodes.put("com.linkedin.android".hashCode(), 12);
        appNotificationCodes.put("com.google.android.calendar".hashCode(), 11);
        appNotificationCodes.put("jp.co.johospace.jorte".hashCode(), 11);
    }

    private DeviceManager getDeviceManager() {
        return ((WusaApplication) getApplicationContext()).getDeviceManager();
    }

    /**
     * Action 0 calls postNotification on every device, and 2 calls dismissNotification. Any
     * other value does nothing. Every device must be a SmartWatchDevice, or the cast throws.
     */
    private void dispatchNotification(int code, int action) {
        switch(action) {
            case 0: // posted
                getDeviceManager().forEachDevice(device -> {
                    ((SmartWatchDevice)device).postNotification(code);
                    return null;
                });
                break;
            case 2: // removed
                getDeviceManager().forEachDevice(device -> {
                    ((SmartWatchDevice)device).dismissNotification(code);
                    return null;
                });
                break;
            // 1 is never used.
        }
    }


    @Override
    public void onListenerConnected() {
        // Each active notification goes through onNotificationPosted on its own. An app with three
        // active notifications therefore sends its code three times.
        StatusBarNotification[] notifications = getActiveNotifications();
        RankingMap rankingMap = getCurrentRanking();
        for(StatusBarNotification notification : notifications) {
            onNotificationPosted(notification, rankingMap);
        }
    }

    @Override
    public void onListenerDisconnected() {
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Unlisted packages return the default -1 and are skipped. A listed package mapped to 10
        // posts code 10 to every device.
        int code = appNotificationCodes.get(sbn.getPackageName().hashCode(), -1);
        if(code != -1)
            dispatchNotification(code, 0);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn, RankingMap rankingMap) {
        int code = appNotificationCodes.get(sbn.getPackageName().hashCode(), -1);
        if(code != -1)
            dispatchNotification(code, 0);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Removal sends action 2 for the app's code. If an app has several notifications, removing
        // just one of them still dismisses that code on the watch.
        int code = appNotificationCodes.get(sbn.getPackageName().hashCode(), -1);
        if(code != -1)
            dispatchNotification(code, 2);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap rankingMap) {
        int code = appNotificationCodes.get(sbn.getPackageName().hashCode(), -1);
        if(code != -1)
            dispatchNotification(code, 2);
    }

}
