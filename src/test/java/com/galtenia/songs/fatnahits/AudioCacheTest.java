/*
 * Checks the download cache end to end against the local song server. A download lands under the
 * cache directory and is played from there. A server error and a cancel each mark the row, and a
 * delete removes the file. The cache is saved and reloaded across a simulated process restart.
 * Further tests fold an earlier cache file in exactly once, make a load wait behind a save of the
 * same file, and cover the loader's answers to a request with no file and to a load cancelled
 * mid-read. Results are observed through row text, files, foreground state and local broadcasts.
 */
package com.galtenia.songs.fatnahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class AudioCacheTest extends AppTestBase {
    /**
     * Action and broadcast names are one of these prefixes plus a suffix, for example CACHE +
     * "broadcast.SAVED".
     */
    private static final String CACHE = "com.galtenia.songs.fatnahits.AudioCache.";
    private static final String LOADER = "com.galtenia.songs.fatnahits.AudioCacheLoader.";

    private String downloaded() {
        return activity.getString(R.string.status_downloaded);
    }

    @Test
    public void downloadKeepsTheSongInTheCacheAndPlaysItFromThere() {
        launch();
        File file = download(0);
        assertEquals("The first song · " + downloaded(), row(0));
        // The file is named after the last part of its URL, inside an audio directory under the
        // cache dir.
        assertEquals(new File(activity.getCacheDir(), "audio/song01.mp3"), file);
        // Matching the length of the server's source file shows that the whole body was written.
        assertEquals(new File("stubs/songs/song01.mp3").length(), file.length());

        tap(0);
        assertEquals(DataSource.toDataSource(file.getPath()),
                shadowOf(host.service(AudioService.class).player).getDataSource());
    }

    @Test
    public void aDownloadThatEndsAtOnceLeavesTheForeground() {
        launch();
        download(0);
        // A download of a song that is already cached ends without work, yet the service must
        // still leave the foreground; the disconnected case below checks the same for a download
        // that can't start.
        select(Audio535668.MENU_DOWNLOAD, 0); // already in the cache
        host.pump();
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
        disconnect();
        select(Audio535668.MENU_DOWNLOAD, 1);
        host.pump();
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
        // A download that never started leaves the row with no status suffix.
        assertEquals("The second song", row(1));
    }

    @Test
    public void serverErrorMarksTheRowAndIsShown() {
        // The server answers this file with 404, which Downloader turns into an IOException whose
        // message starts "HTTP 404".
        server.missing = "song02.mp3";
        launch();
        select(Audio535668.MENU_DOWNLOAD, 1);
        host.pump();
        assertEquals("The second song · " + activity.getString(R.string.status_download_failed), row(1));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("HTTP 404"));
        // A failed download is not counted as downloaded.
        assertFalse(activity.cache.isDownloaded(activity.songs.get(1).url));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // The server holds this response until release is counted down, which keeps the download
        // running.
        server.stalled = "song01.mp3";
        launch();
        select(Audio535668.MENU_DOWNLOAD, 0);
        // requested reaching zero means the server has received the request, so the download is
        // under way.
        host.pumpUntil(() -> server.requested.getCount() == 0);
        assertEquals("The first song · " + activity.getString(R.string.status_downloading), row(0));
        // The download's notification shows while it runs.
        Notification notification = shadowOf(host.service(AudioCacheService.class)).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.status_downloading),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The cancel is sent before the server is released, so the transfer ends cancelled; the
        // wait below requires both the CANCELLED status and the partial file being gone.
        select(Audio535668.MENU_CANCEL_DOWNLOAD, 0);
        server.release.countDown();
        String url = activity.songs.get(0).url;
        host.pumpUntil(() -> activity.cache.getItem(url).getStatus() == CacheItem.Status.CANCELLED
                && !new File(activity.cache.getFilePath(url)).exists());
        // A cancelled download shows no status suffix.
        assertEquals("The first song", row(0));

        // A cancel for a song that is not downloading reports nothing.
        List<Intent> errors = received("com.galtenia.songs.fatnahits.FileDownloader.broadcast.ERROR");
        select(Audio535668.MENU_CANCEL_DOWNLOAD, 1);
        host.pump();
        assertTrue(errors.isEmpty());
    }

    @Test
    public void deleteRemovesTheDownload() {
        launch();
        File file = download(2);
        select(Audio535668.MENU_DELETE, 2);
        host.pump();
        assertFalse(file.exists());
        assertEquals("The third song", row(2));
    }

    @Test
    public void cacheSurvivesARestart() {
        launch();
        // No earlier cache file: it is marked gone, so it is not looked for again.
        assertTrue(AudioCacheService.isNotFound(activity, Audio535668.EARLIER_CACHE_FILENAME));
        download(0);
        download(1);
        // Saved when a download ends, and again when the activity stops, which keeps the delete.
        select(Audio535668.MENU_DELETE, 0);
        host.pump();
        // After the restart only files remain, so song 1 downloaded and song 0 not shows that the
        // saved cache includes the delete.
        restartProcess();
        assertEquals("The second song · " + downloaded(), row(1));
        assertEquals("The first song", row(0));
    }

    @Test
    public void earlierCacheFileIsFoldedInOnce() throws Exception {
        File file = new File(host.app.getFilesDir(), "song03.mp3");
        assertTrue(file.createNewFile());
        // The earlier cache is written through AudioCacheMap.save with one pinned, downloaded
        // entry keyed by the song's URL and pointing at a file that exists.
        AudioCacheMap earlier = new AudioCacheMap(null);
        String url = "http://localhost:8535/song03.mp3";
        earlier.setFilePath(url, file.getPath());
        earlier.setPinned(url, true);
        earlier.setStatus(url, CacheItem.Status.DOWNLOADED);
        earlier.save(host.app, Audio535668.EARLIER_CACHE_FILENAME, new CancelFlag());

        // Launching folds the earlier entry into the main cache, deletes the earlier file and
        // marks its name as not found.
        launch();
        assertEquals("The third song · " + downloaded(), row(2));
        assertFalse(activity.getFileStreamPath(Audio535668.EARLIER_CACHE_FILENAME).exists());
        assertTrue(AudioCacheService.isNotFound(activity, Audio535668.EARLIER_CACHE_FILENAME));

        // The entry still shows after a restart, so the folded entry was saved into the main
        // cache, not only kept in memory.
        restartProcess();
        assertEquals("The third song · " + downloaded(), row(2));
    }

    @Test
    public void aLoadOfTheFileBeingSavedWaitsForTheSave() {
        launch();
        download(0);
        List<Intent> results = received(CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED");
        AudioCacheService service = host.service(AudioCacheService.class);
        // onStartCommand is called directly, queuing a save and then a load of the same cache back
        // to back.
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 0);
        service.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE"), 0, 0);
        // Right after both calls, no AudioCacheLoader has been started: the load is held until the
        // save ends.
        assertTrue(shadowOf(host.app).getAllStartedServices().stream()
                .noneMatch(intent -> intent.getComponent().getClassName().equals(AudioCacheLoader.class.getName())));
        host.pumpUntil(() -> results.size() == 2);
        // The broadcasts arrive save first, then load, and the reloaded cache still shows the
        // download.
        assertEquals(CACHE + "broadcast.SAVED", results.get(0).getAction());
        assertEquals(CACHE + "broadcast.LOADED", results.get(1).getAction());
        assertEquals("The first song · " + downloaded(), row(0));
    }

    @Test
    public void loaderAnswersARequestWithoutAFileAndALoadCancelledWhileItReads() throws Exception {
        List<Intent> results = received(LOADER + "broadcast.ERROR", LOADER + "broadcast.CANCELLED");
        // A start intent with no filename extra is answered with an ERROR broadcast.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class));
        host.pump();
        assertEquals(LOADER + "broadcast.ERROR", results.get(0).getAction());

        // The file is a pipe, so the load waits until the test writes it, after the cancel.
        File pipe = host.app.getFileStreamPath("pending.dat");
        // mkfifo makes a named pipe; opening it for reading blocks until a writer opens it, so the
        // load stays in progress while the cancel arrives.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra("com.galtenia.songs.fatnahits.extra.FILENAME", "pending.dat"));
        host.pumpUntil(() -> host.service(AudioCacheLoader.class) != null);
        // The cancel action goes to the running loader; the wait below needs the loader gone
        // before the pipe is written.
        host.app.startService(new Intent(LOADER + "action.CANCEL", null, host.app, AudioCacheLoader.class));
        host.pumpUntil(() -> host.service(AudioCacheLoader.class) == null);
        // Opening the pipe for writing unblocks the waiting reader, and closing it ends the
        // stream.
        try (DataOutputStream output = new DataOutputStream(new FileOutputStream(pipe))) {
            output.writeInt(1); // the file's version
            output.writeInt(1); // one entry, which the cancelled load doesn't read
        }
        host.pumpUntil(() -> results.size() == 2);
        // The cancelled load's answer comes second, after the ERROR from the first request.
        assertEquals(LOADER + "broadcast.CANCELLED", results.get(1).getAction());
    }
}
