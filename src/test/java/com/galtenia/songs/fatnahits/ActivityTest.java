/*
 * Drives the launched activity through its song list and context menu. Opening should show the
 * header and three rows, and a tap should play a song through AudioService. A song that can't be
 * resolved should show its reason in a toast. The track-info dialog should show either the title
 * and description or a downloaded file's tags. Robolectric shadows supply the network state, the
 * player's data source and the file tags, and the host is pumped so that results posted to the
 * main thread arrive before the checks.
 */
package com.galtenia.songs.fatnahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

public class ActivityTest extends AppTestBase {
    @Test
    public void opensWithHeaderImageAndSongList() {
        launch();
        AspectRatioImageView header = activity.findViewById(R.id.header_image);
        assertNotNull(header.getDrawable());
        // The header's height follows its width at the image's 320:120 ratio.
        header.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // A width of 640 at a 320:120 ratio gives 640 * 120 / 320 = 240.
        assertEquals(240, header.getMeasuredHeight());
        ListView list = activity.findViewById(R.id.song_list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Song One", activity.songs.get(0).title);
        assertEquals("The second song", row(1));
    }

    @Test
    public void tapPlaysTheSongsAddressThroughAudioService() {
        launch();
        tap(0);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.player.isPlaying());
        // The song is not downloaded, so the player is given the song's network address, not a
        // file path.
        assertEquals(DataSource.toDataSource("http://localhost:8535/song01.mp3"),
                shadowOf(service.player).getDataSource());
        assertEquals("Song One", activity.getTitle().toString());
    }

    @Test
    public void songThatCantBeResolvedShowsTheStoredReason() {
        launch();
        // With no active network, the address of song 1 can't be played, so no AudioService is
        // started and the no-connection text is toasted.
        disconnect();
        tap(1);
        assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertNull(host.service(AudioService.class));

        // This address has no http scheme, so it fails the address check, which comes before the
        // connection check; the invalid-address text is stored even while disconnected.
        activity.songs.add(new AudioItem("Broken", "", "song04.mp3", "audio/mpeg"));
        tap(3);
        assertEquals(activity.getString(R.string.invalid_address), activity.trackErrorMessage);
        assertEquals(activity.trackErrorMessage, ShadowToast.getTextOfLatestToast());
    }

    private AlertDialog trackInfo(int position) {
        select(Audio535668.MENU_TRACK_INFO, position);
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // dialog 3, while the info is read
        // Pumping runs the result posted by the reading thread, which removes dialog 3 and leaves
        // the info dialog as the latest one.
        host.pump();
        assertNull(shadowOf(activity).getDialogById(3));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoOfASongThatIsNotDownloadedShowsItsTitleAndDescription() {
        launch();
        // Song 1 has no downloaded file, so no tags are read and the dialog shows only the title
        // and the description.
        AlertDialog dialog = trackInfo(1);
        assertTrue(dialog.isShowing());
        assertEquals("Song Two", shadowOf(dialog).getTitle().toString());
        assertEquals("The second song", shadowOf(dialog).getMessage().toString());
        assertTrue(activity.trackInfoVisible);
    }

    @Test
    public void trackInfoOfADownloadedSongShowsItsTags() {
        launch();
        File file = download(0);
        // Artist and genre are registered but album is not, so the album comes back as the empty
        // string that TrackInfo substitutes for null.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre G");
        AlertDialog dialog = trackInfo(0);
        // The message is the description followed by each non-empty tag on its own line; the
        // missing album adds no line.
        assertEquals("The first song\nArtist: Artist A\nGenre: Genre G", shadowOf(dialog).getMessage().toString());
        assertEquals("", activity.infoAlbum);

        // A second look builds a new dialog with the new song's info.
        AlertDialog second = trackInfo(2);
        assertNotSame(dialog, second);
        // The info dialog is kept under id 2 and is rebuilt for the new song rather than reused.
        assertSame(second, shadowOf(activity).getDialogById(2));
        assertEquals("The third song", shadowOf(second).getMessage().toString());
    }

    @Test
    public void trackInfoThatCantBeReadSaysSo() {
        launch();
        File file = download(0);
        // Opening this path throws IllegalArgumentException, a RuntimeException, so the tag read
        // fails and the failure runnable shows the toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getPath()),
                new IllegalArgumentException("not audio"));
        select(Audio535668.MENU_TRACK_INFO, 0);
        host.pump();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Neither the waiting dialog nor an info dialog is left after the failure, and the visible
        // flag stays false.
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
        assertFalse(activity.trackInfoVisible);
    }
}
