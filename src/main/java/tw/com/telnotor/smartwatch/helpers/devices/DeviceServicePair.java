/*
 * Exposes the number, label and type of the paired phone number, and compares pairs on both the
 * contact and the number.
 */
package tw.com.telnotor.smartwatch.helpers.devices;

import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.PhoneNumber;

/**
 * Pairs one contact with one of its phone numbers, so a contact with several numbers yields several
 * pairs.
 */
public class DeviceServicePair {
    private final Contact device;
    private final PhoneNumber service;

    DeviceServicePair(Contact device, PhoneNumber service) {
        this.device = device;
        this.service = service;
    }

    public Contact getContact() {
        return device;
    }

    public String getNumber() {
        return service.getNumber();
    }

    public String getLabel() {
        return service.getLabel();
    }

    public PhoneNumber.Type getType() {
        return service.getType();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DeviceServicePair) {
            DeviceServicePair other = (DeviceServicePair) obj;
            // Two pairs are equal only when both the contact and the number are equal, so the same
            // number held by two contacts gives two distinct pairs.
            return device.equals(other.device) && service.equals(other.service);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashing only the number stays consistent with equals, because equal pairs always share
        // an equal number; pairs that differ only by contact land in the same hash bucket but
        // remain unequal.
        return service.hashCode();
    }

    @Override
    public String toString() {
        // The prefix is Object's default text, which includes the identity hash, so two equal
        // pairs still print differently.
        return super.toString() + ": " + device.getDisplayName() + " - " + service.getNumber();
    }
}
