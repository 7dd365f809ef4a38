/*
 * Stand-in for the tamir7 Contacts library (com.github.tamir7.contacts), which is not served: one contact with
 * the fields that a Query included.
 */
package com.github.tamir7.contacts;

import java.util.ArrayList;
import java.util.List;

public final class Contact {
    public enum Field {
        ContactId, DisplayName, PhotoUri, PhoneNumber, PhoneType
    }

    String displayName;
    final List<PhoneNumber> phoneNumbers = new ArrayList<>();

    public String getDisplayName() {
        return displayName;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }
}
