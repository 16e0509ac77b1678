/*
 * Holds a song's artist, album and genre as read from the file's metadata, with missing tags
 * stored as empty strings.
 */
package com.galtenia.songs.fatnahits;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a downloaded song.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        // extractMetadata returns null for a tag the file lacks; storing empty strings lets
        // callers show or compare fields without null checks.
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.genre = genre != null ? genre : "";
    }

    /** Reads the tags of an audio file; a file that can't be read throws. */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An unreadable path makes setDataSource throw IllegalArgumentException, which leaves
            // here as a RuntimeException, not an IOException.
            retriever.setDataSource(path);
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } finally {
            // Runs on success and on failure, releasing the retriever's native resources.
            retriever.release();
        }
    }
}
