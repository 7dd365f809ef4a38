package tw.com.telnotor.smartwatch.helpers.devices;

import com.github.a.a.g;

/**
 * Pairs one device with one of its services, so a device with several services yields several
 * pairs.
 */
public class DeviceServicePair {
    private final com.github.a.a.b_2 device;
    private final g service;

    DeviceServicePair(com.github.a.a.b_2 device, g service) {
        this.device = device;
        this.service = service;
    }

    public com.github.a.a.b_2 getDevice() {
        return device;
    }

    public String getName() {
        return service.a();
    }

    public String getDescription() {
        return service.b();
    }

    public g.a_2 getServiceInfo() {
        return service.c();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DeviceServicePair) {
            DeviceServicePair other = (DeviceServicePair) obj;
            return device.equals(other.device) && service.equals(other.service);
        } else {
            return false;
        }
    }

    /**
     * Only the service is hashed, which stays consistent with equals; pairs that differ only in
     * device share a hash.
     */
    @Override
    public int hashCode() {
        return service.hashCode();
    }

    @Override
    public String toString() {
        return super.toString() + ": " + device.a() + " - " + service.a();
    }
}
