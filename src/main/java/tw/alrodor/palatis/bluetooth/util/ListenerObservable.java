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
            copy = new ArrayList<>(observers);
        }
        // newest first, so a listener added for one event hears it before the standing ones
        for (int i = copy.size() - 1; i >= 0; i--)
            action.call(copy.get(i));
    }
}
