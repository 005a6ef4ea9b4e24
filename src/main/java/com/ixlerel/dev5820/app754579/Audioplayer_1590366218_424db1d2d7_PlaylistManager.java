/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. It
 * reports each outcome as a local broadcast and writes a status name to shared preferences, which
 * other components read through readStatus and the is* helpers. A load reads a file through
 * PlaylistLoader, checks its timestamp against an age limit, and on success stores the result in
 * the static currentPlaylist. Expand builds a new playlist from that current playlist plus
 * string-array resources, and save writes the current playlist to a file, so both need a prior
 * load or a setCurrentPlaylist call. Cancel requests are caught in onStartCommand on the main
 * thread, ahead of the queue, and set flags the worker checks.
 */
package com.ixlerel.dev5820.app754579;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import com.ixlerel.dev5820.app754579.Playlist.PlaylistExpander;
import com.ixlerel.dev5820.app754579.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590366218_424db1d2d7_PlaylistManager extends IntentService
{
	// Action codes
	public static final String PLAYLIST_LOADED = 
			getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = 
			getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = 
			getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = 
			getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = 
			getPrefix() + "broadcast.ERROR";
	
	private static final String LOAD_ACTION = 
			getPrefix() + "action.LOAD";
	private static final String EXPAND_ACTION = 
			getPrefix() + "action.EXPAND";
	private static final String SAVE_ACTION = 
			getPrefix() + "action.SAVE";
	
	private static final String CANCEL_ACTION = 
			getPrefix() + "action.CANCEL";

	// Extra keys
	public static final String STATUS_EXTRA = 
			"com.ixlerel.dev5820.app754579.PlaylistManager.extra.STATUS";
	public static final String FILENAME_EXTRA = 
			"com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME";
	public static final String TITLES_RES_ID_EXTRA = 
			"com.ixlerel.dev5820.app754579.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = 
			"com.ixlerel.dev5820.app754579.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = 
			"com.ixlerel.dev5820.app754579.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String FILES_RES_ID_EXTRA = 
			"com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = 
			"com.ixlerel.dev5820.app754579.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_ID_EXTRA = 
			"com.ixlerel.dev5820.app754579.PlaylistManager.extra.PLAYLIST_ID";
	public static final String MAX_AGE_MILLISECS_EXTRA = 
			"com.ixlerel.dev5820.app754579.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Preference key holding the last status
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Puts an age limit of 0, which loadPlaylist treats as no limit, so the file is accepted
	 * however old it is; a load intent without this extra gets the one-day default in
	 * onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD_ACTION, null, context, 
				Audioplayer_1590366218_424db1d2d7_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0l);
		return intent;
	}

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile PlaylistLoader playlistFile;
	private volatile PlaylistExpander expander;
	/**
	 * Set on the main thread and read by the worker; nothing here resets it, so once set it stays
	 * true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist; expand and save read it rather than any intent data.
	 */
	private static Playlist currentPlaylist;

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// The preference file name is the prefix without its trailing dot, and it must match the
		// name saveStatus writes to.
		SharedPreferences settings = context.getSharedPreferences
				(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
		if(settings != null && settings.contains(STATUS_KEY))
		{
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			return PlaylistStatus.valueOf
					(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return PlaylistStatus.UNKNOWN;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving here as well as loading in isLoading.
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}

	public static String getPrefix()
	{
		return "com.ixlerel.dev5820.app754579.Audioplayer_1590366218_424db1d2d7.PlaylistManager.";
	}
	
	public Audioplayer_1590366218_424db1d2d7_PlaylistManager()
	{
		super(Audioplayer_1590366218_424db1d2d7_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance
				(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader used for saving is left alone so the write can finish; otherwise only its
		// cancelReason is set, while a pending or running expander is always cancelled.
		if(status != PlaylistStatus.SAVING)
			// Don't cancel loads that are being used to save. 
		{
			if(playlistFile != null && 
					(playlistFile.isPending() || playlistFile.isRunning()))
			{
				playlistFile.cancelReason = PlaylistLoader.CancelReason.CANCELLED;
			}
		}

		if(expander != null && 
				(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it reaches a job the
			// worker is running now; the cancel intent is still queued by super.onStartCommand and
			// ignored by onHandleIntent.
			if(CANCEL_ACTION.equals(action))
			{
				cancelled = true;
				if(playlistFile != null)
				{
					playlistFile.cancelReason = PlaylistLoader.CancelReason.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(LOAD_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Without the extra the age limit is 86400000 ms, one day.
				long ageLimit = intent.getLongExtra(
						MAX_AGE_MILLISECS_EXTRA, 86400000L);
				Playlist playlist = null;

				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, ageLimit);
					
					// Cancellation is checked after loading returns and wins over a loaded
					// playlist, which is then dropped without a PLAYLIST_LOADED broadcast.
					if(cancelled || 
							(playlistFile != null && playlistFile.isCancelled()) || 
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED);
								broadcastIntent.addCategory
										(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra
										(FILENAME_EXTRA, filename);
								broadcastIntent.putExtra
										(PLAYLIST_ID_EXTRA, playlist.id);
								broadcaster.sendBroadcast
										(broadcastIntent);
							}
						}
						else
						{
							// STATUS_EXTRA carries whatever loadPlaylist left, such as STALE for
							// an out-of-date file or NOT_FOUND for a missing one.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory
									(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra
									(STATUS_EXTRA, status.name());
							broadcastIntent.putExtra
									(FILENAME_EXTRA, filename);
							broadcaster.sendBroadcast
									(broadcastIntent);
						}
					}
				}
			}
			else if(EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// With no current playlist the job fails with ERROR_EXPANDING and a broadcast
				// carrying neither filename nor id.
				Playlist basePlaylist = currentPlaylist;
				
				if(basePlaylist != null)
				{
					String id = basePlaylist.id;
					// Each of the four resource IDs defaults to 0, which getStringArray rejects
					// with Resources.NotFoundException, so callers must supply all four.
					int filesResId = intent.getIntExtra
							(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra
							(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra
							(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra
							(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra
							(FILENAME_EXTRA);
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra
							(SAVE_AFTER_EXPANDING_EXTRA, false);

					Playlist playlist = null;
					
					// Cancellation requested before expansion starts skips building the playlist
					// entirely.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else
					{
						if(basePlaylist != null)
						{
							Resources res = getResources();
							
							if(res != null)
							{
								// Kept in a field so onDestroy and a cancel request can stop it
								// while expand runs.
								expander = new PlaylistExpander
										(basePlaylist.id, basePlaylist.name);
								if(expander != null)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// Carry the base playlist's details over to the expanded one
									expander.author = basePlaylist.author;
									expander.artwork = basePlaylist.artwork;
									expander.description = basePlaylist.description;
									expander.category = basePlaylist.category;
									playlist = expander.expand
											(files, 
													titles, 
													descriptions, 
													trackTypes).build();
								}
							}
						}
					}

					// A cancel arriving during expand is detected here and the result is
					// discarded.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else
					{
						if(playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService is told about the new playlist before receivers get
							// PLAYLIST_EXPANDED.
							AudioService.onPlaylistExpanded(playlist);
							
							if(playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, 
										playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							
							if(save)
								// Set status back to saving
							{
								// savePlaylist replaces EXPANDED with SAVING and then SAVED or
								// ERROR_SAVING, and sends a second broadcast after
								// PLAYLIST_EXPANDED.
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(FILENAME_EXTRA);

				// A null current playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if(CANCEL_ACTION.equals(action));
				// Canceled in onStartCommand(). 
		}
	}

	/**
	 * Returns the playlist only when the load succeeded and is fresh enough. Otherwise it returns
	 * null with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled load returns null and
	 * leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long ageLimit)
	{
		// A new loader per load replaces the field, so cancel requests and onDestroy reach the
		// latest one.
		playlistFile = new PlaylistLoader();
		if(playlistFile == null)
		{
			return null;
		}

		try
		{
			// The clock is read before loading, so time spent reading the file does not count
			// toward the age.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			long cached = playlistFile.timestamp;
			if(playlistFile.isCancelled() || playlistFile.hasFailed())
			{
				if(playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Example: with a limit of 86400000 and a file cached two hours ago, delta is 7200000,
			// within the limit, so the playlist is FRESH; a timestamp in the future gives a
			// negative delta and is STALE unless the limit is 0 or less.
			long delta = now - cached;
			if(ageLimit <= 0 || 
					(delta >= 0 && delta <= ageLimit))
			{
				Playlist playlist = playlistFile.createPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded
						(playlist);
				
				return playlist;
			}
			else
			{
				setStatus(PlaylistStatus.STALE);
			}
		}
		catch(FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && 
				filename != null && !"".equals(filename))
		{
			// Setting SAVING here also covers saving after expansion, and onDestroy checks it to
			// avoid cancelling this loader.
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new PlaylistLoader
					(playlist);
			if(playlistFile == null)
			{
				return;
			}

			try
			{
				playlistFile.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);

				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Reached on bad input or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The field serves this service's own broadcasts and onDestroy, while the preference copy
		// serves readers in other components.
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences
				(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the following broadcast is sent.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory
				(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status, for example CANCELLED_LOADING versus
		// ERROR_LOADING.
		broadcastIntent.putExtra
				(STATUS_EXTRA, status.name());
		if(filename != null)
		{
			broadcastIntent.putExtra
					(FILENAME_EXTRA, filename);
		}
		if(playlistId != null)
		{
			broadcastIntent.putExtra
					(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast
				(broadcastIntent);
	}
	
	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra
				(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast
				(broadcastIntent);
	}
}
