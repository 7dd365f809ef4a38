/*
 * Casts to the given type, returning null instead of throwing on a mismatch.
 */
package tw.com.telnotor.smartwatch.helpers;

public final class SafeCast {
    public static <T> T castOrNull(Object obj, Class<T> clazz) {
        try {
            return clazz.cast(obj);
        } catch (ClassCastException e) {
            return null;
        }
    }
}
