package tw.com.telnotor.smartwatch;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.telnotor.smartwatch.foxter.R;
import tw.com.telnotor.smartwatch.ui.MainActivity;
import tw.com.telnotor.smartwatch.ui.SplashFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsSplashUnderWusaApplicationWithoutAWatch() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(WusaApplication.class, context.getClass());
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        AppCompatActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(String.valueOf(content), content instanceof SplashFragment);
    }
}
