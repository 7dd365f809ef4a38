package tw.com.telnotor.smartwatch.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

/**
 * Counts the unread messages in the SMS inbox that arrived after the last reset(). Needs READ_SMS.
 */
public class SmsTracker {
    private final ContentResolver resolver;
    private long since = 0;

    public SmsTracker(Context context) {
        resolver = context.getContentResolver();
    }

    public int getCount() {
        try (Cursor cursor = resolver.query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{Telephony.Sms._ID},
                Telephony.Sms.READ + " = 0 AND " + Telephony.Sms.DATE + " > ?", new String[]{String.valueOf(since)}, null)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    public void reset() {
        since = System.currentTimeMillis();
    }
}
