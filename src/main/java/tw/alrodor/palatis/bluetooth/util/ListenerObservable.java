/*
 * Keeps observers without duplicates; register and unregister lock the instance, and
 * forEachObserver copies the list under the same lock, then calls each observer outside it.
 */
package tw.alrodor.palatis.bluetooth.util;

import java.util.ArrayList;

/**
 * A list of listeners that can be walked safely while listeners add or remove themselves.
 */
public class ListenerObservable<T> {
    public interface ObserverAction<T> {
        void call(T observer);
    }

    private final ArrayList<T> observers = new ArrayList<>();

    public synchronized void registerObserver(T observer) {
        if (!observers.contains(observer))
            observers.add(observer);
    }

    public synchronized void unregisterObserver(T observer) {
        observers.remove(observer);
    }

    public void forEachObserver(ObserverAction<T> action) {
        final ArrayList<T> copy;
        synchronized (this) {
            // Actions may register or unregister during the walk; the copy keeps those changes for
            // the next call.
            copy = new ArrayList<>(observers);
        }
        for (T observer : copy)
            action.call(observer);
    }
}
