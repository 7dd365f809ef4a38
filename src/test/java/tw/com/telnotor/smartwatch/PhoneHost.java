package tw.com.telnotor.smartwatch;

import android.os.Binder;
import android.os.ServiceManager;

import com.android.internal.telephony.ISms;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Proxy;

/**
 * The phone that Robolectric hosts the app on has sounds and an SMS service, as a phone has: without them
 * RingtoneManager gives DeviceConnectionManager no notification ringtone, and SmsManager cannot divide a message
 * (Robolectric's SmsManager shadow records what is sent). Set up before WusaApplication is created, in every test
 * and in the start.
 */
public class PhoneHost implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Binder sms = new Binder();
        sms.attachInterface((ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? sms : method.getReturnType() == int.class ? 1 : null),
                ISms.class.getName());
        ServiceManager.addService("isms", sms);
    }
}
