package tw.com.telnotor.smartwatch.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.l;

import tw.com.telnotor.smartwatch.WusaApplication;
import tw.com.telnotor.smartwatch.devices.DeviceManager;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.foxter.R;

public abstract class BaseDeviceFragment extends l {
  private SmartWatchDevice device;

  /**
   * An unknown address leaves device null and puts SplashFragment into R.id.content in place of
   * this fragment.
   */
  private void loadDevice(String address) {
    device = (SmartWatchDevice) getDeviceManager().getDeviceByAddress(address);
    if (device == null)
      o().a()
          .b(R.id.content, SplashFragment.newInstance())
          .d();
  }

  @Override
  public void a(Context context) {
    super.a(context);
    // An address under EXTRA_DEVICE wins. Without one, the first managed device is used, and with
    // no devices the device stays null.
    String address = i().getString(BluetoothDevice.EXTRA_DEVICE);
    if (address != null)
      loadDevice(address);
    else if (getDeviceManager().getDeviceCount() != 0) {
      device = (SmartWatchDevice) getDeviceManager().getDeviceAt(0);
    }
  }

  @Override
  public void a(Bundle savedInstanceState) {
    super.a(savedInstanceState);
    if (i() == null)
      throw new IllegalArgumentException("getArguments() returned null");
    e(true);
  }

  /**
   * May be null when no device could be resolved.
   */
  protected SmartWatchDevice getDevice() {
    return device;
  }

  protected WusaApplication getApp() {
    return (WusaApplication) k().getApplicationContext();
  }

  protected DeviceManager getDeviceManager() {
    return getApp().getDeviceManager();
  }
}
