/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, started by intents
 * that carry the ACTION strings and EXTRA keys below. LOAD reads a file through
 * Playlist.PlaylistLoader and may reject it as stale. EXPAND fills the current shared playlist
 * from four string-array resources through Playlist.PlaylistExpander and can then save it. SAVE
 * writes the shared playlist to a file. Results go out as local broadcasts, and each step stores
 * its PlaylistStatus both in a field and in private SharedPreferences, so other components can
 * poll it through the static helpers. The static sharedPlaylist carries a playlist from one job to
 * the next, so EXPAND and SAVE depend on an earlier LOAD, EXPAND or setSharedPlaylist call; CANCEL
 * is caught before queueing and flags the running loader and expander.
 */
package com.ixlerel.dev5820.app754579;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590365966_e440b31a0e_PlaylistManager extends IntentService {

	private static final String prefix = "com.ixlerel.dev5820.app754579.Audioplayer_1590365966_e440b31a0e.PlaylistManager.";
	private static final String extraPrefix = "com.ixlerel.dev5820.app754579.PlaylistManager.";
	/**
	 * Preference file that holds only the STATUS key; readStatus reads it from other components.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev5820.app754579.Audioplayer_1590365966_e440b31a0e.PlaylistManager";

	public interface EXTRA {
		String FILENAME = extraPrefix + "extra.FILENAME"; 
		String MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
		String PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
		String FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
		String TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
		String DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
		String TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
		String SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
		String STATUS = extraPrefix + "extra.STATUS";
	}

	public interface ACTION {
		String SAVE = prefix + "action.SAVE";
		String LOAD = prefix + "action.LOAD";
		String EXPAND = prefix + "action.EXPAND";
		String CANCEL = prefix + "action.CANCEL";
	}

	public interface BROADCAST {
		String PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
		String PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
		String ERROR = prefix + "broadcast.ERROR";
		String PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
		String PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
	}

	/**
	 * Key under which setStatus stores the status name in the PREFS_NAME preferences.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * These volatile fields cross threads: onHandleIntent runs on the worker thread, while
	 * onStartCommand and onDestroy run on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread when CANCEL arrives; onHandleIntent checks it after a load and before
	 * an expand.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Static so the playlist outlives a single job and service instance; LOAD and EXPAND replace
	 * it on success, EXPAND reads it as its shell and SAVE writes it.
	 */
	private static Playlist sharedPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public static String getPrefix() {
		return prefix;
	}

	public Audioplayer_1590365966_e440b31a0e_PlaylistManager() {
		super(Audioplayer_1590365966_e440b31a0e_PlaylistManager.class.getSimpleName());
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast here goes through this manager, so receivers must register with
		// LocalBroadcastManager in the same process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
		// earlier job is still busy in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION.CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		// Flags the running loader so the load path can see the cancellation.
            		loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            	}
		    	if (expander != null) {
		    		expander.cancel();
		    	}
            	stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION.LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA.FILENAME);
            	// Defaults to one day, 24 * 60 * 60 * 1000 = 86,400,000 ms, when the caller sets
            	// no max age.
            	long maxAgeMillis = intent.getLongExtra(EXTRA.MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            	// A null or empty name fails at once with ERROR_LOADING, before any file access.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                
                // This check runs after the load returns, so a CANCEL that arrives mid-load turns
                // any result, even a loaded playlist, into CANCELLED_LOADING.
                if (cancelled 
                		|| (loader != null && loader.isCancelled()) 
                		|| (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }

            	if (playlist != null) {
            		if (playlist != null) {
                    	final Intent loadedIntent = new Intent();
                    	loadedIntent.setAction(BROADCAST.PLAYLIST_LOADED);
                    	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// The playlist is published before the broadcast so receivers can fetch it
                    	// through getSharedPlaylist; only its id travels in the intent.
                    	sharedPlaylist = playlist;
                    	loadedIntent.putExtra(EXTRA.FILENAME, filename);
                    	loadedIntent.putExtra(EXTRA.PLAYLIST_ID, playlist.id);
                    	broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else {
                	final Intent notLoadedIntent = new Intent();
                	notLoadedIntent.setAction(BROADCAST.PLAYLIST_NOT_LOADED);
                	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// The status name tells receivers the reason, such as STALE, NOT_FOUND or
                	// ERROR_LOADING as set in loadPlaylist.
                	notLoadedIntent.putExtra(EXTRA.STATUS, status.name());
                	notLoadedIntent.putExtra(EXTRA.FILENAME, filename);
                	broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if (ACTION.EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// The shared playlist is the shell whose id, name, description, author, artwork
            	// and category seed the expander; without one, the job ends in the else branch
            	// below with ERROR_EXPANDING.
            	final Playlist shell = sharedPlaylist;
            			
            	Playlist playlist = null;
            	if (shell != null) {
            		String playlistId = shell.id;
            		// The four ids name string arrays read as parallel lists of files, titles,
            		// descriptions and track types, passed to expand in that order.
            		final int fileResId = intent.getIntExtra(EXTRA.FILES_RES_ID, 0);
            		final int titlesResId = intent.getIntExtra(EXTRA.TITLES_RES_ID, 0);
            		final int descriptionsResId = intent.getIntExtra(EXTRA.DESCRIPTIONS_RES_ID, 0);
            		final int trackTypesResId = intent.getIntExtra(EXTRA.TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA.FILENAME);
                	// Saving needs the flag and a filename that is not empty; a null filename
                	// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                	boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA.SAVE_AFTER_EXPANDING, false);
                	
            		// A CANCEL that arrived before this point ends the job before any resources
            		// are read.
            		if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, shell.id);
                    	return;
                    }
                    else if (shell != null) {
                    	final Resources resources = getResources();
                    	if (resources != null) {
                    		// Stored in the field so onStartCommand and onDestroy can cancel it
                    		// while it runs.
                    		expander = new Playlist.PlaylistExpander(shell.id, shell.name);
                    		if (expander != null) {
                    			final String[] files = resources.getStringArray(fileResId);
                        		final String[] titles = resources.getStringArray(titlesResId);
                        		final String[] descriptions = resources.getStringArray(descriptionsResId);
                        		final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        		
                        		// Carry the shell's description, author, artwork and category over to the
                        		// expander before build.
                        		expander.description = shell.description;
                        		expander.author = shell.author;
                                expander.artwork = shell.artwork;
                                expander.category = shell.category;
                        		
                        		playlist = expander
                        				.expand(files, titles, descriptions, trackTypes)
                        				.build();
                            }
                    	}
                	}

            		// A cancellation during expand takes priority over a playlist that was already
            		// built.
            		if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                    	return;
                    }
            		else if (playlist != null) {
            			setStatus(PlaylistStatus.EXPANDED);
            			// AudioService is told first, then the shared playlist is replaced and the
            			// broadcast sent, so receivers fetch the expanded playlist.
            			AudioService.onPlaylistExpanded(playlist);
            			if (playlist != null) {
                        	final Intent expandedIntent = new Intent();
                        	expandedIntent.setAction(BROADCAST.PLAYLIST_EXPANDED);
                        	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	sharedPlaylist = playlist;
                        	expandedIntent.putExtra(EXTRA.PLAYLIST_ID, playlist.id);
                        	broadcastManager.sendBroadcast(expandedIntent);
                        }
            			// Saving runs after the EXPANDED broadcast on the same worker thread and
            			// reports through its own SAVED or error broadcast.
            			if (save) {
            				savePlaylist(playlist, filename);
            			}
            		}
            		else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
            		}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            }
            else if (ACTION.SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist the last load, expand or setSharedPlaylist left; a null
            	// one ends in ERROR_SAVING.
            	Playlist playlist = sharedPlaylist;
            	String filename = intent.getStringExtra(EXTRA.FILENAME);
            	savePlaylist(playlist, filename);
            }
            else if (ACTION.CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }

	// ----------------------------------------------------------
	// LOAD Playlist
	// ----------------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field so a CANCEL or onDestroy can flag this loader while load runs.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load returns null without changing the status, while a failed one
				// sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

		        long age = now - loader.timestamp;

				// A maxAgeMillis of 0 or less disables the check. A negative age means the timestamp
				// lies in the future and is treated as stale. Example: max 86,400,000 ms and
				// loaded 25 h ago gives age 90,000,000 ms, which is STALE.
				if (maxAgeMillis > 0 && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// Only a fresh playlist is built and passed to AudioService; a stale one
					// returns null with status STALE.
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				// This catch comes before IOException because FileNotFoundException is a subclass,
				// so a missing file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
		return playlist;
  	}
	
	// ----------------------------------------------------------
	// SAVE Playlist
	// ----------------------------------------------------------
	private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist == null || fileName == null || "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    		return;
    	}

		setStatus(PlaylistStatus.SAVING);
		// The new loader wraps the playlist for writing and replaces the field; onDestroy leaves
		// it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, fileName);				
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		
	}

	// ----------------------------------------------------------
	// PROGRESS HELPER METHODS
	//-----------------------------------------------------------
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcastError and onDestroy, while the preference copy serves
		// readStatus.
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
		        editor.putString(key, value.name());
		        // commit writes synchronously, so readStatus in another component sees the new
		        // value once this returns.
		        editor.commit();
	        }
        }
	}
	
	/**
	 * Returns UNKNOWN until a job has stored a status; the stored value stays across service
	 * restarts because it lives in preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
	        status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
	    return status == PlaylistStatus.SAVING 	|| status == PlaylistStatus.EXPANDING;
	}

	// ----------------------------------------------------------
	// BROADCAST UTILS
	//-----------------------------------------------------------	
	private void broadcastSaved(String filename) {    	
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST.PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA.FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }
	
	private void broadcastError(String filename, String playlistId) {    	
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST.ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Every error carries the current status name, which is how receivers tell the cause
    	// apart; filename and id are added only when known.
    	intent.putExtra(EXTRA.STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA.FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA.PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(intent);
    }
	
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION.LOAD, null, context,
				Audioplayer_1590365966_e440b31a0e_PlaylistManager.class);
		intent.putExtra(EXTRA.FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any readable file loads
		// however old it is.
		intent.putExtra(EXTRA.MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	@Override
	public void onDestroy() {	
		// A loader used for saving is left alone, so a save in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		// An expander that is running or pending is cancelled as the service shuts down.
		if (expander != null
				&& (expander.isRunning() 	|| expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
