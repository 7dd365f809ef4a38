package tw.com.telnotor.smartwatch.device;

import android.content.Context;

import com.b.a.f;
import com.b.a.g;
import com.b.a.k;
import com.b.a.q;
import com.b.a.s;

import java.util.Collection;
import java.util.Date;

import tw.alrodor.palatis.bluetooth.PeripheralDevice;

public final class DevicePreferences extends net.grandcentrix.tray.b_2 {
    private static final f gson = new g()
        .a(Date.class, (k<Date>) (json, t, c) -> new Date(json.m().d()))
        .a(Date.class, (s<Date>) (date, t, cxt) -> new q(date.getTime()))
        .a();

    public DevicePreferences(Context context) {
        super(context, context.getPackageName(), 1);
    }

    public void saveDevice(Device device) {
        b("device_" + device.getSerialString().toLowerCase(), gson.a(device));
    }

    public void setKeepAlive(boolean keepAlive) {
        b("keep_alive", keepAlive);
    }

    public boolean containsDevice(Device device) {
        return d("device_" + device.getSerialString().toLowerCase());
    }

    public String getPreferredDevice() {
        return a("preferred_device", null);
    }

    public void setPreferredDevice(String uuid) {
        b("preferred_device", uuid);
    }

    public String getLastConnectedDevice() {
        return a("last_connected_device", null);
    }

    public void setLastConnectedDevice(String uuid) {
        b("last_connected_device", uuid);
    }

    public Device getDevice(String uuid) {
        String json = a("device_" + uuid.toLowerCase(), null);
        if (json == null) {
            return new Device(PeripheralDevice.parseSerial(uuid), this);
        } else {
            Device device = gson.a(json, Device.class);
            device.repository = this;
            return device;
        }
    }

    public boolean isKeepAlive() {
        return a("keep_alive", false);
    }

    private static final String DEVICE_PREFS_PREFIX = "device_";
    public android.support.v4.h.a_2<String, Device> getDevices() {
        final int prefixLength = DEVICE_PREFS_PREFIX.length();

        final Collection<net.grandcentrix.tray.a.f> items = b();
        final android.support.v4.h.a_2<String, Device> devices = new android.support.v4.h.a_2<>(items.size());
        for (final net.grandcentrix.tray.a.f item : items) {
            final String key = item.a();
            if (!key.startsWith(DEVICE_PREFS_PREFIX))
                continue;

            final String uuid = key.substring(prefixLength);
            final Device device = gson.a(item.b(), Device.class);
            device.repository = this;
            devices.put(uuid, device);
        }
        return devices;
    }
}
