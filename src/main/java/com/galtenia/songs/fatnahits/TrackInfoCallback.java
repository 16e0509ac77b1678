/*
 * Receives a song's tags once they have been read.
 */
package com.galtenia.songs.fatnahits;

public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
