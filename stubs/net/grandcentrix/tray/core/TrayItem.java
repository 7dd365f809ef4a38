// Stand-in for the grandcentrix Tray library (not served); see the class comment.
package net.grandcentrix.tray.core;

/**
 * Stand-in for grandcentrix Tray's TrayItem: one stored key and its value.
 */
public class TrayItem {
    private final String key;
    private final String value;

    public TrayItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String key() {
        return key;
    }

    public String value() {
        return value;
    }
}
