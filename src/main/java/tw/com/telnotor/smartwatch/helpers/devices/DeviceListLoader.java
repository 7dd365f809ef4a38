/*
 * Loads a contacts query on a background thread and flattens it into one DeviceServicePair for
 * each phone number of each contact the query finds.
 */
package tw.com.telnotor.smartwatch.helpers.devices;

import android.content.Context;

import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.PhoneNumber;
import com.github.tamir7.contacts.Query;

import java.util.ArrayList;
import java.util.List;

public class DeviceListLoader extends android.support.v4.content.AsyncTaskLoader {
    private Query source;

    public DeviceListLoader(Context aContext, Query aSource) {
        super(aContext);
        source = aSource;
        // Marking the content as changed makes the first onStartLoading start a load.
        onContentChanged();
    }

    @Override
    public Object loadInBackground() {
        return buildDeviceList();
    }

    @Override
    protected void onStartLoading() {
        // takeContentChanged also clears the flag, so later starts keep the existing result unless
        // the content is marked changed again.
        if (takeContentChanged())
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // Stopping the loader cancels any load that is still running.
        cancelLoad();
    }

    // One entry per service of every device known to the source.
    public List<DeviceServicePair> buildDeviceList() {
        // A contact with no phone numbers adds no pairs, so it does not appear in the result.
        List<Contact> devices = source.find();
        List<DeviceServicePair> services = new ArrayList<>();
        for (Contact device: devices)
            for (PhoneNumber service: device.getPhoneNumbers())
                services.add(new DeviceServicePair(device, service));
        return services;
    }
}
