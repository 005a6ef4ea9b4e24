/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action and reporting each outcome as a local broadcast. A load
 * reads a file through a PlaylistLoader and turns it down when its timestamp is older than the
 * requested maximum age. An expand rebuilds the static currentPlaylist from four resource string
 * arrays and can then save it, and a save writes currentPlaylist to a named file. Each step
 * records a PlaylistStatus both in a volatile field and in shared preferences, so other components
 * can poll it through readStatus and the is... helpers. A cancel intent is handled on the main
 * thread in onStartCommand, setting flags that the worker checks after loading and expanding.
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

/**
 * Loads, expands and saves Playlists in a background thread and broadcasts the results.
 */
public class Audioplayer_1590364099_73057830bb_PlaylistManager extends IntentService {
    private static final String PKG_NAME = "com.ixlerel.dev5820.app754579.Audioplayer_1590364099_73057830bb";
    private static final String SIMPLE_NAME = "PlaylistManager";
    /**
     * Serves both as the prefix of actions and broadcasts and as the name of the shared
     * preferences file holding the status, so changing it loses the stored status.
     */
    private static final String OUR_NAME = PKG_NAME + "." + SIMPLE_NAME;
    /**
     * Extras use a shorter prefix than actions, so the prefix from getKeyPrefix matches actions
     * and broadcasts but not extra keys.
     */
    private static final String EXTRA_PREFIX_NAME = "com.ixlerel.dev5820.app754579." + SIMPLE_NAME;
    private static final String ACTION_LOAD = OUR_NAME + ".action.LOAD";
    private static final String ACTION_SAVE = OUR_NAME + ".action.SAVE";
    private static final String ACTION_EXPAND = OUR_NAME + ".action.EXPAND";
    private static final String ACTION_CANCEL = OUR_NAME + ".action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX_NAME + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX_NAME + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX_NAME + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX_NAME + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX_NAME + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX_NAME + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX_NAME + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX_NAME + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX_NAME + ".extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = OUR_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = OUR_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = OUR_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = OUR_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = OUR_NAME + ".broadcast.ERROR";

    /**
     * Preferences key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String STATUS = "STATUS";

    /**
     * Used only when a load intent lacks the max-age extra; createLoadIntent always puts 0, which
     * turns off the staleness check in loadPlaylist.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // = 1 day

    /**
     * Shared by every instance in the process: written by the worker after a load or expand and by
     * setCurrentPlaylist, and read by expand, save and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy read and change them on the
     * main thread while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never reset here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    /* package */ static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590364099_73057830bb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1590364099_73057830bb_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Audioplayer_1590364099_73057830bb_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate so it exists before any onHandleIntent call; every result goes to
        // receivers in this process only.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        // A null intent is ignored and nothing is broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day, 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename ends the request with ERROR_LOADING; for null the error
                // broadcast carries no filename extra.
                if (filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist mentioned in the intent's path into memory
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loadPlaylist returns, so a cancel arriving mid-load discards any
                // result; the expander test also catches a cancel left over from an earlier expand
                // in this instance.
                if (cancelled
                        || (loader != null
                            && loader.isCancelled())
                        || (expander != null
                            && expander.isCancelled())) {
                    // This replaces whatever status loadPlaylist set, so receivers see
                    // CANCELLED_LOADING rather than FRESH or STALE.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        // send a PlaylistLoaded broadcast
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Store the playlist right here for the benefit of components in the same process.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    // send a PlaylistNotLoaded broadcast
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status still holds the reason loadPlaylist set, such as STALE, NOT_FOUND
                    // or ERROR_LOADING, so receivers can tell why loading failed.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works only on the playlist left by an earlier load, expand or
                // setCurrentPlaylist; it is read once into a local so a later change to the static
                // field can't switch playlists mid-way.
                final Playlist toExpand = currentPlaylist;  // = the playlist to expand

                if (toExpand != null) {
                    final String playlistId = toExpand.id;
                    // A missing id extra defaults to 0; getStringArray throws
                    // Resources.NotFoundException for an id that doesn't exist, and this method
                    // doesn't catch it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is set and the filename isn't empty; a
                    // null filename still passes this test and then ends in savePlaylist with
                    // ERROR_SAVING.
                    final boolean needsSaving = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This catches only a cancel that arrived before expansion starts; the
                    // expander check further down catches one that arrives during it.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else if (toExpand != null) {
                        // Expand the playlist's track types
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so onStartCommand and onDestroy
                            // can cancel it while it runs.
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The description, author, artwork and category are copied so
                                // the expanded playlist keeps them.
                                expander.description = toExpand.description;
                                expander.author = toExpand.author;
                                expander.artwork = toExpand.artwork;
                                expander.category = toExpand.category;
                                // The built playlist keeps the original id and name passed to the
                                // expander.
                                playlist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // A cancel during expansion discards the result, sets CANCELLED_EXPANDING and
                    // puts the original id in the error broadcast.
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        // Status becomes EXPANDED before AudioService is notified and before
                        // receivers get the broadcast, so isExpanding already returns false for
                        // them.
                        setStatus(PlaylistStatus.EXPANDED);
                        // tell the service which playlist has been expanded
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Send a PlaylistExpanded broadcast
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store the playlist right here for the benefit of components in the same process.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        // The save runs after the broadcast on the same worker thread, so the
                        // stored status moves on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (needsSaving) {
                            // Save the playlist, overwriting the file
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no playlist to expand, the error broadcast carries neither filename nor
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist or a null
                // or empty filename yields ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist to the filename mentioned in the intent
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the worker
        // while it is busy instead of waiting its turn.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            // Tell the worker thread it's supposed to cancel its current task.
            this.cancelled = true;
            if (loader != null) {
                // The loader is stopped by setting its cancel reason, which loader.isCancelled
                // reports to onHandleIntent.
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // And tell Android to stop us ASAP.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, but onHandleIntent matches none of its
        // actions for it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the file write isn't cut short; pending or
        // running loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending()
                    || loader.isRunning())) {
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (expander != null
                && (expander.isPending()
                    || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Attempts to load the playlist's file into memory.
     * @param filename The playlist's filename (may contain a path).
     * @return A Playlist object, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // The loader is put in the field before loading so a cancel from the main thread can reach
        // it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured from when the request
                // began.
                final long checkTime = System.currentTimeMillis();
                loader.load(this,
                        filename);
                if (!loader.isCancelled()
                        && !loader.hasFailed()) {
                    // Example: with maxAgeMillis 86,400,000, a file stamped 90,000,000 ms before
                    // checkTime is stale, and so is one stamped after checkTime (negative age);
                    // maxAgeMillis of 0 or less skips the check.
                    final long fileAge = checkTime - loader.timestamp;
                    if (maxAgeMillis > 0
                            && (fileAge < 0
                                   || fileAge > maxAgeMillis)) {
                        // the requested file is stale
                        setStatus(PlaylistStatus.STALE);
                        // Returns null with status STALE, which onHandleIntent reports in a
                        // PLAYLIST_NOT_LOADED broadcast.
                        return playlist;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it; the reverse order wouldn't compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves {@code playlist} to the file mentioned in {@code target}, overwriting if it already exists.
     * @param playlist The playlist object to be saved.
     * @param target The path of the target file.
     */
    private void savePlaylist(Playlist playlist, String target) {
        // Any of these failures sets ERROR_SAVING and broadcasts an error without touching the
        // loader field.
        if (playlist == null
                || target == null
                || "".equals(target)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(target, null);
            return;
        }

        // Set again here because the expand path calls this method directly after setting
        // EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field means onDestroy sees this saving loader, which its SAVING
        // check leaves running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, target);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(target);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(target, null);
            }
        }
    }

    /**
     * Stores {@code status}.
     * @param status One of the {@link PlaylistStatus} constants.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field feeds this instance's broadcasts; the preferences copy lets readStatus report
        // the status to other components even after the service has stopped.
        storeStatus(STATUS, status);
    }

    /**
     * Stores {@code status} under {@code key}.
     * @param key The key of the value to be stored.
     * @param status One of the {@link PlaylistStatus} constants.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(OUR_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // status as soon as setStatus returns.
                prefEditor.commit();
            }
        }
    }

    /**
     * Broadcasts {@link #BROADCAST_PLAYLIST_SAVED}.
     * @param filename The playlist's filename on disk including path. May be empty.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * Broadcasts {@link #BROADCAST_ERROR}.
     * @param filename The playlist's filename on disk including path. May be empty.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at the moment of the error, for example CANCELLED_LOADING or
        // ERROR_SAVING.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Returns the prefix of this service's actions and broadcasts.
     */
    public static String getKeyPrefix() {
        // Equals OUR_NAME followed by a dot.
        return PKG_NAME + "." + SIMPLE_NAME + ".";
    }

    /**
     * Returns the last loaded, expanded or set playlist, or null before any; it lives only in this
     * static field and is not written to preferences.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gets the stored {@link PlaylistStatus}, if available. Otherwise, returns {@link PlaylistStatus#UNKNOWN}.
     * @param context The context to read the status from.
     * @return The stored playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(OUR_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null
                && prefs.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no constant, for
            // example after a constant is renamed.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /* package */ static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the stored status, so the answer reflects the last recorded step even if the service
     * has since stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                    || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                    || status == PlaylistStatus.EXPANDING);
    }
}
