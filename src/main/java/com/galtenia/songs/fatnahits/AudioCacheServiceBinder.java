package com.galtenia.songs.fatnahits;

import android.os.Binder;

/**
 * Hands the bound service itself to clients in the same process.
 */
public class AudioCacheServiceBinder<T> extends Binder {
    private final T service;

    public AudioCacheServiceBinder(T service) {
        // getService hands over the object itself, so this works only for clients in the same
        // process.
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
