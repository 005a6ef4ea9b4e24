/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to receivers in the same process through LocalBroadcastManager. Every
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static isLoading, isExpanding and isSaving helpers can read progress from any context. The
 * loaded or expanded playlist is kept in a static field, and EXPAND and SAVE act on whatever that
 * field holds, so a LOAD or a setCurrentPlaylist call must come first. Cancel requests are caught
 * in onStartCommand on the main thread, so they can flag a loader or expander that is already
 * running.
 */
package com.ixlerel.dev5820.app754579;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling LOAD, EXPAND and SAVE requests in a background thread.
 */
public class Audioplayer_1590365740_58c4a8c8ce_PlaylistManager extends IntentService
{	
	/**
	 * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand and does
	 * nothing when it later reaches onHandleIntent.
	 */
	public static final String ACTION_LOAD = 
		Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = 
		Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = 
		Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.getActionPrefix() + "action.SAVE";	
	public static final String ACTION_CANCEL = 
		Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.getActionPrefix() + "action.CANCEL";	
	
	/**
	 * Result broadcasts, each sent with CATEGORY_DEFAULT through the local broadcast manager, so
	 * only receivers in this process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = 
		Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
		Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Extras shared by request intents and result broadcasts; the four resource-ID extras name
	 * string-array resources read during EXPAND and default to 0 when absent.
	 */
	public static final String EXTRA_STATUS = 
		"com.ixlerel.dev5820.app754579.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = 
		"com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
		"com.ixlerel.dev5820.app754579.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.ixlerel.dev5820.app754579.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.ixlerel.dev5820.app754579.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = 
		"com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = 
		"com.ixlerel.dev5820.app754579.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * SAVE_AFTER_EXPANDING only matters for EXPAND; a MAX_AGE_MILLISECS of zero or less turns off
	 * the freshness check in loadPlaylist.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.ixlerel.dev5820.app754579.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.ixlerel.dev5820.app754579.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Preferences file and key holding the last status name; setStatus writes it and getStatus
	 * reads it, so the value outlives the service instance.
	 */
	private static final String PREFS_NAME = 
		"com.ixlerel.dev5820.app754579.Audioplayer_1590365740_58c4a8c8ce.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static because IntentService stops itself once its queue drains, and this field is what
	 * carries a playlist from a LOAD to a later EXPAND or SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander builder;
	private volatile boolean cancelled;
	
	
	/**
	 * The name given to super is used for the worker thread.
	 */
	public Audioplayer_1590365740_58c4a8c8ce_PlaylistManager() {
		super("Audioplayer_1590365740_58c4a8c8ce_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN until setStatus has run once; the stored value is always an enum name, so
	 * valueOf maps it straight back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = 
			context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(PREF_STATUS))
				result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * EXPANDING counts as both loading and saving, matching the EXPAND path, which can end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = 
			getStatus(context);
		return 
			status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = 
			getStatus(context);
		return 
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = 
			getStatus(context);
		return 
			status == PlaylistStatus.SAVING 
			|| status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix()
	{
		return "com.ixlerel.dev5820.app754579.Audioplayer_1590365740_58c4a8c8ce.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Lets a caller supply the playlist for EXPAND or SAVE without going through LOAD.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Stores a max age of 0, so a load started with this intent accepts a stored playlist of any
	 * age, instead of the one-day default used when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = 
			new Intent(
				ACTION_LOAD, null, 
				context, Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.class);
		if (intent != null)
		{
			intent.putExtra(
				com.ixlerel.dev5820.app754579.Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.EXTRA_FILENAME, 
				filename);
			intent.putExtra(
				com.ixlerel.dev5820.app754579.Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				0L);
		}
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast goes through this manager, so sends can only happen after onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called on the main thread for each start, before super queues the intent; handling CANCEL
	 * here reaches a job already running, which onHandleIntent could only do after that job ended.
	 * The loader is cancelled by setting its cancelReason and the expander through cancel().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (storage != null)
				{
					storage.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (builder != null)
				{
					builder.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The loader is left alone while SAVING so an in-progress save is not marked cancelled; the
	 * expander is cancelled whenever it is still pending or running.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING)
		{
			if (storage != null)
			{
				if (storage.isPending() || storage.isRunning())
				{
					storage.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
			}
		}
		if (builder != null)
		{
			if (builder.isPending() || builder.isRunning())
			{
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{				
				// LOADING is written first so getStatus callers see progress during the blocking
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
					intent.getStringExtra(Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.EXTRA_FILENAME);
				// Falls back to one day (86400000 ms) when the request carries no max age.
				final long maxAge = 
					intent.getLongExtra(Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancellation flag overrides the result: status becomes CANCELLED_LOADING
					// and an error broadcast carries the filename.
					if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set current playlist before broadcasting
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
							// loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					// A null or empty filename goes straight to ERROR_LOADING without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) 
			{				
				// EXPAND works on the static current playlist; with none set it ends in
				// ERROR_EXPANDING and an error broadcast with no filename or id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = 
					Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					int filesID = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesID = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsID = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesID = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename still passes this test;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean mustSave =
						!"".equals(filename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
					// A cancel received before the resources are read ends the request early with
					// CANCELLED_EXPANDING.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Assigned to the field before expand runs, so onStartCommand and
							// onDestroy can cancel it midway; it keeps the source playlist's id
							// and name and copies its description, category, author and artwork.
							builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (builder != null)
							{
								String[] files = resources.getStringArray(filesID);
								String[] titles = resources.getStringArray(titlesID);
								String[] descriptions = resources.getStringArray(descriptionsID);
								String[] trackTypes = resources.getStringArray(trackTypesID);
								
								builder.description = playlist.description;
								builder.category = playlist.category;
								builder.author = playlist.author;
								builder.artwork = playlist.artwork;
								
								expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked before the result. On success the order is EXPANDED
					// status, AudioService notified, currentPlaylist replaced and broadcast, then
					// the optional save moves status on to SAVED or ERROR_SAVING.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set current playlist before broadcasting
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (mustSave)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{				
				// savePlaylist handles a null current playlist or filename by reporting
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = 
					Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.currentPlaylist;
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) 
			{				
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Success returns early after SAVED and a PLAYLIST_SAVED broadcast; null or empty input and an
	 * IOException both fall through to ERROR_SAVING and an error broadcast. Status is SAVING while
	 * save runs, which is what keeps onDestroy from cancelling the loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null 
			&& filename != null
			&& !"".equals(filename))
		{				
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null)
			{
				try 
				{
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
					return;
				} 
				catch (IOException e) 
				{	
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}
	
	/**
	 * Returns null for cancelled, failed, stale, missing and unreadable files, leaving the reason
	 * in status. The time is read before the load, so age is measured from the request: with
	 * maxAge 86400000 and a timestamp two hours earlier, age is 7200000 and the playlist is FRESH.
	 * A timestamp later than now gives a negative age, which is STALE whenever maxAge is positive.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		storage = new Playlist.PlaylistLoader();
		if (storage != null)
		{
			try 
			{
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// A cancelled load returns null without changing status, leaving LOADING until the
				// caller sets CANCELLED_LOADING.
				if (storage.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (storage.isCancelled() || storage.hasFailed())
					return null;
				else
				{
					long age = now - storage.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						Playlist result = storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
						return result;
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}	
			} 
			catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * The field and the preference are both updated; commit writes synchronously on the worker
	 * thread, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		
		savePreferenceStatus(status);
	}

	private void sendPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void savePreferenceStatus(PlaylistStatus status) 
	{
		SharedPreferences preferences = 
			getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit(); 
			if (editor != null)
			{
				editor.putString(
					PREF_STATUS, 
					status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status comes from the field, so callers set it before calling; filename and playlist id
	 * are added only when non-null.
	 */
	private void sendError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
