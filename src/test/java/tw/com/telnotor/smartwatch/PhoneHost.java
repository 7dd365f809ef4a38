package tw.com.telnotor.smartwatch;

import android.telephony.SmsManager;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone that Robolectric hosts the app on has sounds and an SMS subscription, as a phone has: without them
 * RingtoneManager gives DeviceConnectionManager no notification ringtone, and SmsManager cannot divide a message
 * (Robolectric's SmsManager shadow records what is sent). Set up before WusaApplication is created, in every test
 * and in the start.
 */
public class PhoneHost implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
    }
}
