/*
 * Stores Device objects as JSON strings in Tray preferences under "device_" plus the lowercased
 * serial string, next to a few plain settings: keep-alive and the preferred and last connected
 * device addresses. A shared Gson writes Date fields as epoch milliseconds. Each load path
 * reattaches this repository to the rebuilt Device because that field is transient.
 */
package tw.com.telnotor.smartwatch.device;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.Collection;
import java.util.Date;

import tw.alrodor.palatis.bluetooth.PeripheralDevice;

public final class DevicePreferences extends net.grandcentrix.tray.TrayPreferences {
    /**
     * Dates round-trip as a single JSON number of epoch milliseconds instead of Gson's default
     * text form.
     */
    private static final Gson gson = new GsonBuilder()
        .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsJsonPrimitive().getAsLong()))
        .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
        .create();

    public DevicePreferences(Context context) {
        // Uses the package name as the Tray module name, with version 1.
        super(context, context.getPackageName(), 1);
    }

    public void saveDevice(Device device) {
        put(DEVICE_PREFS_PREFIX + device.getSerialString().toLowerCase(), gson.toJson(device));
    }

    public void setKeepAlive(boolean keepAlive) {
        put("keep_alive", keepAlive);
    }

    public boolean removeDevice(Device device) {
        return remove(DEVICE_PREFS_PREFIX + device.getSerialString().toLowerCase());
    }

    public String getPreferredDevice() {
        return getString("preferred_device", null);
    }

    public void setPreferredDevice(String address) {
        put("preferred_device", address);
    }

    public String getLastConnectedDevice() {
        return getString("last_connected_device", null);
    }

    public void setLastConnectedDevice(String address) {
        put("last_connected_device", address);
    }

    /**
     * Lowercases the address so it matches keys written by saveDevice. With no stored entry it
     * returns a fresh Device whose serial is parsed from the address; that Device is stored only
     * after save().
     */
    public Device getDevice(String address) {
        String json = getString(DEVICE_PREFS_PREFIX + address.toLowerCase(), null);
        if (json == null) {
            return new Device(PeripheralDevice.parseSerial(address), this);
        } else {
            Device device = gson.fromJson(json, Device.class);
            device.repository = this;
            return device;
        }
    }

    public boolean isKeepAlive() {
        return getBoolean("keep_alive", false);
    }

    private static final String DEVICE_PREFS_PREFIX = "device_";
    /**
     * Scans every stored item, skips keys without the prefix, and maps each remaining key minus
     * the prefix to its Device, so "device_abc" yields the key "abc".
     */
    public android.support.v4.util.ArrayMap<String, Device> getDevices() {
        final int prefixLength = DEVICE_PREFS_PREFIX.length();

        final Collection<net.grandcentrix.tray.core.TrayItem> items = getAll();
        final android.support.v4.util.ArrayMap<String, Device> devices = new android.support.v4.util.ArrayMap<>(items.size());
        for (final net.grandcentrix.tray.core.TrayItem item : items) {
            final String key = item.key();
            if (!key.startsWith(DEVICE_PREFS_PREFIX))
                continue;

            final String address = key.substring(prefixLength);
            final Device device = gson.fromJson(item.value(), Device.class);
            device.repository = this;
            devices.put(address, device);
        }
        return devices;
    }
}
