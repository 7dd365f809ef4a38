package tw.com.telnotor.smartwatch.ui.dashboard;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.s;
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
 * scanning is disabled. Also checks login and privacy-policy state in u(). The scan status
 * observer is added when the view is built and removed in g().
 */
public class DashboardFragment extends BaseDeviceFragment
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FragmentWatchBinding binding;
    private String[] navbarTitles;
    private String[] dashboardTitles;
    /**
     * lastStatus starts at -1, so the first status always applies. A repeated status is dropped,
     * so a fade already running is not restarted. Status 0 fades the notice in; any other value
     * fades it out.
     */
    private DeviceManager.ScanStatusListener pageScrollListener = new DeviceManager.ScanStatusHandler(handler) {
        private int lastStatus = -1;
        @Override
        protected void handleScanStatus(int status) {
            if (k() == null)
                return;

            if (status == lastStatus)
                return;

            lastStatus = status;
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
     * response path in u() reach this.
     */
    private void showLoginDialog(android.support.v4.app.n fm){
        if (fm.a("user_login_dialog") == null) {
            android.support.v4.app.t ft = fm.a();
            LoginFragment.newInstance(getDevice().getDeviceAddress()).a(ft, "user_login_dialog");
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
        args.putString("android.bluetooth.device.extra.DEVICE", deviceAddress);
        fragment.g(args);
        return fragment;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        binding = FragmentWatchBinding.inflate(inflater, container, false);

        getMainActivity().setToolbar(binding.toolbar);

        // The page count comes from dashboardTitles, and both title arrays are filled in
        // a(Context). That must run before this method, or the subtitle and tab lookups below
        // throw NullPointerException.
        binding.pager.setAdapter(new DashboardPagerAdapter(p(), getDevice().getDeviceAddress()));
        binding.pager.a(new ViewPager.j()
        {
            @Override
            public void a(int position)
            {
                // The subtitle follows the selected page, so dashboard_titles needs an entry for
                // every page index.
                binding.toolbar.setSubtitle(dashboardTitles[position]);
            }
        });

        final int currentPage = binding.pager.getCurrentItem();
        // A current item of -1 falls back to the first title.
        binding.toolbar.setSubtitle(dashboardTitles[(currentPage != -1) ? currentPage : 0]);

        binding.tabLayout.setCustomTabView(new SmartTabLayout.g()
        {
            private final TypedArray icons = n().obtainTypedArray(R.array.dashboard_icons);

            @Override
            public View a(ViewGroup container, int position, android.support.v4.view.p adapter)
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

        getApp().getDeviceManager().startScan2(this);

        return binding.getRoot();
    }

    @Override
    public void a(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // 512 matches the request made at the end of u(). If everything is granted the scan
            // starts; otherwise an explanation dialog is shown.
            case 512:
                if (PermissionUtils.allGranted(grantResults))
                    getDeviceManager().startScan2(this);
                else
                    PermissionUtils.showPermissionDialog(k(), R.string.request_permission_title, R.string.request_permission_bluetooth).show();
                break;
            default:
                super.a(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void a(Context context)
    {
        super.a(context);

        dashboardTitles = n().getStringArray(R.array.dashboard_titles);
        navbarTitles = n().getStringArray(R.array.navbar_titles);

    }

    protected MainActivity getMainActivity()
    {
        return (MainActivity) m();
    }

    // Delivers the result right away when every permission is already granted
    protected void requestPermissions(String[] permissions, int requestCode)
    {
        // Each check result is stored, so the direct path passes real grant results in the same
        // shape as a system callback. If even one permission is missing, the whole list is
        // requested again.
        boolean allGranted = true;
        int[] grantResults = new int[permissions.length];
        for (int i = 0; i < permissions.length; ++i)
            if ((grantResults[i] = android.support.v4.a.b_2.a(k(), permissions[i])) != PackageManager.PERMISSION_GRANTED)
                allGranted = false;
        if (allGranted)
            a(requestCode, permissions, grantResults);
        else
            a(permissions, requestCode);
    }

    @Override
    public void g()
    {
        // Stopping the scan is deferred by 2000 ms. The observer is removed before super.g() runs.
        getApp().getDeviceManager().stopScanDelayed2(this, 2000);
        getApp().getDeviceManager().removeScanStatusObserver(pageScrollListener);

        super.g();
    }
    /**
     * A request to "/me" runs only when the device is logged in and k() is non-null. Otherwise any
     * login or profile dialog still attached is removed. Both branches end with the
     * Bluetooth/location permission request.
     */
    @Override
    public void u() {
        super.u();
        // fm and context are captured here so the network callbacks below use them rather than
        // looking them up later.
        android.support.v4.app.n fm = o();
        Context context = k();
        if(this.getDevice().isLoggedIn() && context != null) {
            ApiClient.getInstance(context).forUser()
                    .appendPath("/me")
                    .get(new ApiClient.ResponseCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    if (e instanceof NetworkErrorException) {
                        // This checks the device at index 0 of the device manager, not
                        // getDevice(). A null or empty nickname after a network error asks the
                        // user to log in again.
                        SmartWatchDevice device = (SmartWatchDevice) getDeviceManager().getDeviceAt(0);
                        if (device.getNickname() == null || device.getNickname().equalsIgnoreCase("")) {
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
                public void onResponse(Object response, int id) {
                    handleResponse((JSONObject) response, id);
                }
            });
        } else {
            if(o().a("user_login_dialog") != null){
                o().a().a(o().a("user_login_dialog")).e();
            }

            if(o().a("user_profile_dialog") != null){
                o().a().a(o().a("user_profile_dialog")).e();
            }
        }

        requestPermissions(Permissions.BLUETOOTH_LOCATION, 512);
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
                                    if (o().a("privacy_dialog") == null)   {
                                        android.support.v4.app.t ft = o().a();

                                        PrivacyPolicyDialog.newInstance(getDevice().getDeviceAddress(), title, content, version).a(ft, "privacy_dialog");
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
                    public void onResponse(Object response, int id) {
                        handleResponse((JSONObject) response, id);
                    }
                });
    }

    /**
     * Positions 0 to 4 map to the five pages, and any other position yields null. The count is
     * dashboardTitles.length, so dashboard_titles must have no more than five entries.
     */
    private final class DashboardPagerAdapter extends s
    {
        private final String deviceAddress;

        DashboardPagerAdapter(android.support.v4.app.n fm, String deviceAddress)
        {
            super(fm);

            this.deviceAddress = deviceAddress;
        }

        @Override
        public android.support.v4.app.i a(int position)
        {
            android.support.v4.app.i fragment = null;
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
        public int b()
        {
            return dashboardTitles.length;
        }

        @Override
        public CharSequence b(int position)
        {
            return navbarTitles[position];
        }
    }
}
