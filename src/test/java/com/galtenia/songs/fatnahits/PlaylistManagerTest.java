/*
 * Tests the playlist service through its intents and broadcasts. Each test starts
 * Audio535668_PlaylistManager, either by launching the app or with startService. It then lets the
 * Host run the recorded starts with pump or pumpUntil, and checks which broadcasts arrived and in
 * what order, the saved status, the playlist file and the current playlist. listen is called
 * before the step whose broadcasts it should catch.
 */
package com.galtenia.songs.fatnahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

public class PlaylistManagerTest extends AppTestBase {
    private List<Intent> broadcasts;

    /**
     * Turns each short name into the full action: the manager's prefix, then "broadcast.", then
     * the name, so "ERROR" becomes prefix + "broadcast.ERROR". The new list replaces any earlier
     * one, so counts and indexes start again from zero.
     */
    private void listen(String... broadcastNames) {
        broadcasts = received(Arrays.stream(broadcastNames)
                .map(name -> Audio535668_PlaylistManager.getPrefix() + "broadcast." + name)
                .toArray(String[]::new));
    }

    @Test
    public void firstRunExpandsThePlaylistFromTheResourcesAndSavesIt() {
        // Listening before launch catches the broadcasts of the first run itself.
        listen("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        launch();
        // Three broadcasts arrive from the listened names, and the save must be the last of them.
        assertEquals(3, broadcasts.size());
        assertTrue(broadcasts.get(2).getAction().endsWith("PLAYLIST_SAVED"));
        assertEquals(PlaylistStatus.SAVED, Audio535668_PlaylistManager.readStatus(host.app));
        assertTrue(host.app.getFileStreamPath(Audio535668.PLAYLIST_FILENAME).exists());
        Playlist playlist = Audio535668_PlaylistManager.getCurrentPlaylist();
        // Index 2 is the third item from the resources. Its URL is the base address plus the file
        // name, on the port the local test server listens on.
        assertEquals("Song Three", playlist.items.get(2).title);
        assertEquals("http://localhost:8535/song03.mp3", playlist.items.get(2).url);
    }

    @Test
    public void laterRunsLoadTheSavedFile() {
        launch();
        // Clearing the current playlist means the items checked below can only come from this
        // load.
        Audio535668_PlaylistManager.setCurrentPlaylist(null);
        // Listening only after launch keeps launch's own broadcasts out of the count.
        listen("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED");
        host.app.startService(Audio535668_PlaylistManager.createLoadIntent(host.app, Audio535668.PLAYLIST_FILENAME));
        host.pump();
        // Exactly one broadcast: reading the saved file gives LOADED and no NOT_LOADED.
        assertEquals(1, broadcasts.size());
        assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_LOADED"));
        // A playlist just read from its file has status FRESH, not SAVED as after the first run.
        assertEquals(PlaylistStatus.FRESH, Audio535668_PlaylistManager.readStatus(host.app));
        List<AudioItem> items = Audio535668_PlaylistManager.getCurrentPlaylist().items;
        assertEquals(3, items.size());
        assertEquals("The second song", items.get(1).description);
        assertEquals("http://localhost:8535/song02.mp3", items.get(1).url);
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsWhyNot() {
        launch();
        // Deleting the file launch saved makes its reappearance proof that this SAVE wrote it.
        assertTrue(host.app.deleteFile(Audio535668.PLAYLIST_FILENAME));
        listen("PLAYLIST_SAVED", "ERROR");
        // The SAVE intent is built once with its action and filename extra, so the same intent can
        // be sent twice.
        Intent save = new Intent(Audio535668_PlaylistManager.getPrefix() + "action.SAVE", null, host.app,
                Audio535668_PlaylistManager.class)
                .putExtra("com.galtenia.songs.fatnahits.PlaylistManager.extra.FILENAME", Audio535668.PLAYLIST_FILENAME);
        host.app.startService(save);
        host.pump();
        assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_SAVED"));
        assertTrue(host.app.getFileStreamPath(Audio535668.PLAYLIST_FILENAME).exists());

        // With no current playlist the second save has nothing to write, so it must broadcast
        // ERROR and leave status ERROR_SAVING. The index is 1 because the list still holds the
        // first save's broadcast.
        Audio535668_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(save);
        host.pump();
        assertTrue(broadcasts.get(1).getAction().endsWith(".ERROR"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio535668_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        // The file is a pipe, so the load waits until the test writes it.
        File pipe = host.app.getFileStreamPath("pending.dat");
        pipe.getParentFile().mkdirs();
        // mkfifo needs a POSIX system; an exit value of 0 means the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        listen("ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED");
        host.app.startService(Audio535668_PlaylistManager.createLoadIntent(host.app, "pending.dat"));
        // Waits until the manager reports a load in progress, so the CANCEL reaches a running
        // load, not one that has yet to start.
        host.pumpUntil(() -> Audio535668_PlaylistManager.isLoading(host.app));

        host.app.startService(new Intent(Audio535668_PlaylistManager.getPrefix() + "action.CANCEL", null,
                host.app, Audio535668_PlaylistManager.class));
        // The CANCEL is handled while the load still blocks, because opening a FIFO for reading
        // waits for a writer.
        host.pump();
        // Opening and closing the pipe for writing unblocks the reader with empty input, so the
        // cancelled load can finish.
        new FileOutputStream(pipe).close();
        // The result comes from the worker's thread, so the test pumps until a broadcast shows up
        // instead of a fixed number of rounds.
        host.pumpUntil(() -> !broadcasts.isEmpty());
        // Only ERROR arrives, carrying CANCELLED_LOADING. The cancelled load reports neither
        // LOADED nor NOT_LOADED, clears the loading flag and leaves no current playlist.
        assertEquals(1, broadcasts.size());
        assertTrue(broadcasts.get(0).getAction().endsWith(".ERROR"));
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(
                "com.galtenia.songs.fatnahits.PlaylistManager.extra.STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio535668_PlaylistManager.readStatus(host.app));
        assertFalse(Audio535668_PlaylistManager.isLoading(host.app));
        assertNull(Audio535668_PlaylistManager.getCurrentPlaylist());
    }
}
