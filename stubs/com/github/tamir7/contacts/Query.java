/*
 * Stand-in for the tamir7 Contacts library (com.github.tamir7.contacts), which is not served: a query over
 * ContactsContract.Data through the ContentResolver, one Contact per contact id with the included fields.
 */
package com.github.tamir7.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Query {
    private final ContentResolver resolver;
    private final Set<Contact.Field> fields = EnumSet.noneOf(Contact.Field.class);
    private boolean hasPhoneNumber;

    Query(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public Query hasPhoneNumber() {
        hasPhoneNumber = true;
        return this;
    }

    /**
     * Include only records the fields, and find reads just DisplayName, PhoneNumber and PhoneType,
     * so ContactId and PhotoUri bring nothing in this stub, unlike the library, whose Contact also
     * carries an id and a photo URI.
     */
    public Query include(Contact.Field... fields) {
        this.fields.addAll(Arrays.asList(fields));
        return this;
    }

    public List<Contact> find() {
        final String[] projection = {
            ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DISPLAY_NAME,
            Phone.NUMBER, Phone.TYPE, Phone.LABEL
        };
        final Map<Long, Contact> contacts = new LinkedHashMap<>();
        try (Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, projection,
                hasPhoneNumber ? ContactsContract.Data.HAS_PHONE_NUMBER + " = 1" : null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                final long id = cursor.getLong(0);
                Contact contact = contacts.get(id);
                if (contact == null)
                    contacts.put(id, contact = new Contact());
                if (fields.contains(Contact.Field.DisplayName))
                    contact.displayName = cursor.getString(2);
                if (fields.contains(Contact.Field.PhoneNumber) && Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(1)))
                    contact.phoneNumbers.add(new PhoneNumber(cursor.getString(3),
                            fields.contains(Contact.Field.PhoneType) ? PhoneNumber.Type.fromValue(cursor.getInt(4)) : PhoneNumber.Type.UNKNOWN,
                            cursor.getString(5)));
            }
        }
        return new ArrayList<>(contacts.values());
    }
}
