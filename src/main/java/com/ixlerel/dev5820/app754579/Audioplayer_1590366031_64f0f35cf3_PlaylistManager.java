/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. The last loaded or expanded playlist
 * sits in a static field shared across service instances, so EXPAND and SAVE work on whatever an
 * earlier LOAD or EXPAND left there. Each step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences, so other components can poll it through the static readStatus
 * helpers without binding. CANCEL is acted on in onStartCommand on the main thread, flagging the
 * loader and expander and stopping the service; onHandleIntent does nothing with it.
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

public class Audioplayer_1590366031_64f0f35cf3_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.ixlerel.dev5820.app754579.Audioplayer_1590366031_64f0f35cf3.PlaylistManager."; //$NON-NLS-1$

	// Intent actions
	public static final String ACTION_LOAD = PREFIX + "action.LOAD"; //$NON-NLS-1$
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL"; //$NON-NLS-1$
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND"; //$NON-NLS-1$
	public static final String ACTION_SAVE = PREFIX + "action.SAVE"; //$NON-NLS-1$

	// Intent extras
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private LocalBroadcastManager broadcastManager;

	public static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	public static final String EXTRA_STATUS  = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.STATUS"; //$NON-NLS-1$

	// Intent actions for broadcasts
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

	public static final String ACTION_BROADCAST_ERROR = PREFIX + "broadcast.ERROR"; //$NON-NLS-1$

	// SharedPreferences holding the status
	public static final String SP_NAME = PREFIX.substring(0, PREFIX.length() - 1);
	/**
	 * SP_NAME above is PREFIX without its trailing dot; the status is stored under this key as the
	 * enum constant's name.
	 */
	private static final String SP_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives any one service instance; LOAD, EXPAND and setCurrentPlaylist write
	 * it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy read and change them on the
	 * main thread while onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set by a CANCEL intent and never cleared in this class, so any LOAD or EXPAND this instance
	 * handles afterwards reports cancellation.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistExpander expander;

	public Audioplayer_1590366031_64f0f35cf3_PlaylistManager() {
		super(Audioplayer_1590366031_64f0f35cf3_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Max age 0 makes loadPlaylist skip the age check; an intent without this extra instead gets
	 * the one-day default (86400000 ms) read in onHandleIntent.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590366031_64f0f35cf3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when stale, missing, failed or cancelled; status tells which. A cancelled
	 * loader without an exception leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// The clock is read before loading, so the age is measured from when the load began.
			long millisNow = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age_millisecs = millisNow - loader.timestamp;
				// A max age of zero or less accepts any saved timestamp; otherwise the age must
				// lie between 0 and the limit. With a limit of 86400000, a timestamp 90000000 ms
				// old is stale, and so is one 5000 ms in the future (age -5000).
				if (max_age_millisecs <= 0 || (age_millisecs >= 0 && age_millisecs <= max_age_millisecs)) {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist as current
					// and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// This handler must precede the IOException one because FileNotFoundException is a
			// subclass; that ordering is what maps a missing file to NOT_FOUND rather than
			// ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns the last status persisted by setStatus, or UNKNOWN if none was ever stored; valueOf
	 * throws IllegalArgumentException if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(SP_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(SP_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast. Otherwise
	 * the playlist is wrapped in a loader that writes it, ending in SAVED plus a saved broadcast,
	 * or ERROR_SAVING plus an error broadcast on IOException. Replacing the loader field means a
	 * later CANCEL flags this saving loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				// TODO Supposed to be unreachable?
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is set first and the preferences are written with commit, so readStatus sees the
	 * new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(SP_KEY_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				ed.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS is taken from the current status field, so every caller sets the status before
	 * calling this; null filename or id are left out of the intent rather than stored as null
	 * extras.
	 */
	private void broadcastError(String filename, String playlist_id) {
		// TODO Error broadcasting
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers see the last persisted status, which stays at LOADING, EXPANDING or SAVING
	 * until a later setStatus replaces it.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it has to exist before the first intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread, possibly while the worker is still inside load or expand; while the
	 * status is SAVING the loader is left unflagged, in any other state a pending or running
	 * loader gets the CANCELLED reason.
	 */
	@Override
	public void onDestroy() {
		// TODO Distinguish between other cancellation reasons?

		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before the filename check, so an empty name moves the status
			// LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, max_age_millisecs);
			// Cancellation is checked after loading whatever its result, so a CANCEL during the
			// load outweighs a successful one and the playlist is not made current; an expander
			// cancelled earlier also marks this load cancelled.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				// Broadcast that the playlist was loaded
				Intent reply = new Intent();
				reply.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
				reply.addCategory(Intent.CATEGORY_DEFAULT);

				// Stored before the broadcast so receivers calling getCurrentPlaylist get the new
				// playlist.
				Audioplayer_1590366031_64f0f35cf3_PlaylistManager.currentPlaylist = playlist;

				reply.putExtra(EXTRA_FILENAME, filename);
				reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				broadcastManager.sendBroadcast(reply);
			} else {
				// Broadcast that the playlist was not loaded
				Intent reply = new Intent();
				reply.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				reply.addCategory(Intent.CATEGORY_DEFAULT);

				// Carries STALE, NOT_FOUND or ERROR_LOADING so receivers can tell why.
				reply.putExtra(EXTRA_STATUS, status.name());
				reply.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(reply);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			if (Audioplayer_1590366031_64f0f35cf3_PlaylistManager.currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is captured now for the error broadcasts below, since currentPlaylist is
			// replaced on success.
			String playlist_id = Audioplayer_1590366031_64f0f35cf3_PlaylistManager.currentPlaylist.id;
			// Missing resource ids default to 0, which is never a valid resource, so
			// getStringArray throws Resources.NotFoundException for them.
			int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag set and a non-empty name; a null filename passes this test and
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, Audioplayer_1590366031_64f0f35cf3_PlaylistManager.currentPlaylist.id);
				return;
			} else if (Audioplayer_1590366031_64f0f35cf3_PlaylistManager.currentPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander starts from the current playlist's id and name and copies its
					// description, category, author and artwork; expand then builds a new playlist
					// from the four arrays.
					expander = new Playlist.PlaylistExpander(Audioplayer_1590366031_64f0f35cf3_PlaylistManager.currentPlaylist.id, Audioplayer_1590366031_64f0f35cf3_PlaylistManager.currentPlaylist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(files_res_id);
						String[] titles = resources.getStringArray(titles_res_id);
						String[] descriptions = resources.getStringArray(descriptions_res_id);
						String[] types = resources.getStringArray(track_types_res_id);

						expander.description = Audioplayer_1590366031_64f0f35cf3_PlaylistManager.currentPlaylist.description;
						expander.category = Audioplayer_1590366031_64f0f35cf3_PlaylistManager.currentPlaylist.category;
						expander.author = Audioplayer_1590366031_64f0f35cf3_PlaylistManager.currentPlaylist.author;
						expander.artwork = Audioplayer_1590366031_64f0f35cf3_PlaylistManager.currentPlaylist.artwork;

						expanded = expander.expand(files, titles, descriptions, types).build();
					}
				}
			}
			// Checked after expansion, so a CANCEL arriving during expand discards the result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist_id);
				return;
			}

			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is told before currentPlaylist is replaced and the expanded
				// broadcast goes out.
				AudioService.onPlaylistExpanded(expanded);

				// Broadcast that the playlist was expanded
				Intent reply = new Intent();
				reply.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
				reply.addCategory(Intent.CATEGORY_DEFAULT);

				Audioplayer_1590366031_64f0f35cf3_PlaylistManager.currentPlaylist = expanded;

				reply.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

				broadcastManager.sendBroadcast(reply);

				// Saving runs after the expanded broadcast, so listeners see EXPANDED before
				// SAVING and SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlist_id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// If no playlist is current, savePlaylist turns this SAVING into ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(Audioplayer_1590366031_64f0f35cf3_PlaylistManager.currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// TODO Distinguish between other cancellation reasons?
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
