/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from string-array resources, and SAVE writes the current playlist to an
 * app-private file. Each step records a PlaylistStatus through setStatus, which persists it in
 * shared preferences where readStatus and the isLoading-style helpers read it, and each outcome is
 * announced by a local broadcast. The static currentPlaylist links requests, so EXPAND and SAVE
 * act on whatever a previous LOAD, EXPAND or setCurrentPlaylist left there. CANCEL acts in
 * onStartCommand on the main thread, through volatile fields the worker checks after each long
 * step.
 */
package com.galtenia.songs.fatnahits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio535668_PlaylistManager extends IntentService {
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Written by the worker and read in onDestroy on the main thread, hence volatile;
	 * broadcastError reports its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This and playlistFile are set before a long load, expand or save starts, so that
	 * onStartCommand and onDestroy on the main thread can reach the running object and cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Only ever set to true, so after a CANCEL every later LOAD or EXPAND handled by this service
	 * instance is treated as cancelled; a new instance starts with false.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

    /** 
     * Creates an Audio535668_PlaylistManager; the name is used for its worker thread.
     */
    public Audio535668_PlaylistManager() {
        super("Audio535668_PlaylistManager");
    }
    
    @Override
	public void onCreate() {
    	super.onCreate();
    	
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
	public void onDestroy() {
    	// A load or save in progress is flagged cancelled, except while status is SAVING, in which
    	// case the file's state is left alone.
    	if (status != PlaylistStatus.SAVING && playlistFile != null &&
    			(playlistFile.state == Playlist.PlaylistFile.FileState.LOADING || playlistFile.state == Playlist.PlaylistFile.FileState.SAVING)) {
    		playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
    	}
    	
    	// Only an expander that has not finished is told to cancel.
    	if (expander != null && (expander.state == Playlist.PlaylistExpander.State.PENDING ||
    			expander.state == Playlist.PlaylistExpander.State.RUNNING)) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so cancelling takes effect
			// while the worker is still busy rather than waiting behind the running request.
			if ("com.galtenia.songs.fatnahits.Audio535668.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
		    	// stopSelf without a start id asks the whole service to stop, not just this
		    	// request.
		    	stopSelf();
			}
		}
		 
		// The superclass queues every intent, CANCEL included, for onHandleIntent, which does
		// nothing with CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
    

	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	if ("com.galtenia.songs.fatnahits.Audio535668.PlaylistManager.action.LOAD".equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.galtenia.songs.fatnahits.PlaylistManager.extra.FILENAME");
	    		// Without the extra the age limit is one day (86400000 ms); createLoadIntent
	    		// passes 0, which disables the check.
	    		long maxAgeMillis = intent.getLongExtra("com.galtenia.songs.fatnahits.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// An empty or null name ends as ERROR_LOADING; a null name is left out of the
				// error broadcast.
				if (filename != null && !"".equals(filename)) {
		    		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		    	    // Checked after the load returns, so a playlist that loaded fully is still
		    	    // discarded if a CANCEL arrived meanwhile.
		    	    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
		    	    		(expander != null && expander.isCancelled())) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		    	    	return;
		    	    }
					if (playlist != null) {
						if (playlist != null) {
							/*
							 * Broadcast that the playlist data is ready
							 */
							Intent broadcast = new Intent();
							broadcast.setAction("com.galtenia.songs.fatnahits.Audio535668.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so receivers that call
							// getCurrentPlaylist already get this playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.galtenia.songs.fatnahits.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.galtenia.songs.fatnahits.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.galtenia.songs.fatnahits.Audio535668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS carries the reason set in loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the file ended FAILED without
						// throwing.
						broadcast.putExtra("com.galtenia.songs.fatnahits.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.galtenia.songs.fatnahits.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
	    	} else if ("com.galtenia.songs.fatnahits.Audio535668.PlaylistManager.action.EXPAND".equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		
	    		// EXPAND works on the static playlist, so a LOAD or setCurrentPlaylist must have
	    		// run first; otherwise it ends in ERROR_EXPANDING with no ids.
	    		Playlist playlist = currentPlaylist;
	    		String playlistId = null;
	    		
	    		if (playlist != null) {
					playlistId = playlist.id;
	
					Resources resources = null;
		    		int filesRes = intent.getIntExtra("com.galtenia.songs.fatnahits.PlaylistManager.extra.FILES_RES_ID", 0),
							titlesRes = intent.getIntExtra("com.galtenia.songs.fatnahits.PlaylistManager.extra.TITLES_RES_ID", 0),
							descriptionsRes = intent.getIntExtra("com.galtenia.songs.fatnahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
							trackTypesRes = intent.getIntExtra("com.galtenia.songs.fatnahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    		String filename = intent.getStringExtra("com.galtenia.songs.fatnahits.PlaylistManager.extra.FILENAME");
		    		// A missing filename is not equal to the empty string, so with the flag set
		    		// savePlaylist receives null and reports ERROR_SAVING.
		    		boolean saveAfterExpanding = !"".equals(filename) &&
		    				intent.getBooleanExtra("com.galtenia.songs.fatnahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		    		Playlist expanded = null;
		    		
		    		// Checked before any expansion work, so a CANCEL that arrived earlier stops
		    		// this request at once.
		    		if (cancelled) { // Check if processing was cancelled by the user
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlist.id);
		    			return;
		    		} else if (playlist != null) {
						resources = getResources();
		
		    			if (resources != null) {
							// Assigned to the field before expand runs, so a CANCEL on the main
							// thread can reach it mid-expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		
		    				if (expander != null) {
			    				String[] files = resources.getStringArray(filesRes),
										titles = resources.getStringArray(titlesRes),
										descriptions = resources.getStringArray(descriptionsRes),
										trackTypes = resources.getStringArray(trackTypesRes);
				    			// The expanded playlist inherits the source playlist's base URL,
				    			// modification time, version and options.
				    			expander.baseUrl = playlist.baseUrl;
				    			expander.lastModified = playlist.lastModified;
				    			expander.version = playlist.version;
				    			expander.options = playlist.options;
		
			    				expanded = expander.expand(files, titles, descriptions, trackTypes)
										.build();
		    				}
		    				
						}
		    		}

					// Checked after expand returns, so a result produced while a cancel was under
					// way is not published.
					if (expander != null && expander.isCancelled()) { // Check if processing was cancelled by the user
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
		    	    
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.markExpanded(playlist);
						if (expanded != null) {
							/*
							 * Broadcast that the expanded playlist data is ready
							 */
							Intent broadcast = new Intent();
							broadcast.setAction("com.galtenia.songs.fatnahits.Audio535668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the source playlist before the broadcast, so a later SAVE
							// or EXPAND acts on the expanded one.
							currentPlaylist = expanded;
							broadcast.putExtra("com.galtenia.songs.fatnahits.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcaster.sendBroadcast(broadcast);
						}
		    	    	// Runs after the EXPANDED broadcast; status then moves on to SAVING and
		    	    	// finally SAVED or ERROR_SAVING.
		    	    	if (saveAfterExpanding) {
		    	    		savePlaylist(expanded, filename);
		    	    	}
		    	    } else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlistId);
		    	    }
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	    		}
	    	} else if ("com.galtenia.songs.fatnahits.Audio535668.PlaylistManager.action.SAVE".equals(action)) {
	    		// While status is SAVING, onDestroy leaves the file being written alone.
	    		setStatus(PlaylistStatus.SAVING);
	    		savePlaylist(currentPlaylist,
						intent.getStringExtra("com.galtenia.songs.fatnahits.PlaylistManager.extra.FILENAME"));
	    	} else if ("com.galtenia.songs.fatnahits.Audio535668.PlaylistManager.action.CANCEL".equals(action)) {
	    		// Nothing to do here; cancelling is handled in onStartCommand
	    	}
    	}
	}
	
    /**
     * Updates the status of the playlist calls which is persisted in the preferences
     * @param newStatus The new status of the calls
     */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first so that broadcastError reports the new value. commit writes
		// synchronously on the worker, so the stored status is current before any broadcast that
		// follows.
		status = newStatus;
    	// Same preferences name and key as readStatus, which reads this value back.
    	SharedPreferences prefs = getSharedPreferences("com.galtenia.songs.fatnahits.Audio535668.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * @return the prefix shared by this service's actions and broadcasts
	 */
	public static String getPrefix() {
		// Matches the start of every action and broadcast string this service uses.
		return "com.galtenia.songs.fatnahits.Audio535668.PlaylistManager.";
	}

	/**
	 * @return the playlist currently held by the manager
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * @param playlist to set as the playlist held by the manager
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent("com.galtenia.songs.fatnahits.Audio535668.PlaylistManager.action.LOAD", null,
				context, Audio535668_PlaylistManager.class);
		result.putExtra("com.galtenia.songs.fatnahits.PlaylistManager.extra.FILENAME", filename);
		// Max age in milliseconds (0 disables the age check)
		result.putExtra("com.galtenia.songs.fatnahits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}
	
	/**
	 * @param context for which to load the preference
	 * @return the status which has been persisted when it was last set
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
    	SharedPreferences prefs = context.getSharedPreferences("com.galtenia.songs.fatnahits.Audio535668.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// Only setStatus writes this key, always with an enum name, so valueOf gets a known
			// constant.
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving; an EXPAND request can also
		// end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param filename The filename of the playlist to load
	 * @param maxAgeMillis Age of playlist in milliseconds after which it will be treated as stale, or 0 if interpretation is not desired
	 * @return the {@link Playlist} instance created from the loaded data
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		// Stored in the field before loading, so a CANCEL can flag it while load runs.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before loading, so the file's age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
					long age = now - playlistFile.timestamp;
					// Example: a limit of 86400000 and a file stamped two days earlier give an age
					// of 172800000, so the result is STALE and null. A timestamp in the future
					// gives a negative age and is stale too, and a limit of 0 skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = new Playlist(playlistFile, this);
					setStatus(PlaylistStatus.FRESH);
					
					// Make the loaded playlist known to the AudioService
					AudioService.registerPlaylist(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// With nothing to write or no name to write to, this reports ERROR_SAVING without touching
		// any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// A new file object wraps the playlist and replaces any loaded one in the field, where a
		// CANCEL can reach it.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		DataOutputStream output = null;
		try {			
			// Set the status to indicate that the new file is saving
    		playlistFile.state = Playlist.PlaylistFile.FileState.SAVING;

			// The inner try marks the file FAILED and rethrows, so the outer catch falls through
			// to the ERROR_SAVING broadcast at the end.
			try {
				output = new DataOutputStream(
						new BufferedOutputStream(
								this.openFileOutput(filename, Context.MODE_PRIVATE)));
				playlistFile.write(output);
	            
				playlistFile.state = Playlist.PlaylistFile.FileState.COMPLETED;
			} catch (IOException e) {
				playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
				throw e;
			} finally {
	            // Flushes and closes even after a failed write; close still runs if flush throws,
	            // and either exception reaches the outer catch.
	            if (output != null) {
	            	try {
	            		output.flush();
	            	} finally {
	            		output.close();
	            	}
	            }
			}

    		// Reached only after writing, flushing and closing all succeeded.
    		setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast.setAction("com.galtenia.songs.fatnahits.Audio535668.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    	// Include custom parameters
			broadcast.putExtra("com.galtenia.songs.fatnahits.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(broadcast);
			return;
    		
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * STATUS holds whatever setStatus stored last, so callers set the status first; FILENAME and
	 * PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.galtenia.songs.fatnahits.Audio535668.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	// Include custom parameters
		broadcast.putExtra("com.galtenia.songs.fatnahits.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.galtenia.songs.fatnahits.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.galtenia.songs.fatnahits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
}
