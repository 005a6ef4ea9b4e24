/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in two places:
 * the volatile status field and the private shared preferences. The static is... helpers read the
 * preferences, so any ContextWrapper can check progress without binding to the service. A loaded
 * or expanded playlist is kept in the static lastPlaylist, which a later expand or save request
 * reads. Expand and save therefore succeed only after a load, an expand or setLastPlaylist has set
 * it in the same process. Cancel requests are caught in onStartCommand on the main thread and
 * reach the worker through shared volatile fields.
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

public class Audioplayer_1590366123_b78ff108ae_PlaylistManager extends IntentService {
	private static final String KEY_PACKAGE_NAME = "com.ixlerel.dev5820.app754579";
	private static final String PREFS_NAME = KEY_PACKAGE_NAME + ".Audioplayer_1590366123_b78ff108ae.PlaylistManager";
	private static final String KEY_PREFIX = PREFS_NAME + ".";
	private static final String KEY_ACTION_LOAD = KEY_PREFIX + "action.LOAD";
	private static final String KEY_ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
	private static final String KEY_ACTION_SAVE = KEY_PREFIX + "action.SAVE";
	private static final String KEY_ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";
	private static final String KEY_BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String KEY_BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String KEY_BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String KEY_BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String KEY_BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";
	/**
	 * Extras use the package name plus ".PlaylistManager.extra." rather than KEY_PREFIX, so their
	 * names can't be built from getKeyPrefix.
	 */
	private static final String KEY_EXTRA_FILENAME = KEY_PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	private static final String KEY_EXTRA_MAX_AGE_MILLISECS = KEY_PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String KEY_EXTRA_PLAYLIST_ID = KEY_PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String KEY_EXTRA_STATUS = KEY_PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	private static final String KEY_EXTRA_FILES_RES_ID = KEY_PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String KEY_EXTRA_TITLES_RES_ID = KEY_PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String KEY_EXTRA_DESCRIPTIONS_RES_ID = KEY_PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String KEY_EXTRA_TRACK_TYPES_RES_ID = KEY_PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String KEY_EXTRA_SAVE_AFTER_EXPANDING = KEY_PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Preference key inside the PREFS_NAME file; its value is the enum constant name written by
	 * persistStatus.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * 1000*60*60*24 = 86,400,000 ms, which fits in an int, so there is no overflow before widening
	 * to long. It applies only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_24_HOURS_MILLISECS = 1000 * 60 * 60 * 24;
	/**
	 * These four are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker, and both sides read and write them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a CANCEL sets this it is never cleared, so every later load or expand handled by this
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance. Load, expand and setLastPlaylist write it;
	 * expand and save read it.
	 */
	private static Playlist lastPlaylist;

	public Audioplayer_1590366123_b78ff108ae_PlaylistManager() {
		super(Audioplayer_1590366123_b78ff108ae_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Max age 0 turns off the age check in loadPlaylist, so intents built here accept a file of
	 * any age; the 24-hour default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context ctx, final String filename) {
		Intent i = new Intent(KEY_ACTION_LOAD, null, ctx, Audioplayer_1590366123_b78ff108ae_PlaylistManager.class);
		i.putExtra(KEY_EXTRA_FILENAME, filename);
		i.putExtra(KEY_EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns null on cancellation, failure, staleness or an IO error. Status is updated for each
	 * case except a plain cancellation, where it stays LOADING as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist rv = null;
		if (this.loader == null) {
			return rv;
		}
		try {
			// Taken before load, so the time spent loading does not count toward the file's age.
			final long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				if (this.loader.hasFailed()) this.updateStatus(PlaylistStatus.ERROR_LOADING);
				return rv;
			}
			if (maxAgeMillisecs > 0) {
				// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before now,
				// age exceeds the limit, so the result is STALE and null. A timestamp in the
				// future gives a negative age, which is also STALE.
				final long age = now - this.loader.timestamp;
				if ((age < 0) || (age > maxAgeMillisecs)) {
					this.updateStatus(PlaylistStatus.STALE);
					return rv;
				}
			}
			rv = this.loader.createPlaylist(this);
			this.updateStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist only on a fresh load, and before the caller
			// broadcasts it.
			AudioService.onPlaylistLoaded(rv);
		} catch (FileNotFoundException ex) {
			this.updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			this.updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return rv;
	}
	
	/**
	 * Reads only the preferences, so it works from any component. A missing key gives UNKNOWN;
	 * stored text that is not a constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxWrap) {
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;

		SharedPreferences p = ctxWrap.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((p != null) && p.contains(KEY_STATUS)) {
			rv = PlaylistStatus.valueOf(p.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return rv;
	}	
	
	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}	

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}	
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Starts true so that a null playlist, a null filename or an empty filename skips the save
		// and lands in the ERROR_SAVING branch with an error broadcast.
		boolean error = true;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			this.updateStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				error = false;
				this.loader.save(this, filename);
				this.updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ex) {
				error = true;
				ex.printStackTrace();
			}
		}
		
		if (error) {
			this.updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}		
	
	/**
	 * Must run before broadcastError, because that broadcast copies the current status field into
	 * its extras.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent i = new Intent();
		i.setAction(KEY_BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(KEY_EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(i);
	}	
	
	private void persistStatus(final String name, final PlaylistStatus status) {
		SharedPreferences p = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(name, status.name());
				// commit is synchronous, so readStatus elsewhere sees the new value once
				// updateStatus returns.
				e.commit();
			}
		}
	}		
	
	/**
	 * Filename and playlist id are each left out when null; the status extra is always included.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction(KEY_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(KEY_EXTRA_STATUS, this.status.name());
		if (filename != null) {
			i.putExtra(KEY_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(KEY_EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(i);		
	}
	
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}	

	/**
	 * These three read the persisted status, not the field, so they reflect the last state any
	 * instance wrote, even after the service has stopped.
	 */
	static boolean isExpanding(final ContextWrapper ctxWrap) {
		final PlaylistStatus status = Audioplayer_1590366123_b78ff108ae_PlaylistManager.readStatus(ctxWrap);
		return (status == PlaylistStatus.EXPANDING);
	}	
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctxWrap) {
		final PlaylistStatus status = Audioplayer_1590366123_b78ff108ae_PlaylistManager.readStatus(ctxWrap);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}	
	
	static boolean isSavingOrExpanding(final ContextWrapper ctxWrap) {
		final PlaylistStatus status = Audioplayer_1590366123_b78ff108ae_PlaylistManager.readStatus(ctxWrap);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}	
	
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this, and onHandleIntent only runs after onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is under way, so an
		// in-progress save is not interrupted. The expander is cancelled in either case.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
			if (this.loader.isPending() || this.loader.isRunning()) {
				this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (KEY_ACTION_LOAD.equals(action)) {
				// Recorded first so isLoadingOrExpanding reports true for the whole load.
				this.updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(KEY_EXTRA_FILENAME);
				// createLoadIntent passes 0 (no age limit); an intent without this extra gets the
				// 24-hour limit.
				final long maxAgeMillisecs = intent.getLongExtra(KEY_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_24_HOURS_MILLISECS);
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over the result: even a playlist that loaded is not
					// broadcast.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(KEY_BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so a receiver calling getLastPlaylist sees
								// this playlist.
								Audioplayer_1590366123_b78ff108ae_PlaylistManager.lastPlaylist = playlist;
								i.putExtra(KEY_EXTRA_FILENAME, filename);
								i.putExtra(KEY_EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(i);
							}
						} else {
							Intent i = new Intent();
							i.setAction(KEY_BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why no playlist came back, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							i.putExtra(KEY_EXTRA_STATUS, this.status.name());
							i.putExtra(KEY_EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(i);
						}
					}
				} else {
					// Reached for a null or empty filename.
					this.updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (KEY_ACTION_EXPAND.equals(action)) {
				this.updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audioplayer_1590366123_b78ff108ae_PlaylistManager.lastPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// The ids default to 0, and Resources.getStringArray throws
					// Resources.NotFoundException for an id that doesn't exist, so all four extras
					// are needed.
					final int filesResId = intent.getIntExtra(KEY_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(KEY_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(KEY_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(KEY_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(KEY_EXTRA_FILENAME);
					final boolean saveAfterExpanding;
					// Saves only when the flag is true and the filename is not the empty string. A
					// null filename with the flag set still tries to save, which savePlaylist
					// reports as ERROR_SAVING.
					if ("".equals(filename) || (!intent.getBooleanExtra(KEY_EXTRA_SAVE_AFTER_EXPANDING, false))) {
						saveAfterExpanding = false;
					} else {
						saveAfterExpanding = true;
					}
					// Checked before any expander is built, so a cancel that came earlier stops
					// the work at once.
					if (this.cancelled) {
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources res = this.getResources();
							if (res != null) {
								this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (this.expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.artwork = playlist.artwork;
									expander.category = playlist.category;
									// The expander copies description, author, artwork and
									// category from the source playlist, then builds tracks from
									// the four parallel resource arrays.
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after expand returns, so a cancel that arrives during expansion
					// throws away the result.
					if (this.expander != null && this.expander.isCancelled()) {
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					} else {
						if (expandedPlaylist != null) {
							// The order is: status, AudioService, lastPlaylist, broadcast, then
							// the optional save. A save overwrites EXPANDED with SAVING and then
							// SAVED or ERROR_SAVING.
							this.updateStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent i = new Intent();
								i.setAction(KEY_BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								Audioplayer_1590366123_b78ff108ae_PlaylistManager.lastPlaylist = expandedPlaylist;
								i.putExtra(KEY_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								this.broadcastManager.sendBroadcast(i);
							}
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// No playlist has been loaded or set in this process, so there is nothing to
					// expand.
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (KEY_ACTION_SAVE.equals(action)) {
				this.updateStatus(PlaylistStatus.SAVING);				
				final String filename = intent.getStringExtra(KEY_EXTRA_FILENAME);
				// Saves whatever lastPlaylist holds; if it is null, savePlaylist records
				// ERROR_SAVING.
				savePlaylist(Audioplayer_1590366123_b78ff108ae_PlaylistManager.lastPlaylist, filename);
			} else if (KEY_ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the cancel reaches work in
		// progress instead of waiting behind it.
		if ((intent != null ) && (KEY_ACTION_CANCEL.equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		// The cancel intent still passes to super and reaches onHandleIntent, where the CANCEL
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
