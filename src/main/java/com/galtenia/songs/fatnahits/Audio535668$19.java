package com.galtenia.songs.fatnahits;

import android.widget.Toast;

final class Audio535668$19 implements Runnable {
    final Audio535668 outer;

    Audio535668$19(Audio535668 audio535668) {
        this.outer = audio535668;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
