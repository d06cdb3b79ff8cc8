/*
 * Plays one audio file at a time with a MediaPlayer and keeps the latest playlist handed over by
 * other code in a static field. Each ACTION_PLAY replaces any current player with a new one,
 * prepared synchronously on the given path. Failure or the end of playback releases the player and
 * stops the service.
 */
package com.brivoro.AnimeRingtone;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays ringtones. The playlist services hand it the playlist it plays from; the player screen
 * hands it each loaded file to play (ACTION_PLAY with EXTRA_PATH). It stops when the file ends.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.brivoro.AnimeRingtone.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.brivoro.AnimeRingtone.AudioService.extra.PATH";

    /**
     * Volatile so a playlist set on one thread is seen by readers on another.
     */
    static volatile Playlist playlist;

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // Releasing first means two players never play at once.
            release();
            player = new MediaPlayer();
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                player.setOnCompletionListener(this);
                // prepare blocks until the file is ready, on the thread that runs onStartCommand.
                player.prepare();
                player.start();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                release();
                stopSelf();
            }
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        release();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    private void release() {
        if (player != null) player.release();
        // Nulling the field makes a second release do nothing.
        player = null;
    }
}
