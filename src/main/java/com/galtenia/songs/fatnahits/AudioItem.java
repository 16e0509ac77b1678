package com.galtenia.songs.fatnahits;

/**
 * A song of a playlist.
 */
public class AudioItem {
    public final String title;
    public final String description;
    /** The song's address, which is also its key in the audio cache. */
    public final String url;
    /**
     * All fields are final, so an item never changes once built.
     */
    public final String trackType;

    public AudioItem(String title, String description, String url, String trackType) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.trackType = trackType;
    }
}
