/*
 * Stand-in for the tamir7 Contacts library (com.github.tamir7.contacts), which is not served: only the members
 * the app calls, reading ContactsContract through the application's ContentResolver.
 */
package com.github.tamir7.contacts;

import android.content.Context;

public final class Contacts {
    private static Context context;

    private Contacts() {
    }

    public static void initialize(Context context) {
        Contacts.context = context.getApplicationContext();
    }

    public static Query getQuery() {
        return new Query(context.getContentResolver());
    }
}
