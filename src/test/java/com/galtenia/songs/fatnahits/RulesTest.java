/*
 * Checks single rules of the app's parts, mostly by calling them directly: the cache map's states
 * and its file round trip, the downloader's content-type check, FileDownloader run as a service
 * through the Host, the expander's URL building and cancelling, and AspectRatioImageView's
 * measuring. Downloads go to the local test server on port 8535. Only the last test launches the
 * app.
 */
package com.galtenia.songs.fatnahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

/** The rules under the cache, the downloads, the playlist and the header view. */
public class RulesTest extends AppTestBase {
    /**
     * A file the test server serves, used as the cache map's key.
     */
    private static final String URL = "http://localhost:8535/song01.mp3";

    @Test
    public void cacheMapTellsDownloadedFromCachedAndKeepsBothInItsFile() throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath(URL, "/cache/song01.mp3");
        map.setStatus(URL, CacheItem.Status.QUEUED);
        assertFalse(map.isCached(URL)); // a file in transfer is not cached yet
        assertFalse(map.isDownloaded(URL));
        // The entry is marked pinned before it reaches DOWNLOADED, and from then on it counts as
        // both cached and downloaded.
        map.setPinned(URL, true);
        map.setStatus(URL, CacheItem.Status.DOWNLOADED);
        assertTrue(map.isCached(URL));
        assertTrue(map.isDownloaded(URL));
        map.setStatus(URL, CacheItem.Status.READY); // asked again while in the cache
        assertTrue(map.isDownloaded(URL));
        // A second entry is left mid-transfer to check what a load does with DOWNLOADING.
        map.setStatus("http://localhost:8535/song02.mp3", CacheItem.Status.DOWNLOADING);

        map.save(host.app, "map.dat", new CancelFlag());
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.load(host.app, "map.dat", new CancelFlag());
        assertTrue(loaded.isDownloaded(URL));
        assertEquals("/cache/song01.mp3", loaded.getFilePath(URL));
        // A transfer does not outlive its process.
        assertEquals(CacheItem.Status.READY, loaded.getItem("http://localhost:8535/song02.mp3").getStatus());

        // A flag cancelled before the save makes save return false. The empty map it would have
        // written must not replace the file.
        CancelFlag cancelled = new CancelFlag();
        cancelled.cancel();
        assertFalse(new AudioCacheMap(null).save(host.app, "map.dat", cancelled));
        AudioCacheMap kept = new AudioCacheMap(null);
        kept.load(host.app, "map.dat", new CancelFlag());
        assertTrue(kept.isDownloaded(URL)); // a cancelled save leaves the file as it was

        // current holds the URL with status ERROR and no file path, so after the merge the path
        // reads as empty.
        AudioCacheMap current = new AudioCacheMap(null);
        current.setStatus(URL, CacheItem.Status.ERROR);
        loaded.mergeFrom(current);
        assertEquals(CacheItem.Status.ERROR, loaded.getItem(URL).getStatus());
        assertEquals("", loaded.getFilePath(URL)); // the merged-in entry replaces the loaded one
    }

    @Test
    public void cacheFilesOfAnotherFormatAreRefused() throws IOException {
        try (FileOutputStream output = host.app.openFileOutput("map.dat", 0)) {
            // These are bytes in a format load does not accept. The test expects an IOException
            // naming an unknown version, not a quietly empty map.
            output.write(new byte[]{0, 0, 0, 9, 0, 0, 0, 0});
        }
        try {
            new AudioCacheMap(null).load(host.app, "map.dat", new CancelFlag());
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Unknown cache file version"));
        }
    }

    @Test
    public void downloaderRefusesAnUnacceptableType() {
        File file = new File(host.app.getCacheDir(), "page.html");
        try {
            Downloader.download("http://localhost:8535/page.html", file, "audio/*",
                    Collections.singletonList("text/html"), null);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Unacceptable content type text/html"));
        }
        // A refused download leaves no file at the target path.
        assertFalse(file.exists());
    }

    @Test
    public void fileDownloaderNamesAFileInAFolderAfterItsAddress() {
        File folder = host.app.getCacheDir();
        // Only a folder is given as TO_PATH, so the file takes its name from the last segment of
        // the URL.
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra("com.galtenia.songs.fatnahits.extra.FROM_URI", URL)
                .putExtra("com.galtenia.songs.fatnahits.extra.TO_PATH", folder.getPath()));
        // pump lets the Host run the started service and wait for its work before the file is
        // checked.
        host.pump();
        assertTrue(new File(folder, "song01.mp3").isFile());
    }

    @Test
    public void expanderAddressesFilesUnderTheBaseUrlAndStopsWhenCancelled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.baseUrl = "http://localhost:8535/";
        // Two files but only one title, and the other arrays empty. The second item gets an empty
        // title, and because it is already a full URL it is kept as it is rather than put under
        // baseUrl.
        Playlist playlist = expander.expand(new String[]{"a.mp3", "https://example.org/b.mp3"},
                new String[]{"A"}, new String[0], new String[0]).build();
        assertEquals("http://localhost:8535/a.mp3", playlist.items.get(0).url);
        assertEquals("https://example.org/b.mp3", playlist.items.get(1).url);
        assertEquals("", playlist.items.get(1).title);

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "title");
        cancelled.cancel();
        // Cancelled before expanding, expand still returns a builder, but build gives null.
        assertNull(cancelled.expand(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{""}, new String[]{""}).build());
        assertTrue(cancelled.isCancelled());
    }

    /**
     * Builds the view with only the follow attribute set, then measures it with AT_MOST limits of
     * width by height.
     */
    private View measured(String follow, Drawable drawable, int width, int height) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.follow, follow).build();
        AspectRatioImageView view = new AspectRatioImageView(host.app, attrs);
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageViewFollowsItsAttrs() {
        Drawable drawable = new ColorDrawable() {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        };
        // The drawable is 200 by 100, a 2:1 ratio. With both flags and a 300 by 300 bound, the
        // width stays 300 and the height follows as 300 / 2 = 150.
        View both = measured("heightFollowsWidth|widthFollowsHeight", drawable, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        // With only the width following the height, and at most 60 high, the width becomes 60 * 2
        // = 120.
        View widthFollows = measured("widthFollowsHeight", drawable, 300, 60);
        assertEquals(120, widthFollows.getMeasuredWidth());

        // An ancestor id that no ancestor has: the lookup ends at the window's root.
        launch();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.parentView, "@id/song_list")
                .addAttribute(R.attr.widthRatio, "0.5").build();
        // activity is set by launch. Adding the view under audio_root gives it the activity's
        // views as its ancestors.
        View view = new AspectRatioImageView(activity, attrs);
        ((ViewGroup) activity.findViewById(R.id.audio_root)).addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // With EXACTLY specs the width stays 300. Getting here shows that the missing ancestor
        // caused no exception during measure.
        assertEquals(300, view.getMeasuredWidth());
    }
}
