package tw.com.telnotor.smartwatch;

import android.media.AudioManager;
import android.media.RingtoneManager;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's host in the tests (robolectric.properties names it): WusaApplication on a phone that has a
 * notification sound and its alarm volume up, as a phone has, so DeviceConnectionManager gets its ringtone.
 */
public class HostApplication extends WusaApplication {
    @Override
    public void onCreate() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        super.onCreate();
    }
}
