/*
 * Marks one song as downloaded in a named cache file and saves that file, on the IntentService
 * worker thread and as a foreground service. An action other than SET_DOWNLOADED leaves the
 * foreground and does nothing else. The map is taken from AudioCacheService.getCache when one is
 * registered for the file; otherwise it is loaded from the file, or started empty when there is no
 * file. The key is given the path, the pinned flag and the DOWNLOADED status, and the map is
 * saved. The outcome goes out as a SAVED, CANCELLED or ERROR broadcast that carries the request's
 * extras.
 */
package com.galtenia.songs.fatnahits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one, in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager broadcaster;
    private volatile Cancellable cancellation;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancellation != null) {
            cancellation.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.workNotification(this));
        // Leaves the foreground before returning, so an unknown action leaves no notification
        // behind and sends no broadcast.
        if (!"com.galtenia.songs.fatnahits.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            stopForeground(true);
            return;
        }
        String filename = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.KEY");
        String path = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.PATH");
        // Created before the load, so a cancel from onDestroy also stops the load at its next
        // entry.
        cancellation = new CancelFlag();
        // Stays the action when the load or the save throws an IOException.
        String action = "com.galtenia.songs.fatnahits.AudioCacheUpdater.broadcast.ERROR";
        try {
            // A map that is registered for the file is updated in place, so its next save keeps
            // the download; otherwise the file is read, or started anew when there is none.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(null);
                try {
                    cache.load(this, filename, cancellation);
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            cache.setFilePath(key, path);
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // A cancel before the save skips it, and a save cancelled midway returns false; both
            // give CANCELLED.
            action = !cancellation.isCancelled() && cache.save(this, filename, cancellation)
                    ? "com.galtenia.songs.fatnahits.AudioCacheUpdater.broadcast.SAVED"
                    : "com.galtenia.songs.fatnahits.AudioCacheUpdater.broadcast.CANCELLED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the same filename, key and path that were requested, so they can tell
        // which download was recorded.
        broadcast.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(broadcast);
        stopForeground(true);
    }
}
