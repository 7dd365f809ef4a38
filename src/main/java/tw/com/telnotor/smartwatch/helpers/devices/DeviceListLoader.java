package tw.com.telnotor.smartwatch.helpers.devices;

import android.content.Context;

import com.github.a.a.g;
import com.github.a.a.h;

import java.util.ArrayList;
import java.util.List;

public class DeviceListLoader extends android.support.v4.a.a_2 {
    private h source;

    public DeviceListLoader(Context aContext, h aSource) {
        super(aContext);
        source = aSource;
        v();
    }

    /**
     * Builds a new list on every call rather than returning a cached one.
     */
    @Override
    public Object d() {
        return buildDeviceList();
    }

    @Override
    protected void j() {
        if (s())
            l();
    }

    @Override
    protected void n() {
        k();
    }

    // One entry per service of every device known to the source.
    public List<DeviceServicePair> buildDeviceList() {
        // A device with no services adds no entries, and no devices give an empty list.
        List<com.github.a.a.b_2> devices = source.b();
        List<DeviceServicePair> services = new ArrayList<>();
        for (com.github.a.a.b_2 device: devices)
            for (g service: device.b())
                services.add(new DeviceServicePair(device, service));
        return services;
    }
}
