/*
 * Base class for the app's activities. It exposes the WusaApplication's device manager, connection
 * manager and device preferences, and makes getApplicationContext return that same application
 * object. Its permission helper either asks the system or, when everything is already granted,
 * calls onRequestPermissionsResult directly, so subclasses handle both cases in one callback. Each
 * activity instance also carries one LiveData object of its own.
 */
package tw.com.telnotor.smartwatch.ui;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;

import tw.com.telnotor.smartwatch.DeviceConnectionManager;
import tw.com.telnotor.smartwatch.WusaApplication;
import tw.com.telnotor.smartwatch.device.DevicePreferences;
import tw.com.telnotor.smartwatch.devices.DeviceManager;

public abstract class BaseActivity extends AppCompatActivity {

  // Requests only when a permission is missing, otherwise reports the result right away.
  protected void checkAndRequestPermissions(String[] permissions, int requestCode) {
    // Holds the real check results, so the direct callback receives arrays of the same shape the
    // system would deliver.
    int[] results = new int[permissions.length];
    boolean allPermissionAcquired = true;
    for (int i = 0; i < permissions.length; ++i) {
      results[i] = android.support.v4.content.ContextCompat.checkSelfPermission(this, permissions[i]);
      if (results[i] != PackageManager.PERMISSION_GRANTED)
        allPermissionAcquired = false;
    }
    // A single missing permission sends the whole array to the system request. An empty array
    // leaves the flag true and calls back at once with empty arrays.
    if (allPermissionAcquired)
      onRequestPermissionsResult(requestCode, permissions, results);
    else
      android.support.v4.app.ActivityCompat.requestPermissions(this, permissions, requestCode);
  }

  @Override
  public Context getApplicationContext() {
    return getWusaApplication();
  }

  public WusaApplication getWusaApplication() {
    // Goes through super so that it does not recurse into the getApplicationContext override
    // above.
    return (WusaApplication) super.getApplicationContext();
  }

  /**
   * One instance per activity, created with no value and handed out to anyone through getLiveData.
   */
  private final MutableLiveData<Object> liveData = new MutableLiveData<>();

  public MutableLiveData<Object> getLiveData() {
    return liveData;
  }

  protected DeviceManager getDeviceManager() {
    return getWusaApplication().getDeviceManager();
  }

  protected DeviceConnectionManager getConnectionManager() {
    return getWusaApplication().getConnectionManager();
  }

  protected DevicePreferences getDevicePreferences() {
    return getWusaApplication().getDevicePreferences();
  }
}
