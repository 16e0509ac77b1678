/*
 * Receives a cache entry's new download status, together with the entry's key.
 */
package com.galtenia.songs.fatnahits;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
