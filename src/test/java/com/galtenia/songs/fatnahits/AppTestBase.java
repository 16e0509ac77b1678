/*
 * Sets up each test from a blank state. startProcess clears both cache names and the current
 * playlist, then starts the song server and a fresh Host. launch builds the activity and pumps
 * until its pending work has run. The helpers act as a user would: tapping rows, choosing
 * context-menu items and downloading. tap and download pump the host themselves; select does not.
 * restartProcess destroys the activity, kills the cache service and clears memory again, so only
 * what was written to files carries over.
 */
package com.galtenia.songs.fatnahits;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its launcher does, with the host helper and the test song server; a new
 * process each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    Host host;
    TestServer server;
    ActivityController<Audio535668> controller;
    Audio535668 activity;

    @Before
    public void startProcess() throws Exception {
        // Clearing both cache names and the current playlist means each test starts with nothing
        // left in memory from an earlier test in the same JVM.
        AudioCacheService.registerCache(Audio535668.CACHE_FILENAME, null);
        AudioCacheService.registerCache(Audio535668.EARLIER_CACHE_FILENAME, null);
        Audio535668_PlaylistManager.setCurrentPlaylist(null);
        server = new TestServer();
        host = new Host();
    }

    @After
    public void stopServer() {
        // Runs after every test, whether it passed or failed, so the server is always closed.
        server.close();
    }

    void launch() {
        controller = Robolectric.buildActivity(Audio535668.class).setup();
        activity = controller.get();
        host.pump();
    }

    /** Ends the process: the activity and the cache service go, and so does what they kept in memory. */
    void restartProcess() {
        // The activity goes through pause, stop and destroy first, so whatever it saves on
        // stopping is written before the service is killed.
        controller.pause().stop().destroy();
        host.pump();
        host.kill(AudioCacheService.class);
        // Unlike startProcess, this clears only the main cache name; the earlier cache name is
        // left as it was.
        AudioCacheService.registerCache(Audio535668.CACHE_FILENAME, null);
        Audio535668_PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
        launch();
    }

    /** The second line of a song's row, as the list shows it. */
    String row(int position) {
        ListView list = activity.findViewById(R.id.song_list);
        // The adapter builds a fresh row view, so this works for rows that are not currently on
        // screen.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(android.R.id.text2)).getText().toString();
    }

    void tap(int position) {
        ListView list = activity.findViewById(R.id.song_list);
        // Invokes the list's item click listener with no view, passing the position also as the
        // id.
        list.performItemClick(null, position, position);
        host.pump();
    }

    /** Picks an item of a song's context menu. */
    void select(int menuId, final int position) {
        // The menu item carries the row's context-menu info as a long press would; select itself
        // does not pump, so callers pump afterwards.
        activity.onContextItemSelected(new RoboMenuItem(menuId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
    }

    File download(int position) {
        select(Audio535668.MENU_DOWNLOAD, position);
        // The download runs off the main thread, so this pumps until the row's second line ends
        // with the downloaded text.
        host.pumpUntil(() -> row(position).endsWith(activity.getString(R.string.status_downloaded)));
        // The file path is looked up in the cache by the song's URL.
        return new File(activity.cache.getFilePath(activity.songs.get(position).url));
    }

    /** The app's broadcasts of these actions, as they arrive. */
    List<Intent> received(String... actions) {
        List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all appear in the filter, so adding the default category
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        // The list fills as broadcasts are delivered, so callers pump before reading it; the
        // receiver stays registered for the rest of the test.
        return intents;
    }

    void disconnect() {
        // A null active network makes ConnectionChecker.isConnected return false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}
