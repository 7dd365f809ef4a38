/*
 * Converts one value of type T into a value of type R.
 */
package tw.com.telnotor.smartwatch.helpers;

public interface Transformer<T, R> {
    R transform(T src);
}
