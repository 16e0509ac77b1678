/*
 * Saves the cache map registered under the intent's FILENAME to that file, on the IntentService
 * worker thread and as a foreground service. The map is looked up with AudioCacheService.getCache;
 * when none is registered, or the save throws an IOException, the ERROR action stays. Each request
 * ends with a SAVED, CANCELLED or ERROR local broadcast that carries the filename. onDestroy sets
 * the cancel flag to stop a save in progress, and workNotification is shared with
 * AudioCacheUpdater.
 */
package com.galtenia.songs.fatnahits;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under the intent's FILENAME to that file, in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread sets it and onDestroy reads it on the main thread.
     */
    private volatile Cancellable cancellation;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Null when no save has started; otherwise the running save sees the flag and stops at the
        // next entry.
        if (cancellation != null) {
            cancellation.cancel();
        }
        super.onDestroy();
    }

    /** The notification of the cache's file work, shown while a saver or updater runs in the foreground. */
    static Notification workNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service runs in the foreground for the duration of each save and leaves it at the
        // end of the request.
        startForeground(R.id.audio_cache_notification, workNotification(this));
        String filename = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // The default action, kept when no map is registered or the save throws.
        String action = "com.galtenia.songs.fatnahits.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            cancellation = new CancelFlag();
            try {
                // save returns false when it was cancelled, which maps to CANCELLED.
                action = cache.save(this, filename, cancellation)
                        ? "com.galtenia.songs.fatnahits.AudioCacheSaver.broadcast.SAVED"
                        : "com.galtenia.songs.fatnahits.AudioCacheSaver.broadcast.CANCELLED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galtenia.songs.fatnahits.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
        // true removes the notification together with the foreground state.
        stopForeground(true);
    }
}
