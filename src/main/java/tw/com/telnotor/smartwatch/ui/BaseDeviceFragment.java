/*
 * Base dialog fragment for screens about one watch. On attach it resolves the SmartWatchDevice
 * whose address is in its arguments, or falls back to the first device the device manager knows.
 * When an address is given but not found, the content area is replaced with the splash screen.
 * Subclasses get that device plus shortcuts to the application, device manager, host activity and
 * a lazily built SmsTracker.
 */
package tw.com.telnotor.smartwatch.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;

import tw.com.telnotor.smartwatch.WusaApplication;
import tw.com.telnotor.smartwatch.devices.DeviceManager;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.helpers.SmsTracker;

public abstract class BaseDeviceFragment extends AppCompatDialogFragment {
  /**
   * Stays null when no address was given and no device is known, or when the given address did not
   * resolve.
   */
  private SmartWatchDevice device;
  private SmsTracker tracker;

  private void loadDevice(String address) {
    device = (SmartWatchDevice) getDeviceManager().getDeviceByAddress(address);
    if (device == null)
      getFragmentManager().beginTransaction()
          .replace(R.id.content, SplashFragment.newInstance())
          .commit();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The address is read as a string stored under the BluetoothDevice.EXTRA_DEVICE key.
    String address = getArguments().getString(BluetoothDevice.EXTRA_DEVICE);
    if (address != null)
      loadDevice(address);
    else if (getDeviceManager().getDeviceCount() != 0) {
      device = (SmartWatchDevice) getDeviceManager().getDeviceAt(0);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments are required, so creating the fragment without a Bundle fails here.
    if (getArguments() == null)
      throw new IllegalArgumentException("getArguments() returned null");
    setHasOptionsMenu(true);
  }

  protected SmartWatchDevice getDevice() {
    return device;
  }

  protected WusaApplication getApp() {
    return (WusaApplication) getContext().getApplicationContext();
  }

  protected DeviceManager getDeviceManager() {
    return getApp().getDeviceManager();
  }

  protected BaseActivity getHostActivity() {
    return (BaseActivity) getActivity();
  }

  protected SmsTracker getTracker() {
    // Built on first use and then reused for the fragment's lifetime.
    if (tracker == null)
      tracker = new SmsTracker(getContext());
    return tracker;
  }
}
