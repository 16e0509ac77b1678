package com.galtenia.songs.fatnahits;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result on it.
 */
public class FileDeleter {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    /** Deletes every path; success means all of them are gone. */
    public void execute(final String... paths) {
        // Created on the calling thread but bound to the main looper, so the callback always runs
        // on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean success = true;
            for (String path : paths) {
                File file = new File(path);
                // A file that is already gone counts as deleted. One failure makes the result
                // false, but the remaining paths are still tried.
                success &= file.delete() || !file.exists();
            }
            final boolean result = success;
            handler.post(() -> callback.onResult(result));
        }, "FileDeleter").start();
    }
}
