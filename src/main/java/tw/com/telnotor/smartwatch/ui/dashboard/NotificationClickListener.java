/*
 * Forwards a click on a notification row to that row's NotificationViewHolder.onItemClick. Each
 * call to of() builds a new listener around the given holder, and the listener keeps that holder
 * for its whole lifetime.
 */
package tw.com.telnotor.smartwatch.ui.dashboard;

import android.view.View;

final class NotificationClickListener implements View.OnClickListener {
    static View.OnClickListener of(WatchSettingsFragment.NotificationAdapter.NotificationViewHolder holder) {
        return new NotificationClickListener(holder);
    }

    private final WatchSettingsFragment.NotificationAdapter.NotificationViewHolder holder;

    private NotificationClickListener(WatchSettingsFragment.NotificationAdapter.NotificationViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        holder.onItemClick(view);
    }
}
