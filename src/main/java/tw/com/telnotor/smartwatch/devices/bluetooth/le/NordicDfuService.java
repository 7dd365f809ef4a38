/*
 * Adapts the DFU library's DfuBaseService to this app. It upper-cases the target address before
 * connecting, turns debug output off, gives no notification target and returns the app's
 * WusaApplication as its application context.
 */
package tw.com.telnotor.smartwatch.devices.bluetooth.le;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import no.nordicsemi.android.dfu.DfuBaseService;

import tw.com.telnotor.smartwatch.WusaApplication;

public class NordicDfuService extends DfuBaseService {
    /**
     * Calls super so that the getApplicationContext override below does not call back into itself.
     */
    public WusaApplication getWusaApplication() {
        return (WusaApplication) super.getApplicationContext();
    }

    @Override
    protected BluetoothGatt connect(final String address) {
        return super.connect(address.toUpperCase());
    }

    @Override
    protected boolean isDebug() {
        return false;
    }

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return null;
    }

    @Override
    public Context getApplicationContext() {
        return getWusaApplication();
    }
}
