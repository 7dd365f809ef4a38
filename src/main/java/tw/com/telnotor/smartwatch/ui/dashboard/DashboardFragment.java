package tw.com.telnotor.smartwatch.ui.dashboard;

import android.accounts.NetworkErrorException;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import okhttp3.Call;

import org.json.JSONObject;

import tw.com.telnotor.smartwatch.Permissions;
import tw.com.telnotor.smartwatch.binding.FragmentWatchBinding;
import tw.com.telnotor.smartwatch.binding.ItemWatchTabBinding;
import tw.com.telnotor.smartwatch.devices.DeviceManager;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.helpers.ApiClient;
import tw.com.telnotor.smartwatch.helpers.PermissionUtils;
import tw.com.telnotor.smartwatch.ui.BaseDeviceFragment;
import tw.com.telnotor.smartwatch.ui.MainActivity;

/**
 * Watch dashboard for one device: a five-page pager with custom tabs and a notice shown while
 * scanning is disabled. Also checks login and privacy-policy state in onResume(). The scan status
 * observer is added when the view is built and removed in onDestroyView().
 */
public class DashboardFragment extends BaseDeviceFragment
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FragmentWatchBinding binding;
    private String[] navbarTitles;
    private String[] dashboardTitles;
    private boolean permissionsDenied = false;
    /**
     * lastStatus starts at -1, so the first status always applies. A repeated status for the same
     * view is dropped, so a fade already running is not restarted. Status 0 fades the notice in;
     * any other value fades it out.
     */
    private DeviceManager.ScanStatusListener pageScrollListener = new DeviceManager.ScanStatusHandler(handler) {
        private int lastStatus = -1;
        private FragmentWatchBinding lastBinding;
        @Override
        protected void handleScanStatus(int status) {
            if (getContext() == null)
                return;

            if (status == lastStatus && binding == lastBinding)
                return;

            lastStatus = status;
            lastBinding = binding;
            if (status == 0)
                binding.bleScanningDisabledText.animate().alpha(1).start();
            else
                binding.bleScanningDisabledText.animate().alpha(0).start();
        }

        @Override
        protected void handleScanError(int error) {

        }
    };

    /**
     * The tag lookup keeps at most one login dialog open, even when both the error path and the
     * response path in onResume() reach this. An answer that comes after the fragment left the
     * resumed state opens nothing; the next onResume() asks again.
     */
    private void showLoginDialog(android.support.v4.app.FragmentManager fm){
        if (isResumed() && fm.findFragmentByTag("user_login_dialog") == null) {
            android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
            LoginFragment.newInstance(getDevice().getAddress()).show(ft, "user_login_dialog");
        }
    }

    /**
     * The device address is passed as a fragment argument under the Bluetooth device extra key.
     * The same key is used by the page fragments.
     */
    public static DashboardFragment newInstance(final String deviceAddress)
    {
        final DashboardFragment fragment = new DashboardFragment();
        final Bundle args = new Bundle(1);
        args.putString(BluetoothDevice.EXTRA_DEVICE, deviceAddress);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        binding = FragmentWatchBinding.inflate(inflater, container, false);

        getMainActivity().setSupportActionBar(binding.toolbar);

        // The page count comes from dashboardTitles, and both title arrays are filled in
        // onAttach. That must run before this method, or the subtitle and tab lookups below
        // throw NullPointerException.
        binding.pager.setAdapter(new DashboardPagerAdapter(getChildFragmentManager(), getDevice().getAddress()));
        binding.pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // The subtitle follows the selected page, so dashboard_titles needs an entry for
                // every page index.
                binding.toolbar.setSubtitle(dashboardTitles[position]);
            }
        });

        final int currentPage = binding.pager.getCurrentItem();
        // A current item of -1 falls back to the first title.
        binding.toolbar.setSubtitle(dashboardTitles[(currentPage != -1) ? currentPage : 0]);

        binding.tabLayout.setCustomTabView(new SmartTabLayout.TabProvider()
        {
            private final TypedArray icons = getResources().obtainTypedArray(R.array.dashboard_icons);

            @Override
            public View createTabView(ViewGroup container, int position, android.support.v4.view.PagerAdapter adapter)
            {
                final ItemWatchTabBinding binding = ItemWatchTabBinding.inflate(LayoutInflater.from(container.getContext()), container, false);
                // A tab position with no entry in dashboard_icons shows R.mipmap.ic_launcher.
                binding.icon.setImageResource(icons.getResourceId(position, R.mipmap.ic_launcher));
                // Tabs use the same positions as the pager, whose count is dashboardTitles.length.
                // So navbar_titles must have at least that many entries.
                binding.title.setText(navbarTitles[position]);
                return binding.getRoot();
            }
        });
        binding.tabLayout.setViewPager(binding.pager);

        getApp().getDeviceManager().addScanStatusObserver(pageScrollListener);
        // The current state is pushed once right after registering, so the notice is correct
        // before the first change arrives.
        pageScrollListener.onScanStatus(getApp().getDeviceManager().getScanningState());

        getApp().getDeviceManager().startScan(this);

        return binding.getRoot();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // 512 matches the request made at the end of onResume(). If everything is granted the scan
            // starts; otherwise an explanation dialog is shown, and onResume() does not ask again.
            case 512:
                if (PermissionUtils.allGranted(grantResults))
                    getDeviceManager().startScan(this);
                else {
                    permissionsDenied = true;
                    PermissionUtils.showPermissionDialog(getContext(), R.string.request_permission_title, R.string.request_permission_bluetooth).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        dashboardTitles = getResources().getStringArray(R.array.dashboard_titles);
        navbarTitles = getResources().getStringArray(R.array.navbar_titles);

    }

    protected MainActivity getMainActivity()
    {
        return (MainActivity) getActivity();
    }

    // Delivers the result right away when every permission is already granted
    protected void checkAndRequestPermissions(String[] permissions, int requestCode)
    {
        // Each check result is stored, so the direct path passes real grant results in the same
        // shape as a system callback. If even one permission is missing, the whole list is
        // requested again, unless the user has already refused it here.
        boolean allGranted = true;
        int[] grantResults = new int[permissions.length];
        for (int i = 0; i < permissions.length; ++i)
            if ((grantResults[i] = android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), permissions[i])) != PackageManager.PERMISSION_GRANTED)
                allGranted = false;
        if (allGranted)
            onRequestPermissionsResult(requestCode, permissions, grantResults);
        else if (!permissionsDenied)
            requestPermissions(permissions, requestCode);
    }

    @Override
    public void onDestroyView()
    {
        // Stopping the scan is deferred by 2000 ms. The observer is removed before super.onDestroyView() runs.
        getApp().getDeviceManager().stopScanDelayed(this, 2000);
        getApp().getDeviceManager().removeScanStatusObserver(pageScrollListener);

        super.onDestroyView();
    }
    /**
     * A request to "/me" runs only when the device is logged in and getContext() is non-null. Otherwise any
     * login or profile dialog still attached is removed. Both branches end with the
     * Bluetooth/location permission request.
     */
    @Override
    public void onResume() {
        super.onResume();
        // fm and context are captured here so the network callbacks below use them rather than
        // looking them up later.
        android.support.v4.app.FragmentManager fm = getFragmentManager();
        Context context = getContext();
        if(this.getDevice().isPaired() && context != null) {
            ApiClient.getInstance(context).forUser()
                    .appendPath("/me")
                    .get(new ApiClient.ResponseCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    if (e instanceof NetworkErrorException && isResumed()) {
                        // This checks the device at index 0 of the device manager, not
                        // getDevice(). A null or empty nickname after a network error asks the
                        // user to log in again.
                        SmartWatchDevice device = (SmartWatchDevice) getDeviceManager().getDeviceAt(0);
                        if (device.getApiToken() == null || device.getApiToken().equalsIgnoreCase("")) {
                            showLoginDialog(fm);
                        }
                    }

                    e.printStackTrace();
                }

                public void handleResponse(JSONObject response, int id) {
                    // A null response and a login result that applyLoginResult rejects both lead
                    // to the login dialog. Only a success goes on to the privacy policy.
                    if (response != null && ApiClient.getInstance(context).applyLoginResult(response)) {
                        loadPrivacyPolicy(context);
                    } else {
                        showLoginDialog(fm);
                    }
                }

                @Override
                public void onResponse(JSONObject response, int id) {
                    handleResponse(response, id);
                }
            });
        } else {
            if(getFragmentManager().findFragmentByTag("user_login_dialog") != null){
                getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("user_login_dialog")).commitAllowingStateLoss();
            }

            if(getFragmentManager().findFragmentByTag("user_profile_dialog") != null){
                getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("user_profile_dialog")).commitAllowingStateLoss();
            }
        }

        checkAndRequestPermissions(Permissions.BLUETOOTH_LOCATION, 512);
    }

    /**
     * Fetches the privacy text for R.string.locale_code. The dialog shows only when status is the
     * string "200", the server version is above the device's stored privacy version, and no dialog
     * with that tag exists. Missing fields or a wrong type throw, and the exception is printed and
     * dropped.
     */
    private void loadPrivacyPolicy(Context context) {
        ApiClient.getInstance(context).forContent()
                .appendPath("/privacy/" + context.getString(R.string.locale_code))
                .get( new ApiClient.ResponseCallback() {
                    public void handleResponse(JSONObject response, int id) {
                        try {
                            if (response.getString("status").equals("200")) {
                                JSONObject result = response.getJSONObject("result");
                                String title = result.getString("title");
                                String content = result.getString("content");
                                int version = result.getInt("version");
                                if (getDevice().getPrivacyVersion() < version) {
                                    if (getFragmentManager().findFragmentByTag("privacy_dialog") == null)   {
                                        android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();

                                        PrivacyPolicyDialog.newInstance(getDevice().getAddress(), title, content, version).show(ft, "privacy_dialog");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(JSONObject response, int id) {
                        handleResponse(response, id);
                    }
                });
    }

    /**
     * Positions 0 to 4 map to the five pages, and any other position yields null. The count is
     * dashboardTitles.length, so dashboard_titles must have no more than five entries.
     */
    private final class DashboardPagerAdapter extends FragmentPagerAdapter
    {
        private final String deviceAddress;

        DashboardPagerAdapter(android.support.v4.app.FragmentManager fm, String deviceAddress)
        {
            super(fm);

            this.deviceAddress = deviceAddress;
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position)
        {
            android.support.v4.app.Fragment fragment = null;
            switch (position)
            {
                case 0:
                    fragment = WatchHomeFragment.newInstance(deviceAddress);
                    break;
                case 1:
                    fragment = WatchHealthFragment.newInstance(deviceAddress);
                    break;
                case 2:
                    fragment = ClockFragment.newInstance(deviceAddress);
                    break;
                case 3:
                    fragment = WatchSettingsFragment.newInstance(deviceAddress);
                    break;
                case 4:
                    fragment = WatchInfoFragment.newInstance(deviceAddress);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount()
        {
            return dashboardTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return navbarTitles[position];
        }
    }
}
