/*
 * Runs playlist load, expand, save and cancel requests in the background and reports each outcome
 * through local broadcasts. Load, expand and save requests run one at a time on the IntentService
 * worker thread. Each step goes through setStatus, which records a PlaylistStatus both in the
 * instance field and in shared preferences, so static helpers such as readStatus and
 * isLoadingOrExpanding can report progress to other components without binding. A successful load
 * or expand replaces the static currentPlaylist, which later expand and save requests read, so one
 * of them must succeed first. Cancel requests act in onStartCommand on the main thread, flagging
 * the service and any active loader or expander while the worker may still be busy.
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
 * As an IntentService, queued intents are handled sequentially on one worker thread, and the
 * service stops itself once the queue is empty.
 */
public class Audioplayer_1590365431_d0527e5e0d_PlaylistManager extends IntentService {
    /**
     * Used as the worker thread name, as the root of every action and broadcast name, and as the
     * preferences file name.
     */
    private static final String NAME = "com.ixlerel.dev5820.app754579.Audioplayer_1590365431_d0527e5e0d.PlaylistManager";
    private static final String ACTION_PREFIX = NAME + ".";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Extra keys use their own fixed prefix and are not built from NAME, so renaming the service
     * does not change them.
     */
    private static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app754579.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX     + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Status is kept in a private preferences file under one key, so the last recorded status
     * outlives the service instance.
     */
    private static final String STATE_PREFS_KEY = NAME;
    private static final String STATE_STATUS_KEY = "STATUS";
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here resets it, so it lasts for the life of this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status =
        PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives service instances; it is the input to expand and save and is
     * replaced after each successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced on every load and save; onStartCommand and onDestroy reach into it from the main
     * thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager
        broadcastManager;
    public Audioplayer_1590365431_d0527e5e0d_PlaylistManager() {
        super(NAME);
    }
    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp, whereas
     * a load intent without this extra falls back to the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
            context, Audioplayer_1590365431_d0527e5e0d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns the playlist and sets FRESH, or returns null after setting STALE, NOT_FOUND or
     * ERROR_LOADING; after a cancel it returns null with status untouched.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        PlaylistStatus newStatus;
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled store returns null without touching status, so status stays
                // LOADING and the caller decides what to report.
                if (!playlistStore.isCancelled() && ! playlistStore.hasFailed()) {
                    // A positive maxAge rejects playlists that are too old or dated in the future.
                    final long age = now - playlistStore.timestamp;
                    // With maxAge 86400000 and a playlist stamped 90000000 ms ago, age exceeds
                    // maxAge and the result is STALE; a timestamp 5000 ms ahead gives age -5000,
                    // also STALE.
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends its own broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        newStatus = PlaylistStatus.STALE;
                    }
                } else if (playlistStore.hasFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                } else {
                    return playlist;
                }
            } catch (FileNotFoundException ex) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted value instead of the instance field, so any component can call it even
     * when no service is running; a missing key yields UNKNOWN, and Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(STATE_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATE_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                STATE_STATUS_KEY,
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; only a completed save sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean failed = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    failed = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * The field feeds the status extras in broadcasts, and the preference feeds the static
     * readers, so both are updated before any caller broadcasts.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATE_STATUS_KEY, newStatus);
    }
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        final SharedPreferences prefs = getSharedPreferences(STATE_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the following broadcast goes out.
                editor.commit();
            }
        }
    }
    /**
     * Always carries the current status name, so callers set the specific error status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename,String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the last persisted status, so a status such as LOADING left behind by a service
     * that died mid-request keeps reading as in progress until a later status overwrites it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast path uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is flagged
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }
        // The expander is cancelled whatever the current status is.
        if (playlistExpander != null
            && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is recorded before the filename is checked, so isLoadingOrExpanding reads
            // true for as long as this request runs.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority over a loaded playlist: if any of the three
                    // flags is set, CANCELLED_LOADING is reported even when loadPlaylist has
                    // already set FRESH.
                    if (cancelled
                        || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see it.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from the current one plus four string-array
                // resources whose ids arrive as extras.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist newPlaylist = null;
                    // Missing ids default to 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int filesResourceId = intent.getIntExtra(
                        EXTRA_FILES_RESOURCE_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(
                        EXTRA_TITLES_RESOURCE_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int typesResourceId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a filename that is not empty; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts skips the resource work
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                playlist.id,
                                playlist.name);
                            if (playlistExpander != null) {
                                final String[] trackFiles = resources.getStringArray(
                                    filesResourceId);
                                final String[] trackTitles =  resources.getStringArray(
                                    titlesResourceId);
                                final String[] trackDescriptions = resources.getStringArray(
                                    descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(
                                    typesResourceId);
                                // The expanded playlist inherits description, author, artwork
                                // and category from the current one.
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.artwork = playlist.artwork;
                                playlistExpander.category = playlist.category;
                                newPlaylist = playlistExpander.expand(trackFiles, trackTitles,
                                    trackDescriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // Checked after expand, so a cancel raised from the main thread during
                    // expansion discards the result.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService learns of the expanded playlist before the broadcast and
                        // before any save.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs within this same request, so the status moves
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist from an earlier load or expand, expansion fails
                    // at once with no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING here as well as inside savePlaylist makes isSavingOrExpanding
                // true even for a request that will fail the filename check.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
