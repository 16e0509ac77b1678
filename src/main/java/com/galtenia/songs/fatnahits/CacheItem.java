package com.galtenia.songs.fatnahits;

/**
 * One entry of an {@link AudioCacheMap}: where a song's file is kept and how its download stands.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * A new item starts READY with an empty path. The fields are volatile, so a status set on a
     * download thread is seen by other threads.
     */
    volatile Status status = Status.READY;
    volatile String filePath = "";
    volatile boolean pinned;
    volatile int progress;

    /**
     * @return a new item that is not in the cache
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public Status getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
