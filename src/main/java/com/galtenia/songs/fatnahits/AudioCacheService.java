/*
 * Keeps an in-memory map of cached audio items for one current cache file, starts helper services
 * to download files, load and save cache files, and update other cache files, and reacts to the
 * local broadcasts those helpers send back. Requests arrive either as start intents handled in
 * onStartCommand or as AudioCacheApi calls through the binder from onBind, and results go out
 * again as local broadcasts. Downloads are tracked with the activeDownloads counter and the
 * pendingDownloads set. The service stays in the foreground while the counter is above zero, and
 * when it falls back to zero it saves the map if it changed. A static filename-to-map table lets
 * the saver and loader find a map by file name, and a save and a load are kept apart: a load asked
 * for while the same file is being saved waits in queuedFilename until the saver reports back.
 */
package com.galtenia.songs.fatnahits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by action strings in onStartCommand, and as a bound
 * service whose binder wraps this instance, so the AudioCacheApi methods below can be called
 * directly by clients.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Maps from a cache file name to its in-memory map and is shared by the whole process, because
     * it is static. registerCache creates it lazily. startSave registers the map before starting
     * the saver, and that intent carries only the file name.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * The four receivers are created and registered in onCreate only while null, and onDestroy
     * unregisters them and sets them back to null, so each is registered at most once per service
     * instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * The cache file that cacheMap belongs to, and it is empty until switchCurrent sets it.
     * Download intents are tagged with it, and FileDownloaderReceiver compares the tag against it
     * to tell current-file downloads from downloads for other files.
     */
    String currentFilename = "";
    /**
     * Taken in onCreate and used for progress updates, which reuse the foreground notification id
     * so they replace that notification rather than adding one.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Keys whose download this service has started or seen start. The field is null instead of
     * empty: addPending creates it, and every removal site sets it back to null once the last key
     * is gone, so isPending has to check for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of startDownload calls still waiting for an outcome. Each decrement clamps the value
     * at zero and, on reaching zero, saves any changes and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Optional outside listener that internalStatusListener calls after its own broadcast, and
     * only when the field is non-null.
     */
    private StatusListener statusListener;
    /**
     * Holds the name of the file the saver is writing, or is empty. startSave drops a second
     * request for the same name, and only a saver result for this name is acted on.
     */
    private String savingFilename;
    /**
     * Holds the name of the file the loader is reading, or is empty. loadFile ignores a repeat
     * request for it, and cancel and error results count only when they match it.
     */
    private String loadingFilename;
    /**
     * A load that was asked for while the same file was being saved. AudioCacheSaverReceiver
     * starts it once the saver reports back, whatever the outcome.
     */
    private String queuedFilename = "";

    /**
     * Given to every map this service creates or adopts. A successful delete becomes a DELETED
     * broadcast, and a failed one becomes an ERROR broadcast carrying a readable message with the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastFailure(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // cacheMap is the in-memory cache map.
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    // the time when the in-memory hash map changes in any way.
    // used to detect unsaved changes.
    private long lastChangeTime;

    // the time when the in-memory hash map is saved to cache.
    private long lastSaveTime;

    /**
     * Attached to the current map. Every status change stamps lastChangeTime, which is what
     * hasUnsavedChanges compares against lastSaveTime, then broadcasts the change and finally
     * forwards it to statusListener.
     */
    private StatusListener internalStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Builds the notification template once and reuses it. The channel id "audio_cache" matches
     * the channel created in onCreate on Android O and later. The notification is ongoing and
     * alerts only once, so the frequent PROGRESS updates rebuild it without sounding again.
     * startDownload uses it with empty text, and the PROGRESS handler fills in the file name and
     * the progress bar.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading));
            notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder.setTicker("");
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use. Adding a key that is already there changes nothing, so a
     * repeated DOWNLOADING event for a key keeps one entry.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Compares wall-clock milliseconds. For example, a change stamped 5000 against a save stamped
     * 4000 gives true, and once the saver reports SAVED at 6000 the result is false until the next
     * change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;

    }

    /**
     * Always saves under currentFilename. When that name is still empty, startSave returns without
     * doing anything.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Sends a generic ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE extra. The
     * loader and saver failure paths use it, as does a download error that came without a message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.galtenia.songs.fatnahits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galtenia.songs.fatnahits.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like broadcastError, but names the affected key or file and adds a readable message.
     */
    final void broadcastFailure(final String filename, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.galtenia.songs.fatnahits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galtenia.songs.fatnahits.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.galtenia.songs.fatnahits.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum constant name, because an Intent extra cannot hold the enum
     * itself.
     */
    final void broadcastStatusChange(final String key, final CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.galtenia.songs.fatnahits.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galtenia.songs.fatnahits.extra.STATUS", status.name());
        intent.putExtra("com.galtenia.songs.fatnahits.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED, DELETED, DOWNLOADING and ALREADY_IN_CACHE all use the same pair of extras:
     * FROM_URI holds the key and TO_PATH holds the local file path.
     */
    final void broadcastDownloaded(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.galtenia.songs.fatnahits.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galtenia.songs.fatnahits.extra.FROM_URI", key);
        intent.putExtra("com.galtenia.songs.fatnahits.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.galtenia.songs.fatnahits.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galtenia.songs.fatnahits.extra.FROM_URI", key);
        intent.putExtra("com.galtenia.songs.fatnahits.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load and also after a merge-and-delete load, always with the name of the
     * file that was read.
     */
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.galtenia.songs.fatnahits.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galtenia.songs.fatnahits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both a cancelled save and a cancelled load, so the FILENAME extra is the only thing
     * that tells which file was involved.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.galtenia.songs.fatnahits.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galtenia.songs.fatnahits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set in onCreate. Every broadcast helper and every register call uses it, so none of them may
     * run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Reads the flag "notfound_" plus the file name from the private preferences file
     * "AudioCacheService". The result is false for an empty name or a flag that was never set. The
     * name must not be null, because length() is called on it first.
     */
    static boolean isNotFound(final Context context, final String filename) {
        if (filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Sets the same flag that isNotFound reads. apply() writes the value in the background, but
     * later reads in this process already see it. A null or empty name is ignored.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty name, a null map, or a file that is already being saved.
     * The map is registered under the file name before the saver starts, so the saver can find it.
     * Calling this for a different file while a save is running replaces savingFilename, and the
     * earlier saver's result then no longer matches and is ignored. ContextCompat starts a
     * foreground service on Android O and later, and a plain service before that.
     */
    private void startSave(final String filename, final AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache != null) {
            if (filename.equals(savingFilename)) {
                return;
            }

            final Intent newIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            newIntent.putExtra("com.galtenia.songs.fatnahits.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, newIntent);
        }
    }

    /**
     * Handles the saver's three outcomes: SAVED, CANCELLED and ERROR. Each counts only when its
     * file name matches savingFilename. Each one clears savingFilename and then starts a load that
     * was queued for that file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.galtenia.songs.fatnahits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime forward. After a cancelled or
                    // failed save, hasUnsavedChanges stays true and the next saveIfChanged tries
                    // again.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(filename);
                    // This has to be cleared before loadFile below runs. Otherwise loadFile would
                    // see the queued name equal to savingFilename and park it in queuedFilename
                    // again instead of loading it.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.galtenia.songs.fatnahits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.galtenia.songs.fatnahits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    final void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.galtenia.songs.fatnahits.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galtenia.songs.fatnahits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.galtenia.songs.fatnahits.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galtenia.songs.fatnahits.extra.FROM_URI", key);
        intent.putExtra("com.galtenia.songs.fatnahits.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles FileDownloader progress and outcome broadcasts. An event is used when its
     * AUDIO_CACHE_FILENAME tag matches the current file, or when the current map already reports
     * the key as downloaded. A finished download tagged with some other file is also handed to
     * AudioCacheUpdater, so that file's cache gets updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.AUDIO_CACHE_FILENAME");
            // A missing tag gives false, so such an event is used only when the current map
            // already holds the key as downloaded.
            final boolean isCurrentFilename = filename != null && filename.equals(currentFilename);
            // Marks the item DOWNLOADING and records the key as pending, so a later startDownload
            // for the same key returns early and the outcome handlers know this service counted
            // it.
            if ("com.galtenia.songs.fatnahits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFilename || cacheMap.isDownloaded(key)) {
                        final String path = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPending(key);
                        broadcastDownloading(key, path);
                    }
                }

            }
            if ("com.galtenia.songs.fatnahits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFilename || cacheMap.isDownloaded(key)) {
                        final String path = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.TO_PATH");
                        // A completed download is pinned before its status changes. The status
                        // change stamps lastChangeTime, so the pin is saved along with it.
                        cacheMap.setPinned(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.galtenia.songs.fatnahits.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The autoplay PendingIntent arrives as an extra on the downloader's
                            // broadcast and is fired here. If its owner has cancelled it, send
                            // throws CanceledException, which is ignored and does not stop the
                            // rest of the bookkeeping.
                            PendingIntent i = intent.getParcelableExtra("com.galtenia.songs.fatnahits.extra.AUTOPLAY_INTENT");
                            if (i != null) {
                                try {
                                    i.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // This has to be worked out before the key is removed from
                        // pendingDownloads below, because isPending would return false afterwards
                        // and the count would never go down.
                        boolean decrementActiveDownloads = isCurrentFilename || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (decrementActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // Passing true also removes the progress notification.
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache file is sent to AudioCacheUpdater with
                    // all the original extras plus explicit file name, key and path, so autoplay
                    // data still reaches AudioCacheUpdaterReceiver. This runs whether or not the
                    // block above handled the event, and only when the file name, key and path are
                    // all non-empty.
                    if (!isCurrentFilename) {
                        final String path = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent newIntent = new Intent("com.galtenia.songs.fatnahits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                newIntent.putExtras(intent.getExtras());
                            }
                            newIntent.putExtra("com.galtenia.songs.fatnahits.extra.AUDIO_CACHE_FILENAME", filename);
                            newIntent.putExtra("com.galtenia.songs.fatnahits.extra.KEY", key);
                            newIntent.putExtra("com.galtenia.songs.fatnahits.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                        }
                    }
                }
            } else if ("com.galtenia.songs.fatnahits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Turns TO_PATH into the last path segment for the notification text. For example,
                // "/data/songs/a.mp3" splits at the final '/' and shows "a.mp3". A path with
                // neither '/' nor '\' is shown whole, and a missing path shows empty text.
                final String key = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFilename || cacheMap.isDownloaded(key)) {
                        final long progressBytes = intent.getLongExtra("com.galtenia.songs.fatnahits.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.galtenia.songs.fatnahits.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.TO_PATH");
                        String shownName = "";
                        if (path != null) {
                            int sep = path.lastIndexOf('/');
                            if (sep < 0) {
                                sep = path.lastIndexOf('\\');
                            }
                            shownName = sep < 0 ? path : path.substring(sep + 1);
                        }
                        // Uses the same id as startForeground, so each update replaces the
                        // foreground notification instead of adding another.
                        Notification notification = getNotificationBuilder()
                                .setContentText(shownName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // notificationId is a unique int for each notification that you must define
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.galtenia.songs.fatnahits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download always gets the CANCELLED status, but the counter goes down
                // only when this service counted the download: it belongs to the current file or
                // its key is still pending.
                final String key = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFilename || cacheMap.isDownloaded(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        if (isCurrentFilename || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.galtenia.songs.fatnahits.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFilename || cacheMap.isDownloaded(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        // When the downloader supplies a message, it is forwarded in the FILE
                        // extra of the ERROR broadcast. Without one, broadcastError sends an empty
                        // FILE extra. In both cases the counter is handled the same way as for a
                        // cancel.
                        final String message = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.galtenia.songs.fatnahits.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.galtenia.songs.fatnahits.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFilename || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of the SET_DOWNLOADED updates that FileDownloaderReceiver starts for
     * downloads tagged with another cache file. The counter goes down here only for keys that are
     * still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.galtenia.songs.fatnahits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.galtenia.songs.fatnahits.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent i = intent.getParcelableExtra("com.galtenia.songs.fatnahits.extra.AUTOPLAY_INTENT");
                        if (i != null) {
                            try {
                                i.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // A key is still pending here only if FileDownloaderReceiver skipped its
                    // DOWNLOADED event, which happens when the current map does not report the key
                    // as downloaded. If that handler already removed the key and counted it down,
                    // this branch only broadcasts, so the count is not taken twice.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.galtenia.songs.fatnahits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.galtenia.songs.fatnahits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results. With MERGE_AND_DELETE set, a loaded file is folded into the
     * current map and then deleted. Without it, a loaded file becomes the current map, but only
     * when it is the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.galtenia.songs.fatnahits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean loaded = false;
                    // In a merge, the loaded map found in caches takes in the current map's
                    // entries through mergeFrom and then replaces cacheMap under currentFilename.
                    // The source file is then deleted, flagged as not found, and dropped from
                    // caches. Nothing happens if the loaded file is the current one or its map
                    // cannot be found.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.galtenia.songs.fatnahits.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    // The adopted map gets this service's listeners, so its
                                    // deletes and status changes reach the broadcasts and
                                    // lastChangeTime like those of a map created here.
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = internalStatusListener;
                                    if (cache != cacheMap && cacheMap != null) {
                                        cache.mergeFrom(cacheMap);
                                    }
                                    cacheMap = cache;
                                    // Registers the merged map as the entry for the current file,
                                    // so a later save of currentFilename writes the merged
                                    // contents.
                                    registerCache(currentFilename, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously through
                                // FileDeleter, and its result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                            // do nothing
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0) {
                                    if (caches != null) {
                                        caches.remove(filename);
                                    }
                                }
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // Stamping a change makes hasUnsavedChanges true, so the next
                            // saveIfChanged writes the merged map to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Only a load of the current file is adopted. switchCurrent with true
                        // takes the loaded map from caches and merges the outgoing map into it.
                        // loadingFilename is still set during that call, so a loadFile made from
                        // inside switchCurrent for this same name is ignored.
                        if (filename.equals(currentFilename)) {
                            switchCurrent(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.galtenia.songs.fatnahits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.galtenia.songs.fatnahits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.galtenia.songs.fatnahits.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.galtenia.songs.fatnahits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Loader errors during a merge are dropped without a broadcast. A normal load
                // reports an error only when the name matches loadingFilename.
                final String filename = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.galtenia.songs.fatnahits.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // do nothing
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }


    /**
     * Safe to call with a null key or with no set, and returns false in either case.
     */
    final boolean isPending(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Each bind returns a new binder that wraps this service, so clients call the AudioCacheApi
     * methods directly on this instance.
     */
    @Override
    public IBinder onBind(final Intent i) {
        return new AudioCacheServiceBinder<>(this);
    }

    /**
     * Returning true tells Android to call onRebind when new clients bind after all earlier ones
     * have unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * The broadcast manager and notification manager are obtained first, because everything else
     * here and every receiver depends on them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel id has to match the one in getNotificationBuilder. Low importance with
            // no lights, vibration or badge keeps download progress quiet, and the secret
            // visibility hides it on the lock screen.
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer has already created a map, so this replaces it only when it is
        // null or the shared EMPTY map. The status listener is attached either way.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = internalStatusListener;

        if (fileDownloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.galtenia.songs.fatnahits.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.galtenia.songs.fatnahits.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.galtenia.songs.fatnahits.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.galtenia.songs.fatnahits.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.galtenia.songs.fatnahits.FileDownloader.broadcast.ERROR");
            // Intents that carry CATEGORY_DEFAULT only match a filter that lists it, and this
            // service's own broadcasts add that category. For that reason every filter here
            // declares it.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galtenia.songs.fatnahits.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.galtenia.songs.fatnahits.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.galtenia.songs.fatnahits.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in progress, so the first startSave for any file is
                // accepted.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.galtenia.songs.fatnahits.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.galtenia.songs.fatnahits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.galtenia.songs.fatnahits.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.galtenia.songs.fatnahits.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.galtenia.songs.fatnahits.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.galtenia.songs.fatnahits.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.galtenia.songs.fatnahits.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * A null map removes the entry, and an empty or null name is ignored. The table is a
     * ConcurrentHashMap, so lookups from other threads see complete entries.
     */
    public static void registerCache(String filename, AudioCacheMap source) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches != null) {
            if (source != null) {
                caches.put(filename, source);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty or null name, before any map has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * The receivers are unregistered first, so no helper result reaches a service that is shutting
     * down. A save started by saveIfChanged here therefore reports back to no receiver of this
     * instance. The listeners are then detached because the map can stay referenced from caches
     * after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returns an empty path, false or CacheItem.empty() when no map is present, for example after
     * onDestroy.
     */
    @Override
    public String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    public boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    @Override
    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);

        }
        return CacheItem.empty();
    }

    /**
     * Dispatches on the intent's action, which must be non-null. START does nothing beyond
     * starting the service and running onCreate, and SET_ITEM is accepted but ignored.
     * START_NOT_STICKY means Android does not recreate the service after killing it unless start
     * requests are still pending.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.galtenia.songs.fatnahits.AudioCache.action.START")) {
        } else if (action.equals("com.galtenia.songs.fatnahits.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.FILENAME");
            // When the intent names no file, the current file is used. If both are empty,
            // startSave receives an empty or null name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.galtenia.songs.fatnahits.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED turns this into a conditional save, decided by comparing
            // lastChangeTime with lastSaveTime.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                save(filename);
            }
        } else if (action.equals("com.galtenia.songs.fatnahits.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.galtenia.songs.fatnahits.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.galtenia.songs.fatnahits.AudioCache.action.DOWNLOAD")) {
            final String key = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.galtenia.songs.fatnahits.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.galtenia.songs.fatnahits.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.galtenia.songs.fatnahits.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.galtenia.songs.fatnahits.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.FROM_URI");
            deleteDownload(key);
        }
        return START_NOT_STICKY;
    }

    /**
     * Makes the named file current. If caches has no map for it, a fresh empty map becomes
     * current, is registered, and a load is requested; the result later arrives as LOADED for this
     * name. Otherwise the registered map is adopted, gets this service's listeners, and, when
     * newFilename is true and it differs from the outgoing map, has mergeFrom called with that
     * outgoing map.
     */
    final void switchCurrent(final String filename, boolean newFilename) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = internalStatusListener;
            registerCache(filename, cacheMap);
            loadFile(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = internalStatusListener;
            if (newFilename && cacheMap != null) {
                if (cache != cacheMap) {
                    cache.mergeFrom(cacheMap);
                }
            }
            cacheMap = cache;
        }
        // Set after any loadFile call above, but the loader answers asynchronously, so its LOADED
        // result still finds this name as currentFilename.
        currentFilename = filename;
    }

    final void loadFile(final String filename) {
        // A second request for the file already being loaded is ignored until the loader reports
        // back and loadingFilename is cleared. A request for the file being saved is parked in
        // queuedFilename until the saver reports back.
        if (filename != null && filename.equals(savingFilename)) {
            queuedFilename = filename;
        } else if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent newIntent = new Intent(this, AudioCacheLoader.class);
            newIntent.putExtra("com.galtenia.songs.fatnahits.extra.FILENAME", filename);
            // Set before the loader starts, so a second call made before the loader answers is
            // treated as a repeat.
            loadingFilename = filename;
            startService(newIntent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Saves the current map under the given name. startSave also registers the map under that name
     * in caches.
     */
    final void save(final String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Both setters do nothing when there is no map. Through the map's status listener, a status
     * change also stamps lastChangeTime and broadcasts.
     */
    @Override
    public final void setProgress(final String key, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setStatus(final String key, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Returns true when the key is already pending, when the file is already cached and present,
     * or when a download was started. It returns false for a null or empty key, a missing map, or
     * no connection. A pending key returns before the counter or the foreground state is touched,
     * so a repeat request neither adds a count nor shows the notification again.
     */
    @Override
    public final boolean startDownload(final String key,
                                       final boolean overwrite, final boolean autoplay,
                                       final PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // activeDownloads counts every call that gets past the pending check; a call that returns
        // early because the file is already cached or that fails a check takes its count back
        // here, and the receivers decrement it for the rest. Each decrement path clamps it at
        // zero before saving and leaving the foreground.
        activeDownloads++;
        // notificationId is a unique int for each notification that you must define
        startForeground(R.id.audio_download_notification, notification);
        // The foreground notification is shown before the argument checks; a null or empty key or
        // a missing map leaves the foreground again below.
        if (cacheMap != null && key != null && key.length() > 0) {
            // With overwrite set, the cache check is skipped and the file is downloaded again.
            // Without it, an item that is cached but whose file is missing from disk also falls
            // through to a fresh download.
            if (!overwrite) {
                if (cacheMap.isCached(key)) {
                    final String path = cacheMap.getFilePath(key);
                    File file = new File(path);
                    if (file.exists()) {
                        // A hit is answered right away with READY and an ALREADY_IN_CACHE
                        // broadcast carrying the key and path, and its count is taken back at
                        // once.
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                        final Intent cachedIntent = new Intent();
                        cachedIntent.setAction("com.galtenia.songs.fatnahits.AudioCache.broadcast.ALREADY_IN_CACHE");
                        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cachedIntent.putExtra("com.galtenia.songs.fatnahits.extra.FROM_URI", key);
                        cachedIntent.putExtra("com.galtenia.songs.fatnahits.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(cachedIntent);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        return true;
                    }
                }
            }
            // When the connection check fails, control falls through to the final decrement and
            // the method returns false, without any status change.
            if (ConnectionChecker.isConnected()) {
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                // The directory is created before a path is chosen inside it. The new path is
                // stored on the item and read back, so the downloader writes to exactly the path
                // the map records.
                File file = new File(cacheMap.getDirectory());
                file.mkdirs();
                String path = cacheMap.createFilePath(key);
                cacheMap.setFilePath(key, path);
                final Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.galtenia.songs.fatnahits.extra.FROM_URI", key);
                i.putExtra("com.galtenia.songs.fatnahits.extra.TO_PATH", cacheMap.getFilePath(key));
                i.putExtra("com.galtenia.songs.fatnahits.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.galtenia.songs.fatnahits.extra.AUTOPLAY", autoplay);
                // The current file name is the tag that FileDownloaderReceiver later matches. A
                // download started before a switch of current file therefore ends up with
                // AudioCacheUpdater.
                i.putExtra("com.galtenia.songs.fatnahits.extra.AUDIO_CACHE_FILENAME", currentFilename);
                i.putExtra("com.galtenia.songs.fatnahits.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    i.putExtra("com.galtenia.songs.fatnahits.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the cache check above is skipped.
                i.putExtra("com.galtenia.songs.fatnahits.extra.OVERWRITE", false);
                // The downloader receives text/html as a MIME type to refuse.
                ArrayList<String> prohibitMIMEs = new ArrayList<>();
                prohibitMIMEs.add("text/html");
                i.putStringArrayListExtra("com.galtenia.songs.fatnahits.extra.UNACCEPTABLE_MIME_TYPES", prohibitMIMEs);
                startService(i);
                // The key becomes pending right after the downloader is started. A second
                // startDownload for it then returns early until an outcome handler removes it.
                addPending(key);
                return true;
            }
        }
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Same as startDownload with no overwrite and no autoplay.
     */
    @Override
    public final boolean downloadFile(final String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Needs a map, a non-empty key, a working connection and a cached item; otherwise it returns
     * false. It returns true for any cached item, including one whose stored path is empty, in
     * which case nothing is changed.
     */
    @Override
    public final boolean deleteDownload(final String key) {
        if (cacheMap != null && key != null && key.length() > 0 &&
                ConnectionChecker.isConnected()) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The file is deleted asynchronously. On success the item is unpinned, set
                        // to READY and a DELETED broadcast is sent; on failure an ERROR broadcast
                        // carries a message with the path.
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onResult(boolean success) {
                                if (success) {
                                    cacheMap.setPinned(key, false);
                                    cacheMap.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastFailure(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    } else {
                        // When the file is already gone, the item is unpinned and reset at once,
                        // and no DELETED broadcast is sent.
                        cacheMap.setPinned(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Pinning is the mark that a DOWNLOADED event sets and deleteDownload clears. It does nothing
     * when there is no map.
     */
    @Override
    public final void setPinned(final String key, final boolean pin) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, pin);
        }
    }

}
