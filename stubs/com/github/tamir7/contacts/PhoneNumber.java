/*
 * Stand-in for the tamir7 Contacts library (com.github.tamir7.contacts), which is not served: one phone number of
 * a contact. Type follows the order of ContactsContract's Phone.TYPE_* values, with UNKNOWN last.
 */
package com.github.tamir7.contacts;

public final class PhoneNumber {
    public enum Type {
        CUSTOM, HOME, MOBILE, WORK, FAX_WORK, FAX_HOME, PAGER, OTHER, CALLBACK, CAR, COMPANY_MAIN, ISDN, MAIN,
        OTHER_FAX, RADIO, TELEX, TTY_TDD, WORK_MOBILE, WORK_PAGER, ASSISTANT, MMS, UNKNOWN;

        static Type fromValue(int value) {
            return value >= 0 && value < UNKNOWN.ordinal() ? values()[value] : UNKNOWN;
        }
    }

    private final String number;
    private final Type type;
    private final String label;

    PhoneNumber(String number, Type type, String label) {
        this.number = number;
        this.type = type;
        this.label = label;
    }

    public String getNumber() {
        return number;
    }

    public Type getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }
}
