/*
 * Background service that loops a silent audio resource for as long as it runs. onCreate builds
 * the looping player, and each start command starts playback on a new thread and returns
 * START_STICKY. onDestroy stops and releases the player, then starts the service again. The
 * service offers no binding.
 */
package tw.com.telnotor.smartwatch.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import tw.com.telnotor.smartwatch.foxter.R;

public class PlayerMusicService extends Service {
    private static final String TAG = PlayerMusicService.class.getSimpleName();
    private MediaPlayer mediaPlayer;

    private void playMusic() {
        if (mediaPlayer != null) {
            Log.d(TAG, "Play background music");
            mediaPlayer.start();
        }
    }

    private void stopMusic() {
        if (mediaPlayer != null) {
            Log.d(TAG, "Stop background music");
            mediaPlayer.stop();
            // After release the player cannot be started again; a new player comes only from the
            // next onCreate.
            mediaPlayer.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Start Service");
        mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.silence);
        mediaPlayer.setLooping(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopMusic();
        Log.d(TAG, "Stop service");
        startService(new Intent(getApplicationContext(), PlayerMusicService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                playMusic();
            }
        }).start();
        return START_STICKY;
    }
}
