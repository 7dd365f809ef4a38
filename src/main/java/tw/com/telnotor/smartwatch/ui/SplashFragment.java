/*
 * Shows the launch screen: a one-second intro sweeps the logo watch's hands. Once the permissions
 * are granted and no device is connected, the intro ends by opening FindMyWatchActivity; otherwise
 * it ends in a connecting view whose hands drift randomly until pause. It also drives Bluetooth
 * setup. Each start checks the Bluetooth and location permissions and begins a scan once they are
 * granted, and the Bluetooth button requests what is needed to switch the adapter on. While
 * resumed it observes the scan state and cross-fades between the splash layout and a no-Bluetooth
 * layout. The binding uses this fragment as its view model.
 */
package tw.com.telnotor.smartwatch.ui;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import tw.com.telnotor.smartwatch.Permissions;
import tw.com.telnotor.smartwatch.WusaApplication;
import tw.com.telnotor.smartwatch.binding.FragmentSplashBinding;
import tw.com.telnotor.smartwatch.devices.DeviceManager;
import tw.com.telnotor.smartwatch.devices.WatchModel;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.helpers.PermissionUtils;
import tw.com.telnotor.smartwatch.ui.dashboard.DevicesActivity;

public class SplashFragment extends android.support.v4.app.Fragment {

  /**
   * The codes only need to differ from each other. The first two separate the permission flows in
   * onRequestPermissionsResult, and the third tags the Bluetooth settings screen opened from the
   * denial dialog.
   */
  private static final int BLUETOOTH_LOCATION_REQUEST_CODE = 512;
  private static final int BLUETOOTH_REQUEST_CODE = 513;
  private static final int PICK_BLUETOOTH_RESOLVE_REQUEST_CODE = 592;

  public static SplashFragment newInstance() {
    return new SplashFragment();
  }

  private Handler handler = new Handler(
      Looper.getMainLooper()
  );

  private FragmentSplashBinding binding;
  private ValueAnimator handAnimator;
  private ValueAnimator hourAnimator;
  private ValueAnimator minuteAnimator;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Looks up the connection manager's preferred device. A null result makes the connecting view
    // use the default model's logo.
    SmartWatchDevice device = (SmartWatchDevice) getDeviceManager().getDeviceByAddress(
        getWusaApplication().getConnectionManager().getPreferredAddress()
    );
    // The intro always shows the model found for null. The connecting view shows the preferred
    // device's model, or that same default when no device was found.
    WatchModel atom = WatchModel.findModelFor(null);
    WatchModel model = device != null ? WatchModel.findModelFor(device) : atom;
    binding = FragmentSplashBinding.inflate(inflater, container, false);
    binding.setViewModel(this);
    binding.logoWatch.setDialDrawable(atom.logoRes);
    binding.logoWatch.setHandDrawable(0, atom.logoHourHandRes);
    binding.logoWatch.setHandDrawable(1, atom.logoMinuteHandRes);
    // Over 1000 ms the hour hand moves from 8 to 12 and the minute hand from 20 to 0, easing in
    // and out.
    handAnimator = ValueAnimator.ofPropertyValuesHolder(
        PropertyValuesHolder.ofFloat("HAND_HOUR", 8, 12),
        PropertyValuesHolder.ofFloat("HAND_MINUTE", 20, 0)
    );
    handAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    handAnimator.setDuration(1000);
    handAnimator.addUpdateListener(animation -> {
      binding.logoWatch.setHandValue(0, (float) animation.getAnimatedValue("HAND_HOUR"), false);
      binding.logoWatch.setHandValue(1, (float) animation.getAnimatedValue("HAND_MINUTE"), false);
    });
    // hourAnimator and minuteAnimator are assigned further down in this method. This listener only
    // runs once onResume starts handAnimator, after onCreateView has returned.
    handAnimator.addListener(new ValueAnimator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
        binding.versionText.setVisibility(View.VISIBLE);
        binding.logoBrand.setVisibility(View.VISIBLE);
        binding.connectingText.setVisibility(View.GONE);
        binding.cancelLayout.setVisibility(View.GONE);
        // Ending them stops any drift left from an earlier resume, so the intro's hand values are
        // not overwritten.
        hourAnimator.end();
        minuteAnimator.end();
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // A NullPointerException raised anywhere in this check is swallowed, and the code falls
        // through to the connecting view.
        try {
          // With permissions granted but nothing connected, it opens FindMyWatchActivity and
          // returns, leaving the intro layout as it is.
          if (PermissionUtils.hasAllPermissions(getContext(), Permissions.BLUETOOTH_LOCATION) && !getDeviceManager().hasConnectedDevice()) {
            Intent intent = new Intent(getActivity(), FindMyWatchActivity.class);
            startActivity(intent);
            return;
          }
        } catch (NullPointerException ignored) {
        }
        // Switches from the intro logo to the preferred device's model and shows the connecting
        // text, the cancel layout and the drifting hands.
        binding.logoWatch.setDialDrawable(model.logoRes);
        binding.logoWatch.setHandDrawable(0, model.logoHourHandRes);
        binding.logoWatch.setHandDrawable(1, model.logoMinuteHandRes);
        binding.versionText.setVisibility(View.GONE);
        binding.logoBrand.setVisibility(View.GONE);
        binding.connectingText.setVisibility(View.VISIBLE);
        binding.cancelLayout.setVisibility(View.VISIBLE);
        hourAnimator.start();
        minuteAnimator.start();
      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }
    });
    // Keyframes are 0 followed by 18 random values that alternate between ranges [0,12) and
    // [0,24), drawn once per view creation. 19 values over 30600 ms give 18 segments of 1700 ms
    // each. REVERSE with INFINITE runs the hand back along the same path and then forward again.
    hourAnimator = ValueAnimator.ofFloat(
        0,
        12f * (float) Math.random(), 24f * (float) Math.random(),
        12f * (float) Math.random(), 24f * (float) Math.random(),
        12f * (float) Math.random(), 24f * (float) Math.random(),
        12f * (float) Math.random(), 24f * (float) Math.random(),
        12f * (float) Math.random(), 24f * (float) Math.random(),
        12f * (float) Math.random(), 24f * (float) Math.random(),
        12f * (float) Math.random(), 24f * (float) Math.random(),
        12f * (float) Math.random(), 24f * (float) Math.random(),
        12f * (float) Math.random(), 24f * (float) Math.random()
    );
    hourAnimator.setRepeatCount(ValueAnimator.INFINITE);
    hourAnimator.setRepeatMode(ValueAnimator.REVERSE);
    hourAnimator.setDuration(30600);
    hourAnimator.addUpdateListener(animation -> binding.logoWatch.setHandValue(0, (float) animation.getAnimatedValue(), false));
    // Same pattern for the minute hand, using ranges [0,60) and [0,120) over 41400 ms, or 2300 ms
    // per segment. Because the durations differ, the two hands drift out of step.
    minuteAnimator = ValueAnimator.ofFloat(
        0,
        60f * (float) Math.random(), 120f * (float) Math.random(),
        60f * (float) Math.random(), 120f * (float) Math.random(),
        60f * (float) Math.random(), 120f * (float) Math.random(),
        60f * (float) Math.random(), 120f * (float) Math.random(),
        60f * (float) Math.random(), 120f * (float) Math.random(),
        60f * (float) Math.random(), 120f * (float) Math.random(),
        60f * (float) Math.random(), 120f * (float) Math.random(),
        60f * (float) Math.random(), 120f * (float) Math.random(),
        60f * (float) Math.random(), 120f * (float) Math.random()
    );
    minuteAnimator.setRepeatCount(ValueAnimator.INFINITE);
    minuteAnimator.setRepeatMode(ValueAnimator.REVERSE);
    minuteAnimator.setDuration(41400);
    minuteAnimator.addUpdateListener(animation -> binding.logoWatch.setHandValue(1, (float) animation.getAnimatedValue(), false));
    return binding.getRoot();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Receives both real system results and direct calls from checkAndRequestPermissions when
    // everything was already granted.
    switch (requestCode) {
      case BLUETOOTH_LOCATION_REQUEST_CODE: { // start scanning once granted.
        // A granted location request starts the device scan with this fragment. A denial only
        // shows an explanation dialog.
        if (PermissionUtils.allGranted(grantResults))
          getDeviceManager().startScan(this);
        else
          PermissionUtils.showPermissionDialog(getContext(), R.string.request_permission_title, R.string.request_permission_bluetooth).show();
        break;
      }
      case BLUETOOTH_REQUEST_CODE: { // enable the bluetooth adapter.
        // Once granted, the adapter is switched on directly, returning quietly if the Bluetooth
        // service or adapter is unavailable. On denial, the dialog's button opens the system
        // Bluetooth settings under PICK_BLUETOOTH_RESOLVE_REQUEST_CODE.
        if (PermissionUtils.allGranted(grantResults)) {
          BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
          if (bluetoothManager == null)
            return;
          BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
          if (bluetoothAdapter == null)
            return;
          //noinspection MissingPermission
          bluetoothAdapter.enable();
        } else
          PermissionUtils.showPermissionDialog(
              getContext(),
              R.string.request_permission_title, R.string.request_permission_bluetooth_admin,
              (dialog, which) -> startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), PICK_BLUETOOTH_RESOLVE_REQUEST_CODE)
          ).show();
        break;
      }
      default:
        // Codes this fragment did not issue go to the default handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }

  /* UI response */

  public DeviceManager getDeviceManager() {
    return getWusaApplication().getDeviceManager();
  }

  public String getVersionText() {
    // The version shown is the literal passed here, not a value read from the package.
    return getString(R.string.splash_version, "2.1.0");
  }

  public String getDeviceLabel() {
    // Formats the preferred address for display. For example "AA:BB:CC:DD:EE:FF" becomes
    // "aa.bb.cc.dd.ee.ff", and a null address shows the splash_device_unknown string.
    String address = getWusaApplication().getConnectionManager().getPreferredAddress();
    if (address == null)
      address = getString(R.string.splash_device_unknown);
    else
      address = address.toLowerCase().replace(':', '.');
    return address;
  }

  /* UI binding. */

  public void onDevicesClick(View view) {
    startActivity(new Intent(getActivity(), DevicesActivity.class));
  }

  /**
   * Same logic as BaseActivity's helper, except that the fragment's own requestPermissions is used
   * so the system result comes back to this fragment. An empty array calls back at once.
   */
  protected void checkAndRequestPermissions(String[] permissions, int requestCode) {
    int[] results = new int[permissions.length];
    boolean allPermissionAcquired = true;
    for (int i = 0; i < permissions.length; ++i) {
      results[i] = android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), permissions[i]);
      if (results[i] != PackageManager.PERMISSION_GRANTED)
        allPermissionAcquired = false;
    }
    if (allPermissionAcquired)
      onRequestPermissionsResult(requestCode, permissions, results);
    else
      requestPermissions(permissions, requestCode);
  }

  public WusaApplication getWusaApplication() {
    return (WusaApplication) super.getContext().getApplicationContext();
  }

  public void onBluetoothClick(View ignored) {
    // The result arrives under BLUETOOTH_REQUEST_CODE, which turns the adapter on when granted.
    checkAndRequestPermissions(Permissions.BLUETOOTH, BLUETOOTH_REQUEST_CODE);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Runs on every start. If the permissions are already held, the scan starts synchronously from
    // here.
    checkAndRequestPermissions(Permissions.BLUETOOTH_LOCATION, BLUETOOTH_LOCATION_REQUEST_CODE);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The intro replays on every resume. Its start listener ends any drift, and its end listener
    // picks the next view.
    handAnimator.start();
    getDeviceManager().addScanStateObserver(scanStateListener);
    // -1 is passed as the old state so that the handler's equal-state check does not skip the
    // current state, unless the scan state itself is -1.
    scanStateListener.onStateChanged(-1, getDeviceManager().getScanState());
  }

  @Override
  public void onPause() {
    // Cancelling a running intro still fires its onAnimationEnd, which can start the drift
    // animators. They are therefore cancelled after it.
    handAnimator.cancel();
    hourAnimator.cancel();
    minuteAnimator.cancel();
    getDeviceManager().removeScanStateObserver(scanStateListener);
    // Stopping the scan is deferred by 2000 rather than done at once.
    getDeviceManager().stopScanDelayed(this, 2000);
    super.onPause();
  }

  /**
   * Built around the main-looper handler declared above.
   */
  private final DeviceManager.ScanStateListener scanStateListener = new DeviceManager.ScanStateHandler(handler) {
    @Override
    protected void handleStateChanged(int oldState, int newState) {
      // Repeated reports of the same state change nothing.
      if (oldState == newState)
        return;
      switch (newState) {
        // New states are matched against BluetoothAdapter's on and off constants. Any other value
        // leaves both layouts as they are.
        case BluetoothAdapter.STATE_OFF: { // 藍芽尚未開啟
          if (binding.splashLayout.getAlpha() != 0) {
            binding.splashLayout.clearAnimation();
            // The fade time scales with the distance left to travel. From alpha 1 it takes 600 ms,
            // and from a half-finished 0.5 it takes 300 ms.
            binding.splashLayout.animate().alpha(0).setDuration((long) (600 * binding.splashLayout.getAlpha())).start();
          }
          if (binding.noBluetoothLayout.getAlpha() != 1) {
            binding.noBluetoothLayout.clearAnimation();
            // Same scaling toward full opacity: from alpha 0.25 it takes 450 ms.
            binding.noBluetoothLayout.animate().alpha(1).setDuration((long) (600 * (1 - binding.noBluetoothLayout.getAlpha()))).start();
          }
          break;
        }
        case BluetoothAdapter.STATE_ON: { // 藍芽已經開啟.
          // The reverse of the off case: the splash fades in and the no-Bluetooth layout fades
          // out, using the same proportional timing.
          if (binding.splashLayout.getAlpha() != 1) {
            binding.splashLayout.clearAnimation();
            binding.splashLayout.animate().alpha(1).setDuration((long) (600 * (1 - binding.splashLayout.getAlpha()))).start();
          }
          if (binding.noBluetoothLayout.getAlpha() != 0) {
            binding.noBluetoothLayout.clearAnimation();
            binding.noBluetoothLayout.animate().alpha(0).setDuration((long) (600 * (binding.noBluetoothLayout.getAlpha()))).start();
          }
          break;
        }
      }
    }
  };
}
