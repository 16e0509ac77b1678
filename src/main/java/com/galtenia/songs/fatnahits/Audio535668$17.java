package com.galtenia.songs.fatnahits;

final class Audio535668$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audio535668 outer;

    Audio535668$17(Audio535668 audio535668, AudioItem audioItem) {
        this.outer = audio535668;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        this.outer.removeDialog(3);
        Audio535668.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null result still opens the dialog, with empty artist, album and genre, so the title
        // and description can be shown.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audio535668.access$5100(this.outer);
        this.outer.trackInfoVisible = true;
        // Here access$5500 runs after trackInfoVisible is set, while the Runnable in $18 calls it
        // before setting any fields; keep that order in mind when changing either.
        Audio535668.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
