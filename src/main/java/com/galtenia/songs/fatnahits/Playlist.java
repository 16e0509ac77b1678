/*
 * Holds an immutable playlist and offers two ways to produce one. PlaylistExpander builds songs
 * from parallel resource arrays, resolving relative file names against baseUrl. PlaylistFile reads
 * and writes the binary private-file form. Both carry a volatile state that another thread can set
 * to CANCELLED; expand and load check it between songs. After a cancel, build returns null, and
 * load returns without replacing playlist. write emits fields in exactly the order load reads
 * them, starting with the format version and a fresh timestamp.
 */
package com.galtenia.songs.fatnahits;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its songs and where they are served from.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String baseUrl;
    public final long lastModified;
    public final int version;
    public final int options;
    public final List<AudioItem> items;

    public Playlist(String id, String title, String baseUrl, long lastModified, int version, int options,
                    List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.baseUrl = baseUrl;
        this.lastModified = lastModified;
        this.version = version;
        this.options = options;
        // The list is copied and then wrapped, so later changes to the caller's list don't show
        // here and no caller can modify items through this playlist.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /** The playlist that a file has loaded. */
    public Playlist(PlaylistFile file, Context context) {
        // Takes every field from the playlist the file holds; context is not used. If the file has
        // not loaded, file.playlist is null and this throws NullPointerException.
        this(file.playlist.id, file.playlist.title, file.playlist.baseUrl, file.playlist.lastModified,
                file.playlist.version, file.playlist.options, file.playlist.items);
    }

    /**
     * Builds a playlist of one song per entry of the resource arrays.
     */
    public static class PlaylistExpander {
        public enum State {
            PENDING, RUNNING, CANCELLED, COMPLETED
        }

        /**
         * Volatile so that a cancel from another thread is seen by a running expand loop.
         */
        public volatile State state = State.PENDING;
        /**
         * Prefix for relative file names; it must be set before expand, because each address is
         * built when its song is added.
         */
        public String baseUrl = "";
        public long lastModified;
        public int version;
        public int options;
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Adds a song for each file; its address is the file under the base URL, unless the file is
         * an address itself. A cancel stops at the next entry.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a CANCELLED or COMPLETED expander keeps its state
            // and a second expand stays RUNNING.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // files decides how many songs are added; a cancel between entries stops the loop but
            // keeps the songs already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String url = URLUtil.isNetworkUrl(files[i]) ? files[i] : baseUrl + files[i];
                items.add(new AudioItem(entry(titles, i), entry(descriptions, i), url, entry(trackTypes, i)));
            }
            return this;
        }

        /**
         * Titles, descriptions or track types shorter than files yield empty strings for the
         * missing indexes instead of throwing.
         */
        private static String entry(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        /** @return the expanded playlist, or null when cancelled */
        public Playlist build() {
            // A cancel that arrives after expand has finished still makes build return null.
            if (isCancelled()) {
                return null;
            }
            state = State.COMPLETED;
            // The constructor copies items, so later expands on this expander don't change the
            // returned playlist.
            return new Playlist(id, title, baseUrl, lastModified, version, options, items);
        }
    }

    /**
     * A playlist as the app's private file holds it.
     */
    public static class PlaylistFile {
        public enum FileState {
            LOADING, SAVING, CANCELLED, FAILED, COMPLETED
        }

        /**
         * Written first by write and checked first by load; a file holding any other value is
         * rejected.
         */
        private static final int FILE_VERSION = 1;

        public volatile FileState state;
        /** When the file was written. */
        public long timestamp;
        /**
         * Null until load completes or the playlist constructor sets it; write dereferences it, so
         * it must be set first.
         */
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the playlist from the app's private file; a missing file throws
         * FileNotFoundException. A cancel stops at the next song.
         */
        public void load(Context context, String filename) throws IOException {
            // Setting LOADING overwrites any earlier state, including a CANCELLED set before this
            // call, so only a cancel that arrives during the load stops it.
            state = FileState.LOADING;
            try (DataInputStream input = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                if (input.readInt() != FILE_VERSION) {
                    throw new IOException("Unknown playlist file version in " + filename);
                }
                timestamp = input.readLong();
                String id = input.readUTF(), title = input.readUTF(), baseUrl = input.readUTF();
                long lastModified = input.readLong();
                int version = input.readInt(), options = input.readInt();
                List<AudioItem> items = new ArrayList<>();
                // Cancel is checked before each song; returning here leaves state CANCELLED and
                // playlist as it was, and the stream is still closed.
                for (int count = input.readInt(); count > 0; count--) {
                    if (isCancelled()) {
                        return;
                    }
                    // The four strings must be read in the order write stores them: title,
                    // description, url, trackType.
                    items.add(new AudioItem(input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF()));
                }
                playlist = new Playlist(id, title, baseUrl, lastModified, version, options, items);
                state = FileState.COMPLETED;
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        public void write(DataOutputStream output) throws IOException {
            // The write time is kept in this object too, so timestamp matches what the file
            // records.
            timestamp = System.currentTimeMillis();
            output.writeInt(FILE_VERSION);
            output.writeLong(timestamp);
            output.writeUTF(playlist.id);
            output.writeUTF(playlist.title);
            output.writeUTF(playlist.baseUrl);
            output.writeLong(playlist.lastModified);
            output.writeInt(playlist.version);
            output.writeInt(playlist.options);
            // The song count precedes the songs so that load knows how many to read; writeUTF
            // throws for any string longer than 65535 encoded bytes.
            output.writeInt(playlist.items.size());
            for (AudioItem item : playlist.items) {
                output.writeUTF(item.title);
                output.writeUTF(item.description);
                output.writeUTF(item.url);
                output.writeUTF(item.trackType);
            }
        }
    }
}
