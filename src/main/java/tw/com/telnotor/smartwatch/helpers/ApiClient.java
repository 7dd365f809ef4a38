/*
 * Sends REST calls to one backend through OkHttpUtils using a single shared, reusable builder. A
 * caller takes the instance from getInstance, which clears the path and parameters. It then picks
 * an endpoint with login, forgetPassword or one of the for methods, each of which replaces the
 * path, may extend the path with appendPath and add parameters with addParam, and finishes with
 * get, post, put or delete. Every request carries a Basic authorization header built from the
 * first registered device's API token, and applyLoginResult copies a login response onto every
 * device in the DeviceManager. Since path and params live on the singleton, one chain must finish
 * before another begins.
 */
package tw.com.telnotor.smartwatch.helpers;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.OtherRequestBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.Callback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.telnotor.smartwatch.WusaApplication;
import tw.com.telnotor.smartwatch.devices.DeviceManager;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;
import tw.com.telnotor.smartwatch.foxter.R;

public class ApiClient {
    /**
     * Parses response bodies into a JSONObject and, for unsuccessful responses, hands back the
     * server's JSON error body instead.
     */
    public static abstract class ResponseCallback extends Callback<JSONObject> {
        /**
         * Filled by validateReponse for an unsuccessful response and returned by parseJson; it
         * stays null when that body is not valid JSON.
         */
        JSONObject errorBody = null;

        public JSONObject parseJson(Response response, int i) {
            // A successful body that fails to read or parse yields null after its stack trace is
            // printed.
            if (response.isSuccessful()) {
                try {
                    String json = response.body().string();
                    return new JSONObject(json);
                } catch (Exception e){
                    e.printStackTrace();
                    return null;
                }
            } else {
                return errorBody;
            }
        }

        @Override
        public JSONObject parseNetworkResponse(Response response, int i) {

            return parseJson(response, i);
        }

        @Override
        public boolean validateReponse(Response response, int id) {
            // For an unsuccessful response the body is read here, once, and parseJson does not
            // read it again.
            if (!response.isSuccessful()){
                try {
                    errorBody = new JSONObject(response.body().string());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Returns true for every response, so it never rejects one because of its status.
            return true;
        }
    }

    private String path = "";
    private Map<String, Object> params = new HashMap<>();
    private Context context;
    private MediaType formMediaType = MediaType.parse("application/x-www-form-urlencoded");

    private static ApiClient instance;


    /**
     * Creates the instance once and otherwise swaps in the newest Context. reset runs on every
     * call, so no path or parameters carry over from the previous chain.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        } else {
            instance.context = context;
        }
        instance.reset();

        return instance;
    }

    private String buildUrl() {
        // A system property can override the base URL. The path is appended as it is, so "/user"
        // followed by appendPath("/42") gives the base plus "/user/42".
        return System.getProperty("smartwatch.api.url", "https://203.0.113.10/api") + path;
    }

    private void reset() {
        path = "";
        this.params = new HashMap<>();
    }

    private Map<String, String> buildAuthHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Uses the token of the device at index 0; when that token is empty, no Authorization
        // header is sent.
        SmartWatchDevice device = (SmartWatchDevice) getDeviceList().getDeviceAt(0);

        if (!device.getApiToken().equals("")) {
            // Basic credentials with the fixed user name "api_token" and the token as the
            // password, Base64-encoded without line breaks.
            headers.put("Authorization", "Basic " + Base64.encodeToString(("api_token:" + device.getApiToken()).getBytes(), Base64.NO_WRAP));
        }

        return headers;
    }

    private DeviceManager getDeviceList() {
        return ((WusaApplication) context.getApplicationContext()).getDeviceManager();
    }

    public ApiClient(Context context) {
        this.context = context;
    }

    public ApiClient login() {
        path = "/login";
        return this;
    }

    public ApiClient appendPath(String path) {
        this.path += path;

        return this;
    }

    /**
     * Both overloads write into the same map, so a later call with the same key replaces the
     * earlier value; the request methods send each value through toString().
     */
    public  ApiClient addParam(String key, int val) {
        params.put(key, val);

        return this;
    }

    public  ApiClient addParam(String key, String val) {
        params.put(key, val);

        return this;
    }

    public void get(ResponseCallback callback) {
        if (isNetworkAvailable()) {
            List<String> list = new ArrayList<>();
            // Keys and values are percent-encoded, so {"page": 2} on "/step" gives the base plus
            // "/step?page=2". With several parameters the order follows HashMap iteration and is
            // not fixed.
            for (String k: params.keySet()) {
                list.add(Uri.encode(k) + "=" + Uri.encode(params.get(k).toString()));
            }

            String url = buildUrl();

            if (list.size() > 0) {
                url += "?" + TextUtils.join("&", list);
            }

            GetBuilder builder = OkHttpUtils.get().url(url);

            builder.headers(buildAuthHeaders()).build().execute(callback);
        } else {
            // When offline, no request is made and the callback gets onError with a null call, a
            // NetworkErrorException and id 0.
            callback.onError(null, new NetworkErrorException("not reachable"), 0);
        }
    }

    /**
     * Returns false if the result object or any profile field is missing or has the wrong type.
     * All of these are read before any device is touched, so nothing is half applied. Errors
     * inside the devices array are only logged, and the map keeps the entries read up to that
     * point.
     */
    public boolean applyLoginResult(JSONObject response) {
        try {
            JSONObject result = response.getJSONObject("result");
            DeviceManager deviceList = getDeviceList();

            String token = result.getString("api_token");
            String email = result.getString("email");
            String birthday = result.getString("birthday");
            SimpleDateFormat format = new SimpleDateFormat(context.getString(R.string.birthday_format), Locale.getDefault());
            int gender = result.getInt("gender");
            int stepGoal = result.getInt("target");
            int height = result.getInt("height");
            int weight = result.getInt("weight");
            int privacyVersion = result.getInt("privacy_version");

            Map<String, String> deviceMap = new HashMap<>();

            try {
                JSONArray devices = result.getJSONArray("devices");
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject device = devices.getJSONObject(i);

                    // Strips colons and keeps the first eight hex characters, so
                    // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDD". An address shorter than that throws,
                    // which ends the array loop.
                    String addressPrefix = device.getString("bluetoothAddr").replace(":", "").substring(0, 8);
                    String nickName = device.getString("nickName");
                    String serverId = device.getString("id");

                    // Packs the server id and nickname into one "id:nickname" string, which is
                    // split apart again below.
                    deviceMap.put(addressPrefix, serverId + ":" + nickName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Every device gets the same profile values; only the server id and display name
            // depend on the address match.
            for (int i = 0; i < deviceList.getDeviceCount(); i++) {
                SmartWatchDevice device = (SmartWatchDevice) deviceList.getDeviceAt(i);
                try {
                    // A birthday in the wrong format is logged and leaves that device's birthday
                    // unchanged.
                    device.setBirthday(format.parse(birthday));
                } catch (ParseException e) { e.printStackTrace(); }
                device.setEmail(email);
                device.setApiToken(token);
                device.setGender(gender);
                device.setStepGoal(stepGoal);
                device.setHeight(height);
                device.setWeight(weight);
                device.setPrivacyVersion(privacyVersion);

                // Uses the same eight-character prefix as above, so local and server devices match
                // on their first four address bytes.
                String addressPrefix = device.getAddress().replace(":", "").substring(0, 8);
                if (deviceMap.keySet().size() > 0 && deviceMap.containsKey(addressPrefix)) {
                    // keep trailing empty parts so an empty nickname still yields two segments
                    String[] segments = deviceMap.get(addressPrefix).split(":", -1);
                    device.setServerId(segments[0]);
                    device.setDisplayName(segments[1]);
                }
            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public ApiClient forDevice() {
        path = "/device";
        return this;
    }

    public void post(ResponseCallback callback) {
        if (isNetworkAvailable()) {
            PostFormBuilder builder = OkHttpUtils.post().url(buildUrl());
            for (String k: params.keySet()) {
                // Parameters go out as form fields through the builder, again in HashMap order.
                builder.addParams(k, params.get(k).toString());
            }

            builder
                .headers(buildAuthHeaders())
                .build().execute(callback);
        } else {
            callback.onError(null, new NetworkErrorException("not reachable"), 0);
        }
    }

    public ApiClient forUser() {
        path = "/user";
        return this;
    }

    public void put(ResponseCallback callback) {
        if (isNetworkAvailable()) {
            RequestBody data = null;

            // With no parameters, no body is attached at all; otherwise the fields are encoded by
            // hand into one form-urlencoded body.
            if (params.keySet().size() > 0) {
                List<String> list = new ArrayList<>();
                for (String k: params.keySet()) {
                    list.add(Uri.encode(k) + "=" + Uri.encode(params.get(k).toString()));
                }

                data = RequestBody.create(formMediaType, TextUtils.join("&", list));
            }

            OtherRequestBuilder builder = OkHttpUtils.put()
                .url(buildUrl());

            if (data != null) {
                builder.requestBody(data);
            }

            builder
                .headers(buildAuthHeaders())
                .build().execute(callback);

        } else {
            // A null callback is allowed on this offline path.
            if (callback != null)
                callback.onError(null, new NetworkErrorException("not reachable"), 0);
        }
    }

    public ApiClient forgetPassword() {
        path = "/forget_password";
        return this;
    }

    public void delete(ResponseCallback callback) {
        if (isNetworkAvailable()) {
            // Parameters added with addParam are not sent here; only the path and the auth header
            // are used.
            OkHttpUtils.delete()
                .headers(buildAuthHeaders())
                .url(buildUrl())
                .build().execute(callback);
        } else {
            callback.onError(null, new NetworkErrorException("not reachable"), 0);
        }
    }

    public ApiClient forSteps() {
        path = "/step";
        return this;
    }

    public ApiClient forContent() {
        path = "/content";
        return this;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo networkInfo = ((ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // True while the active network is connected or still connecting; false when there is no
        // active network.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
}
