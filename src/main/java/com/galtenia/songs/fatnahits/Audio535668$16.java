package com.galtenia.songs.fatnahits;

final class Audio535668$16 implements TrackResolver.Callback {
    final AudioItem item;
    final Audio535668 outer;

    Audio535668$16(Audio535668 audio535668, AudioItem audioItem) {
        this.outer = audio535668;
        this.item = audioItem;
    }

    @Override
    public final void onTrackResolved(TrackData trackData) {
        Audio535668.access$3300(this.outer, this.item, trackData);
    }

    @Override
    public final void onError(String reason, int details) {
        // Only codes -3 and -1 store the reason, and the empty default leaves the earlier message
        // unchanged for every other code.
        switch (details) {
            case -3:
            case -1: {
                this.outer.trackErrorMessage = reason;
            }
            default: {
            }
        }
    }
}
