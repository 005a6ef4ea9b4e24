/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. ACTION_LOAD reads a file through
 * Playlist.PlaylistLoader and, when it is new enough, makes it the static current playlist;
 * ACTION_EXPAND builds a larger playlist from four string-array resources on top of that current
 * playlist and may then save it; ACTION_SAVE writes the current playlist to a file. Every status
 * change goes through setStatus, which also persists it to private SharedPreferences, and the
 * static isLoading, isExpanding and isBusy checks read it back from there. ACTION_CANCEL is acted
 * on in onStartCommand on the main thread, by flagging and cancelling the running loader or
 * expander, which the worker checks after its steps.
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

public class Audioplayer_1590365800_19e2c68f1d_PlaylistManager extends IntentService {
    /**
     * Returned by getPackagePrefix; every ACTION_ and BROADCAST_ string below begins with this
     * value, while the EXTRA_ keys do not.
     */
    static final String ACTION_PREFIX = "com.ixlerel.dev5820.app754579.Audioplayer_1590365800_19e2c68f1d.PlaylistManager.";
    public static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String ACTION_LOAD = "com.ixlerel.dev5820.app754579.Audioplayer_1590365800_19e2c68f1d.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ixlerel.dev5820.app754579.Audioplayer_1590365800_19e2c68f1d.PlaylistManager.action.EXPAND";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_SAVE = "com.ixlerel.dev5820.app754579.Audioplayer_1590365800_19e2c68f1d.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ixlerel.dev5820.app754579.Audioplayer_1590365800_19e2c68f1d.PlaylistManager.action.CANCEL";
    public static final String EXTRA_STATUS = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * process get them, and each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app754579.Audioplayer_1590365800_19e2c68f1d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app754579.Audioplayer_1590365800_19e2c68f1d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app754579.Audioplayer_1590365800_19e2c68f1d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app754579.Audioplayer_1590365800_19e2c68f1d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app754579.Audioplayer_1590365800_19e2c68f1d.PlaylistManager.broadcast.ERROR";
    /**
     * Key under which setStatus stores the status enum name in the preferences file named below.
     */
    private static final String PREF_STATUS_LABEL = "STATUS";
    private static final String PLAY_LIST_MANAGER_PREFERENCES_NAME = "com.ixlerel.dev5820.app754579.Audioplayer_1590365800_19e2c68f1d.PlaylistManager";
    /**
     * Shared by every instance of the service: set after a successful load or expand and read by
     * expand and save, so EXPAND and SAVE act on what the last LOAD or EXPAND produced, or on what
     * setCurrentPlaylist put there.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread in onHandleIntent and read on the main thread by onStartCommand
     * and onDestroy, hence volatile; each load or save replaces the previous loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read its name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Set by ACTION_CANCEL in onStartCommand on the main thread and checked by the worker after
     * loading and before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader reports
     * cancellation or failure. On cancellation no status is written here, so the persisted
     * status stays LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus status = null;

        // Kept in the field rather than a local so onStartCommand and onDestroy can cancel it
        // while load is running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        long nowMillis = -1;
        try {
            // The current time is taken before load, so the age is measured from when reading
            // started rather than when it finished.
            nowMillis = System.currentTimeMillis();
            playlistLoader.load(this, playlistFilename);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                // Example with maxAgeMillis 86400000: a file stamped 90000000 ms before now gives
                // age 90000000, over the limit, so STALE; with maxAgeMillis 0 the check is skipped
                // and any timestamp is accepted.
                long age = nowMillis - playlistLoader.timestamp;
                // A positive maximum age rejects playlists older than that (or dated in the future)
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    status = PlaylistStatus.STALE;
                } else {
                    playlist = playlistLoader.createPlaylist(this);
                    // FRESH is written before AudioService is told, and the caller assigns
                    // currentPlaylist only after this method returns.
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistLoader.hasFailed()) {
                status = PlaylistStatus.ERROR_LOADING;
            }
        } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        // Only the failure paths set the local status; the fresh path has already written FRESH
        // above.
        if (status != null) {
            setStatus(status);
        }

        return playlist;
    }

    /**
     * Status moves SAVING then SAVED or ERROR_SAVING; a null playlist or a null or empty file name
     * fails at once with ERROR_SAVING and an error broadcast carrying whatever name was given.
     * Success sends BROADCAST_PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Wraps the playlist in a new loader for writing and replaces any loader left from an
        // earlier load; because status is SAVING, onDestroy does not mark this loader cancelled.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, playlistFilename);

            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(playlistFilename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Updates the field and the preferences together, so the instance and the static readers agree
     * after each change; every status change in this class goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        savePreference(PREF_STATUS_LABEL, status);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, so the value is stored before the next
     * step and before any broadcast that follows.
     */
    private void savePreference(String label, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PLAY_LIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(label, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports failures with the current status name, so the caller must call setStatus first; the
     * file name and playlist id extras are added only when non-null, and receivers tell failures
     * apart by EXTRA_STATUS.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds an explicit intent for this service; a max age of 0 turns off the staleness check in
     * loadPlaylist, whereas an intent without the extra gets the 86400000 ms default in
     * onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590365800_19e2c68f1d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getPackagePrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets code outside the service replace the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These read the persisted status, so they work from any ContextWrapper without a service
     * instance; EXPANDING makes isExpanding, isLoading and isBusy all return true.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAY_LIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS_LABEL)) {
                result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS_LABEL, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public Audioplayer_1590365800_19e2c68f1d_PlaylistManager() {
        super("Audioplayer_1590365800_19e2c68f1d_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since onCreate precedes onStartCommand and
        // onHandleIntent; every broadcast in this class is sent through it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left alone; otherwise a pending or running loader is marked
        // CANCELLED, and a pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so a LOAD
     * queued after an EXPAND waits for it; each of LOAD, EXPAND and SAVE writes a starting status
     * before any work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

            // A missing extra means a limit of 86400000 ms, that is 24 hours; buildLoadIntent
            // always puts 0, which disables the limit.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

            // Checked after LOADING is stored, so a bad name leaves ERROR_LOADING persisted rather
            // than LOADING.
            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);

            // Cancellation wins over the result: even a playlist that loadPlaylist already marked
            // FRESH is dropped here and the status becomes CANCELLED_LOADING.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            if (playlist != null) {
                //Success
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Made current only after the cancellation checks pass and before the
                    // broadcast is sent, so receivers of PLAYLIST_LOADED can read it through
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

                return;
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Works on the static current playlist, so a LOAD or setCurrentPlaylist must have
            // provided one first; without it the branch ends with ERROR_EXPANDING and an error
            // broadcast with neither file name nor id.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist currentPlaylist = getCurrentPlaylist();

            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = currentPlaylist.id;

            // Each id defaults to 0, which is not a valid resource id, so getStringArray throws
            // Resources.NotFoundException unless all four extras are supplied.
            int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving is requested only when the extra is true and the name is not empty; a null
            // name still passes this test, and savePlaylist then ends with ERROR_SAVING.
            boolean saveAfterExpanding = !("".equals(playlistFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {
                Resources resources = getResources();

                if (resources != null) {
                    // The new expander gets the current playlist's id and name, and the four
                    // metadata fields are copied over before expand, so the built playlist is
                    // given them.
                    playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                    if (playlistExpander != null) {
                        final String[] fileNamesArray = resources.getStringArray(fileNamesResId);
                        final String[] titlesArray = resources.getStringArray(titlesResId);
                        final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                        final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                        playlistExpander.description = currentPlaylist.description;
                        playlistExpander.category = currentPlaylist.category;
                        playlistExpander.author = currentPlaylist.author;
                        playlistExpander.artwork = currentPlaylist.artwork;

                        expandedPlaylist = playlistExpander.expand(
                                fileNamesArray, titlesArray, descriptionsArray, trackTypesArray).build();

                    }
                }
            }

            // A cancel that arrives during expand is caught here; it wins over any playlist
            // already built, which is then neither made current nor saved.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                //Success
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is notified before the static current playlist is replaced and
                // before the broadcast is sent.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the static playlist, so a later SAVE writes the expanded version.
                    Audioplayer_1590365800_19e2c68f1d_PlaylistManager.currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save follows the EXPANDED broadcast, so the status then moves on to SAVING
                // and SAVED or ERROR_SAVING, and receivers get a second broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, playlistFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
            // the name is null or empty.
            setStatus(PlaylistStatus.SAVING);

            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), playlistFilename);
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
            return;
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while a LOAD or EXPAND is still running on the worker thread; the intent is still passed to
     * super, so it is queued and later ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // After the flags are set, stopSelf asks the system to stop the service, which
                // leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
