package com.galtenia.songs.fatnahits;

/**
 * A resolved track: what the player opens, and whether it is the downloaded file.
 */
public class TrackData {
    public final String uri;
    /**
     * True when uri is a downloaded file's path rather than a network address.
     */
    public final boolean local;

    public TrackData(String uri, boolean local) {
        this.uri = uri;
        this.local = local;
    }
}
