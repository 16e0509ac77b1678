package com.galtenia.songs.fatnahits;

import android.app.PendingIntent;

/**
 * The audio cache as its clients use it, keyed by song URL.
 */
public interface AudioCacheApi {
    /**
     * Every method takes a song's url as its key; AudioCacheMap defines downloaded and cached.
     */
    String getFilePath(String key);

    boolean isCached(String key);

    boolean isDownloaded(String key);

    CacheItem getItem(String key);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.Status status);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String key);

    boolean deleteDownload(String key);

    void setPinned(String key, boolean pin);
}
