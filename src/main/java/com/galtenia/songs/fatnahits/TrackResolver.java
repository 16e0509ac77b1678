package com.galtenia.songs.fatnahits;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;

/**
 * Finds what to play for a song, the downloaded file before the address, and reads its tags.
 */
public class TrackResolver {
    public interface Callback {
        void onTrackResolved(TrackData trackData);

        /** @param details one of the ERROR_ codes */
        void onError(String reason, int details);
    }

    public static final int ERROR_NO_CONNECTION = -1;
    public static final int ERROR_INVALID_ADDRESS = -3;

    private final Context context;
    private final AudioCacheApi cache;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TrackResolver(Context context, AudioCacheApi cache) {
        this.context = context;
        this.cache = cache;
    }

    private String downloadedPath(AudioItem item) {
        // With no cache, every song resolves to its address.
        if (cache == null || !cache.isDownloaded(item.url)) {
            return null;
        }
        String path = cache.getFilePath(item.url);
        // A cache entry whose file is gone counts as not downloaded, so playback falls back to the
        // address.
        return new File(path).exists() ? path : null;
    }

    /** @return whether the item was resolved; the callback has been told either way */
    public boolean resolve(AudioItem item, Callback callback) {
        String path = downloadedPath(item);
        // A downloaded file plays even without a connection.
        if (path != null) {
            callback.onTrackResolved(new TrackData(path, true));
            return true;
        }
        // Checked before the connection, so an address such as "song04.mp3" is reported invalid
        // even when offline.
        if (!URLUtil.isNetworkUrl(item.url)) {
            callback.onError(context.getString(R.string.invalid_address), ERROR_INVALID_ADDRESS);
            return false;
        }
        if (!ConnectionChecker.isConnected()) {
            callback.onError(context.getString(R.string.no_connection), ERROR_NO_CONNECTION);
            return false;
        }
        callback.onTrackResolved(new TrackData(item.url, false));
        return true;
    }

    /**
     * Reads a downloaded song's tags off the main thread and hands them to callback on it; a song
     * that is not downloaded runs noInfo, and a file that can't be read runs failure.
     */
    public void readTrackInfo(AudioItem item, final TrackInfoCallback callback, Runnable noInfo, final Runnable failure) {
        final String path = downloadedPath(item);
        if (path == null) {
            // Posted rather than run directly, so noInfo always runs later on the main looper.
            handler.post(noInfo);
            return;
        }
        new Thread(() -> {
            try {
                final TrackInfo info = TrackInfo.read(path);
                handler.post(() -> callback.onTrackInfo(info));
            } catch (IOException | RuntimeException e) {
                handler.post(failure);
            }
        }, "TrackInfo").start();
    }
}
