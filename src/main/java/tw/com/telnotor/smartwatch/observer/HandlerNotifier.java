package tw.com.telnotor.smartwatch.observer;

import android.os.Handler;

/**
 * Runs notify actions on the caller's thread, or posts them to a handler's thread when one is
 * given.
 */
public class HandlerNotifier<ObserverT> {
    private final Handler handler;

    public interface NotifyAction<ObserverT> {
        void onNotify(ObserverT observer);
    }

    /**
     * A null handler makes dispatch call actions synchronously.
     */
    public HandlerNotifier(Handler handler) {
        this.handler = handler;
    }

    // Hands this instance to the action, right away or on the handler's thread when one is set.
    protected final void dispatch(NotifyAction<ObserverT> notifyAction) {
        if (handler == null)
            notifyAction.onNotify((ObserverT) this);
        else
            handler.post(() -> notifyAction.onNotify((ObserverT) HandlerNotifier.this));
    }
}
