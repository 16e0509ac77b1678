/*
 * Plays one audio stream at a time with a MediaPlayer: each PLAY command releases the current
 * player and prepares a new one for the given URI, which starts once it is prepared. The service
 * stops itself when a song completes or when setting up the stream throws, and it offers no
 * binding. Static maps also hold the playlists registered by id and the ids of the playlists that
 * have been expanded; both live as long as the process.
 */
package com.galtenia.songs.fatnahits;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the song the activity has resolved, and keeps the playlists the playlist manager hands it.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.galtenia.songs.fatnahits.AudioService.action.PLAY";
    static final String EXTRA_URI = "com.galtenia.songs.fatnahits.AudioService.extra.URI";

    /**
     * Keyed by playlist id, so registering a playlist with the same id replaces the one held
     * before.
     */
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();
    private static final Set<String> expandedPlaylists = ConcurrentHashMap.newKeySet();

    MediaPlayer player;

    static void registerPlaylist(Playlist playlist) {
        playlists.put(playlist.id, playlist);
    }

    /** Registers the playlist and records that its songs have been expanded from the resources. */
    static void markExpanded(Playlist playlist) {
        registerPlaylist(playlist);
        expandedPlaylists.add(playlist.id);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_URI));
        }
        // A service killed with no pending command is not restarted, so playback does not resume
        // by itself.
        return START_NOT_STICKY;
    }

    private void play(String uri) {
        // The previous player is released first, so starting a new song stops the one playing.
        release();
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // Preparation is asynchronous, so playback starts in the prepared callback rather than
        // right after prepareAsync.
        player.setOnPreparedListener(MediaPlayer::start);
        // The service stops once a song ends; its onDestroy then releases the player.
        player.setOnCompletionListener(mp -> stopSelf());
        try {
            player.setDataSource(uri);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            release();
            stopSelf();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
