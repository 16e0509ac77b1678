package com.galtenia.songs.fatnahits;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: song URL (key) to {@link CacheItem}, kept in one of the app's private files.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A map with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FILE_VERSION = 1;

    /** The folder that downloaded songs are kept in; the activity sets it. */
    static volatile String directory = "";

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem obtain(String key) {
        // Only setters and load create entries; getItem never adds one.
        return items.computeIfAbsent(key, k -> CacheItem.empty());
    }

    public CacheItem getItem(String key) {
        // ConcurrentHashMap rejects a null key, so a null key is answered with an empty item. That
        // item is never stored, so writes to it are lost.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** A song is downloaded while its finished file is pinned in the cache. */
    public boolean isDownloaded(String key) {
        CacheItem item = getItem(key);
        return item.pinned && item.filePath.length() > 0;
    }

    /** A song is cached when it has a file that is not being transferred. */
    public boolean isCached(String key) {
        CacheItem item = getItem(key);
        return item.filePath.length() > 0 &&
                (item.status == CacheItem.Status.READY || item.status == CacheItem.Status.DOWNLOADED);
    }

    public void setStatus(String key, CacheItem.Status status) {
        obtain(key).status = status;
        // Read once into a local, so a listener cleared by another thread between the check and
        // the call is not invoked.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setPinned(String key, boolean pinned) {
        obtain(key).pinned = pinned;
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public void setFilePath(String key, String path) {
        // A null path is stored as an empty string, so the length checks above never meet null.
        obtain(key).filePath = path != null ? path : "";
    }

    public String getDirectory() {
        return directory;
    }

    /** @return a path in the cache folder named after the key's file name */
    public String createFilePath(String key) {
        // Keys that end in the same file name get the same path.
        return new File(getDirectory(), URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    /** Takes in the other map's entries, which replace this map's entries for the same keys. */
    public void mergeFrom(AudioCacheMap other) {
        // Only references are copied, so both maps share the same CacheItem objects afterwards.
        items.putAll(other.items);
    }

    /**
     * Reads the map from the app's private file; a missing file throws FileNotFoundException.
     * A cancelled load stops at the next entry.
     */
    public void load(Context context, String filename, Cancellable cancellable) throws IOException {
        // The format is version, entry count, and then for each entry the key, path, status name
        // and pinned flag.
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            if (input.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version in " + filename);
            }
            // Entries are applied over existing ones, and a cancelled load leaves the map partly
            // filled.
            for (int count = input.readInt(); count > 0 && !cancellable.isCancelled(); count--) {
                String key = input.readUTF();
                CacheItem item = obtain(key);
                item.filePath = input.readUTF();
                // An unknown status name throws IllegalArgumentException rather than IOException.
                item.status = CacheItem.Status.valueOf(input.readUTF());
                item.pinned = input.readBoolean();
                // A transfer does not outlive the process that ran it.
                if (item.status == CacheItem.Status.QUEUED || item.status == CacheItem.Status.DOWNLOADING) {
                    item.status = CacheItem.Status.READY;
                }
            }
        }
    }

    /**
     * Writes the map to the app's private file through a temporary file, so a cancelled or failed
     * save leaves the earlier file as it was.
     * @return false when cancelled
     */
    public boolean save(Context context, String filename, Cancellable cancellable) throws IOException {
        String tempName = filename + ".tmp";
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(tempName, Context.MODE_PRIVATE)))) {
            // The snapshot fixes the count written below, even while other threads change the map.
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            output.writeInt(FILE_VERSION);
            output.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                if (cancellable.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                output.writeUTF(entry.getKey());
                output.writeUTF(item.filePath);
                output.writeUTF(item.status.name());
                output.writeBoolean(item.pinned);
            }
        }
        // A cancelled loop writes fewer entries than the count says, so the temporary file is
        // deleted instead of renamed.
        if (cancellable.isCancelled()) {
            context.deleteFile(tempName);
            return false;
        }
        // On Android renameTo replaces an existing file, so the earlier file stays until the new
        // one is complete.
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to save " + filename);
        }
        return true;
    }
}
