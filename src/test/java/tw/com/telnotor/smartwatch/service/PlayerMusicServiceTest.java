/*
 * Checks PlayerMusicService under Robolectric: starting it gets a MediaPlayer that ends up started
 * and looping, and destroying it releases the player and queues a new start of the same service.
 * The created player is captured through the shadow's create listener, because the service builds
 * it itself. Playback starts on another thread, so the test polls the player's state in real time
 * before asserting.
 */
package tw.com.telnotor.smartwatch.service;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerMusicServiceTest {
    /** A start loops the silent sound; a destroy releases the player and starts the service again. */
    @Test
    public void loopsSilenceAndRestartsItself() throws InterruptedException {
        // Robolectric's MediaPlayer shadow needs media info for a data source; this answers every
        // source with a 500 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // A one-element array lets the lambda hand the created player out, since lambdas capture
        // only effectively final locals.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);

        // create then onStartCommand with flags 0 and start id 1.
        ServiceController<PlayerMusicService> service = Robolectric.buildService(PlayerMusicService.class).create().startCommand(0, 1);
        // Waits up to 500 × 10 ms = 5 s of real time for the player to reach STARTED.
        for (int i = 0; i < 500 && shadowOf(player[0]).getState() != ShadowMediaPlayer.State.STARTED; i++)
            Thread.sleep(10); // playMusic runs on a thread of its own
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
        assertTrue(player[0].isLooping());

        service.destroy();
        // END is the shadow's state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
        // The service asked to be started again as it was destroyed.
        assertEquals(PlayerMusicService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
