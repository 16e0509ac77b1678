package com.galtenia.songs.fatnahits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
	private LocalBroadcastManager broadcaster;
	private Cancellable cancellation;
	
    /** 
     * Creates an AudioCacheLoader; the name is used for its worker thread.
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
    public void onDestroy() {
    	if (cancellation != null) {
    		cancellation.cancel();
	    	cancellation = null;
    	}

		super.onDestroy();
    }
    

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *        android.content.Context#startService(Intent)}.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.galtenia.songs.fatnahits.extra.FILENAME");
    	if (filename != null && filename.length() > 0) {
			// A new flag is created for each intent, so a CANCEL that arrived earlier does not
			// affect later loads. It is also kept in a local, since onDestroy clears the field
			// while this thread may still be loading.
			Cancellable cancellation = this.cancellation = new CancelFlag();
	    	
	    	Intent broadcast = null;
	    	try {
	    		AudioCacheMap cacheMap = new AudioCacheMap(null);
				cacheMap.load(this, filename, cancellation);
				
	    		// A cancelled load is reported as CANCELLED, not as an error, and the cache is not
	    		// registered.
	    		if (cancellation.isCancelled()) {
			    	broadcast = new Intent();
			    	broadcast.setAction("com.galtenia.songs.fatnahits.AudioCacheLoader.broadcast.CANCELLED");
			    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    	// Copy previous intent
					if (intent != null) {
						// The original extras are copied so receivers can match the broadcast to
						// their request.
						broadcast.putExtras(intent.getExtras());
					}
			    	broadcast.putExtra("com.galtenia.songs.fatnahits.extra.FILENAME", filename);
			    	broadcaster.sendBroadcast(broadcast);
	    			return;
	    		}
	    		
				// The cache is registered before LOADED is sent, so receivers can look it up as
				// soon as they get the broadcast.
				AudioCacheService.registerCache(filename, cacheMap);
	    		
		    	broadcast = new Intent();
		    	broadcast.setAction("com.galtenia.songs.fatnahits.AudioCacheLoader.broadcast.LOADED");
		    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    	// Copy previous intent
				if (intent != null) {
					broadcast.putExtras(intent.getExtras());
				}
		    	broadcaster.sendBroadcast(broadcast);
	    		return;
	    		
	    	} catch (FileNotFoundException e) {
		    	broadcast = new Intent();
		    	broadcast.setAction("com.galtenia.songs.fatnahits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    	// Copy previous intent
		    	if (intent != null) {
					broadcast.putExtras(intent.getExtras());
					broadcaster.sendBroadcast(broadcast);
					return;
				}
		    	broadcaster.sendBroadcast(broadcast);
		    	return;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
    	}
    	// This is reached for a missing filename or after an IOException, and both send ERROR.
    	Intent broadcast = new Intent();
    	broadcast.setAction("com.galtenia.songs.fatnahits.AudioCacheLoader.broadcast.ERROR");
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	// Copy previous intent
    	if (intent == null) {
    		broadcaster.sendBroadcast(broadcast);
    		return;
    	}
		broadcast.putExtras(intent);
    	broadcaster.sendBroadcast(broadcast);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.galtenia.songs.fatnahits.AudioCacheLoader.action.CANCEL")) {
					if (cancellation != null) {
						// The flag is raised on the main thread while onHandleIntent may still be
						// in cacheMap.load, which checks it to stop early.
						cancellation.cancel();
					}
					stopSelf();
				}
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
    
}
