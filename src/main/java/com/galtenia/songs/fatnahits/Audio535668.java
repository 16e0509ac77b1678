/*
 * Shows a playlist's songs in a list, plays a tapped song once the track resolver has resolved it,
 * and offers download, cancel, delete and track-info actions from each song's context menu.
 * onCreate registers local receivers for playlist and cache broadcasts, then starts the cache
 * service and asks the playlist manager to load the playlist file. The playlist receiver fills
 * songs, and when no playlist file exists it asks for the playlist to be expanded from resource
 * arrays instead. The cache service is bound from onStart to onStop; while it is connected, cache
 * is set, and each row and context menu looks up a song's cache status by its url. Track info
 * flows through three callbacks that fill the info fields and swap progress dialog 3 for info
 * dialog 2.
 */
package com.galtenia.songs.fatnahits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The song list: plays a song on tap, and downloads, cancels, deletes and shows track info from
 * a song's context menu.
 */
public class Audio535668 extends Activity {
    /**
     * Used both to load the playlist and as the file the expanded playlist is saved to on first
     * run.
     */
    static final String PLAYLIST_FILENAME = "playlist.dat";
    /**
     * The cache file the service is switched to on every connection.
     */
    static final String CACHE_FILENAME = "audio_cache_v2.dat";
    /** The cache file of earlier versions, folded into the current one once. */
    static final String EARLIER_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Id of the empty playlist created on first run, before the expansion fills it.
     */
    private static final String PLAYLIST_ID = "songs";
    /**
     * Prefix of the extra keys read by the playlist manager's EXPAND action.
     */
    private static final String PLAYLIST_PREFIX = "com.galtenia.songs.fatnahits.PlaylistManager.extra.";

    /**
     * Item ids that onContextItemSelected dispatches on; each menu built by onCreateContextMenu
     * holds two of them.
     */
    static final int MENU_DOWNLOAD = 1;
    static final int MENU_CANCEL_DOWNLOAD = 2;
    static final int MENU_DELETE = 3;
    static final int MENU_TRACK_INFO = 4;

    /** Why the last song could not be played. */
    String trackErrorMessage;
    /**
     * The info fields are filled by the track-info callbacks, joined by composeInfoMessage, and
     * read by onCreateDialog when it builds dialog 2.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoDescription = "";
    String infoMessage = "";
    /**
     * Set true when the info dialog is shown, and false when its OK button is pressed or clearInfo
     * runs.
     */
    boolean trackInfoVisible;

    /**
     * Null until the service connects and again after it disconnects; each use in this class
     * checks it first.
     */
    AudioCacheApi cache;
    /**
     * Rebuilt on every connection and not cleared on disconnect, so once set it stays non-null.
     */
    TrackResolver trackResolver;
    /**
     * Backs the adapter; the playlist receiver replaces its contents wholesale, and list and
     * context-menu positions index straight into it.
     */
    final List<AudioItem> songs = new ArrayList<>();
    private LocalBroadcastManager broadcaster;

    /**
     * A row shows the title on the first line and the description plus the cache status on the
     * second.
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return songs.size();
        }

        @Override
        public AudioItem getItem(int position) {
            return songs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, because rows are only ever looked up by position.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused as is; only an empty slot inflates a new two-line layout.
            if (view == null) {
                view = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            AudioItem item = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(item.title);
            // An empty status leaves the description alone; with a description "Live" and a
            // downloaded song the second line reads "Live · " followed by the downloaded text.
            String status = statusText(item);
            ((TextView) view.findViewById(android.R.id.text2)).setText(
                    status.isEmpty() ? item.description : item.description + " · " + status);
            return view;
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only because the cache service binds with an AudioCacheServiceBinder
            // that wraps itself.
            AudioCacheService service = ((AudioCacheServiceBinder<AudioCacheService>) binder).getService();
            // The service is pointed at the current cache file before it is stored in cache, so
            // the first status lookups read that file's map.
            service.switchCurrent(CACHE_FILENAME, false);
            cache = service;
            trackResolver = new TrackResolver(Audio535668.this, cache);
            // When the older cache file still exists, the loader is started with that file and the
            // merge-and-delete flag set.
            if (!AudioCacheService.isNotFound(Audio535668.this, EARLIER_CACHE_FILENAME)) {
                startService(new Intent(Audio535668.this, AudioCacheLoader.class)
                        .putExtra("com.galtenia.songs.fatnahits.extra.FILENAME", EARLIER_CACHE_FILENAME)
                        .putExtra("com.galtenia.songs.fatnahits.extra.MERGE_AND_DELETE", true));
            }
            // Rows drawn before the connection had no status, so they are redrawn now that cache
            // is set.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on statusText returns "" and the menu offers download only, until the next
            // connection.
            cache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only NOT_LOADED is checked; LOADED and EXPANDED both take the else branch and reread
            // the current playlist.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // First run: the songs are expanded from the resource arrays and saved.
                Audio535668_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID,
                        getString(R.string.playlist_title), getString(R.string.base_url), 0, 1, 0,
                        Collections.<AudioItem>emptyList()));
                // The expansion takes the file, title, description and track-type arrays and saves
                // the result to PLAYLIST_FILENAME; when its EXPANDED broadcast arrives, the else
                // branch fills the list.
                startService(new Intent(Audio535668_PlaylistManager.getPrefix() + "action.EXPAND", null,
                        Audio535668.this, Audio535668_PlaylistManager.class)
                        .putExtra(PLAYLIST_PREFIX + "FILES_RES_ID", R.array.song_files)
                        .putExtra(PLAYLIST_PREFIX + "TITLES_RES_ID", R.array.song_titles)
                        .putExtra(PLAYLIST_PREFIX + "DESCRIPTIONS_RES_ID", R.array.song_descriptions)
                        .putExtra(PLAYLIST_PREFIX + "TRACK_TYPES_RES_ID", R.array.song_track_types)
                        .putExtra(PLAYLIST_PREFIX + "FILENAME", PLAYLIST_FILENAME)
                        .putExtra(PLAYLIST_PREFIX + "SAVE_AFTER_EXPANDING", true));
            } else {
                // A null playlist leaves the list empty rather than keeping the old songs.
                Playlist playlist = Audio535668_PlaylistManager.getCurrentPlaylist();
                songs.clear();
                if (playlist != null) {
                    songs.addAll(playlist.items);
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the ERROR broadcast shows a message; every cache broadcast, ERROR included,
            // ends with the rows being redrawn.
            if ("com.galtenia.songs.fatnahits.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                // The reason stands in ERROR_MESSAGE, or for a download in FILE.
                String message = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.ERROR_MESSAGE");
                // Falls back to the FILE extra when ERROR_MESSAGE is missing or empty; when both
                // are empty no toast is shown.
                if (message == null || message.isEmpty()) {
                    message = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.FILE");
                }
                if (message != null && !message.isEmpty()) {
                    Toast.makeText(Audio535668.this, message, Toast.LENGTH_LONG).show();
                }
            }
            // A status change of any song may alter its second line, so the whole list is redrawn.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // Sets the shared static folder before any cache path is built from it, because
        // AudioCacheMap.createFilePath resolves names against it.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getAbsolutePath();
        ConnectionChecker.init(this);
        broadcaster = LocalBroadcastManager.getInstance(this);

        // The DEFAULT category is added so that broadcasts carrying it still match the filter.
        IntentFilter playlistFilter = new IntentFilter();
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            playlistFilter.addAction(Audio535668_PlaylistManager.getPrefix() + "broadcast." + broadcast);
        }
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers are registered in onCreate and unregistered in onDestroy, so broadcasts update
        // the list even while the activity is stopped.
        broadcaster.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter();
        for (String broadcast : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "ALREADY_IN_CACHE", "LOADED", "ERROR"}) {
            cacheFilter.addAction("com.galtenia.songs.fatnahits.AudioCache.broadcast." + broadcast);
        }
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Of these seven cache broadcasts, only ERROR is treated differently by cacheReceiver.
        broadcaster.registerReceiver(cacheReceiver, cacheFilter);

        ListView list = findViewById(R.id.song_list);
        list.setAdapter(adapter);
        // The row's position indexes songs, which the adapter also shows, so the tapped row and
        // the played song are the same.
        list.setOnItemClickListener((parent, view, position, id) -> play(songs.get(position)));
        registerForContextMenu(list);

        // Both services are started, not bound; the playlist's outcome comes back through
        // playlistReceiver.
        startService(new Intent("com.galtenia.songs.fatnahits.AudioCache.action.START", null, this,
                AudioCacheService.class));
        startService(Audio535668_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding starts the connection, and cache and trackResolver are set in
        // onServiceConnected.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // The save request goes out while the connection is still held, and ONLY_IF_CHANGED is set
        // so an unchanged cache need not be written again.
        startService(new Intent("com.galtenia.songs.fatnahits.AudioCache.action.SAVE_CACHE", null, this,
                AudioCacheService.class)
                .putExtra("com.galtenia.songs.fatnahits.extra.ONLY_IF_CHANGED", true));
        // Unbinding does not call onServiceDisconnected, so cache keeps its last value until the
        // next connection replaces it.
        unbindService(connection);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        broadcaster.unregisterReceiver(playlistReceiver);
        broadcaster.unregisterReceiver(cacheReceiver);
        super.onDestroy();
    }

    /**
     * The transfer check comes first, so a song that is being downloaded again shows as
     * downloading even if it also counts as downloaded; an error status shows only when the song
     * is not downloaded.
     */
    String statusText(AudioItem item) {
        if (cache == null) {
            return "";
        }
        CacheItem.Status status = cache.getItem(item.url).getStatus();
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            return getString(R.string.status_downloading);
        } else if (cache.isDownloaded(item.url)) {
            return getString(R.string.status_downloaded);
        } else if (status == CacheItem.Status.ERROR) {
            return getString(R.string.status_download_failed);
        }
        return "";
    }

    /**
     * Nothing happens before the first connection; when resolve returns false, the last stored
     * trackErrorMessage is shown if there is one.
     */
    void play(AudioItem item) {
        if (trackResolver != null && !trackResolver.resolve(item, new PlayCallback(this, item))
                && trackErrorMessage != null) {
            Toast.makeText(this, trackErrorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /** Plays a resolved track through the AudioService. */
    static void playTrack(Audio535668 activity, AudioItem item, TrackData trackData) {
        // The window title becomes the playing song's title, then the resolved uri goes to
        // AudioService.
        activity.setTitle(item.title);
        activity.startService(new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class)
                .putExtra(AudioService.EXTRA_URI, trackData.uri));
    }

    /** Composes the info dialog's text from the info fields. */
    static void composeInfoMessage(Audio535668 activity) {
        // Starts from the description and appends each non-empty line after a newline, with no
        // newline before the first; e.g. description "Live", artist "A", comment "c" gives "Live",
        // the artist line and "c" on three lines.
        StringBuilder message = new StringBuilder(activity.infoDescription);
        String[] lines = {
                activity.infoArtist.isEmpty() ? "" : activity.getString(R.string.info_artist, activity.infoArtist),
                activity.infoAlbum.isEmpty() ? "" : activity.getString(R.string.info_album, activity.infoAlbum),
                activity.infoGenre.isEmpty() ? "" : activity.getString(R.string.info_genre, activity.infoGenre),
                activity.infoComment};
        for (String line : lines) {
            if (!line.isEmpty()) {
                message.append(message.length() > 0 ? "\n" : "").append(line);
            }
        }
        activity.infoMessage = message.toString();
    }

    /** Clears the info of the song shown before. */
    static void clearInfo(Audio535668 activity) {
        // Chained assignments; every info field ends up as "", so composeInfoMessage never sees a
        // null from here.
        activity.infoTitle = activity.infoArtist = activity.infoAlbum = activity.infoGenre = "";
        activity.infoComment = activity.infoDescription = activity.infoMessage = "";
        activity.trackInfoVisible = false;
    }

    /** Drops the info dialog shown before, so that the next one is built with the new info. */
    static void removeInfoDialog(Audio535668 activity) {
        // removeDialog discards the cached dialog, so the next showDialog(2) calls onCreateDialog
        // again with the current fields.
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the info dialog and id 3 is the progress dialog shown while track info is read.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoMessage)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> trackInfoVisible = false)
                    .create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The long-pressed row's position is used as the index into songs.
        AudioItem item = songs.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        menu.setHeaderTitle(item.title);
        // Without a connected cache the status is null, so the menu falls through to the download
        // choice.
        CacheItem.Status status = cache != null ? cache.getItem(item.url).getStatus() : null;
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            menu.add(0, MENU_CANCEL_DOWNLOAD, 0, R.string.menu_cancel_download);
        } else if (cache != null && cache.isDownloaded(item.url)) {
            menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
        } else {
            menu.add(0, MENU_DOWNLOAD, 0, R.string.menu_download);
        }
        // Track info is offered whatever the cache status is.
        menu.add(0, MENU_TRACK_INFO, 0, R.string.menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The position comes from the menu info, so the song is looked up again from songs.
        AudioItem item = songs.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        switch (menuItem.getItemId()) {
            case MENU_DOWNLOAD:
                if (cache != null) {
                    // Download and delete go through the cache and are skipped quietly while the
                    // service is not connected.
                    cache.downloadFile(item.url);
                }
                return true;
            case MENU_CANCEL_DOWNLOAD:
                // The cancel request goes straight to the downloader by the song's url, so it
                // works without a connected cache.
                startService(new Intent("com.galtenia.songs.fatnahits.FileDownloader.action.CANCEL", null, this,
                        FileDownloader.class)
                        .putExtra("com.galtenia.songs.fatnahits.extra.FROM_URI", item.url));
                return true;
            case MENU_DELETE:
                if (cache != null) {
                    cache.deleteDownload(item.url);
                }
                return true;
            case MENU_TRACK_INFO:
                if (trackResolver != null) {
                    // The progress dialog is shown first; each of the three callbacks removes it
                    // before doing anything else.
                    showDialog(3);
                    trackResolver.readTrackInfo(item, new ShowTrackInfo(this, item),
                            new ShowItemInfo(this, item), new ShowInfoFailure(this));
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Plays the song once its track is resolved, and keeps the failure reason that play() shows.
     */
    static final class PlayCallback implements TrackResolver.Callback {
        final AudioItem item;
        final Audio535668 outer;

        PlayCallback(Audio535668 audio535668, AudioItem audioItem) {
            this.outer = audio535668;
            this.item = audioItem;
        }

        @Override
        public final void onTrackResolved(TrackData trackData) {
            Audio535668.playTrack(this.outer, this.item, trackData);
        }

        @Override
        public final void onError(String reason, int details) {
            // Only an invalid address or a missing connection stores the reason, and the empty
            // default leaves the earlier message unchanged for every other code.
            switch (details) {
                case TrackResolver.ERROR_INVALID_ADDRESS:
                case TrackResolver.ERROR_NO_CONNECTION: {
                    this.outer.trackErrorMessage = reason;
                }
                default: {
                }
            }
        }
    }

    /**
     * Fills the info from the track's tags, with empty artist, album and genre when the info is
     * null.
     */
    static final class ShowTrackInfo implements TrackInfoCallback {
        final AudioItem item;
        final Audio535668 outer;

        ShowTrackInfo(Audio535668 audio535668, AudioItem audioItem) {
            this.outer = audio535668;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed first so the progress dialog is not left showing under the info
            // dialog.
            this.outer.removeDialog(3);
            Audio535668.clearInfo(this.outer);
            this.outer.infoTitle = this.item.title;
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
            Audio535668.composeInfoMessage(this.outer);
            this.outer.trackInfoVisible = true;
            // Here removeInfoDialog runs after trackInfoVisible is set, while ShowItemInfo calls it
            // before setting any fields; keep that order in mind when changing either.
            Audio535668.removeInfoDialog(this.outer);
            this.outer.showDialog(2);
        }
    }

    /**
     * Shows only the song's title and description, with no track tags.
     */
    static final class ShowItemInfo implements Runnable {
        final AudioItem item;
        final Audio535668 outer;

        ShowItemInfo(Audio535668 audio535668, AudioItem audioItem) {
            this.outer = audio535668;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Audio535668.clearInfo(this.outer);
            // Dropping dialog 2 here makes the next showDialog rebuild it from the fields set
            // below.
            Audio535668.removeInfoDialog(this.outer);
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
            this.outer.infoComment = "";
            this.outer.infoDescription = this.item.description;
            Audio535668.composeInfoMessage(this.outer);
            this.outer.trackInfoVisible = true;
            this.outer.showDialog(2);
        }
    }

    /**
     * Reading failed: the progress dialog is removed and a message is shown, and the info fields
     * are left unchanged.
     */
    static final class ShowInfoFailure implements Runnable {
        final Audio535668 outer;

        ShowInfoFailure(Audio535668 audio535668) {
            this.outer = audio535668;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
