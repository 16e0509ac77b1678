package com.galtenia.songs.fatnahits;

final class Audio535668$18 implements Runnable {
    final AudioItem item;
    final Audio535668 outer;

    Audio535668$18(Audio535668 audio535668, AudioItem audioItem) {
        this.outer = audio535668;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio535668.access$5300(this.outer);
        Audio535668.access$5500(this.outer);
        // This is the no-info path: the dialog is filled from the item alone and every metadata
        // field is cleared.
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audio535668.access$5100(this.outer);
        this.outer.trackInfoVisible = true;
        this.outer.showDialog(2);
    }
}
