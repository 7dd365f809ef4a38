/*
 * Keeps a list of observers on top of android.database.Observable and notifies them through a
 * caller-supplied action. Registering twice or unregistering an unknown observer does nothing.
 */
package tw.com.telnotor.smartwatch.observer;

import android.database.Observable;

public abstract class ObserverRegistry<ObserverT> extends Observable<ObserverT> {
    public interface ObserverAction<ObserverT> {
        void onNotify(ObserverT observer);
    }

    // Call to all current observers.
    protected synchronized void dispatchToObservers(ObserverAction<ObserverT> action) {
        // Walks from the last entry down, so an action that unregisters its own observer does not
        // cause the next one to be skipped.
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            action.onNotify(mObservers.get(i));
        }
    }

    @Override
    public synchronized void registerObserver(ObserverT observer) {
        try {
            super.registerObserver(observer);
        } catch (IllegalStateException e) {
            // Ignored: the observer is already registered.
        }
    }

    @Override
    public synchronized void unregisterObserver(ObserverT observer) {
        try {
            super.unregisterObserver(observer);
        } catch (IllegalStateException e) {
            // Ignored: the observer is not registered.
        }
    }
}
