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
 * IntentService that loads, expands and saves one playlist per queued intent on its worker thread.
 * Status is written to SharedPreferences so other components can read it through the static
 * helpers, and the managed playlist is held in a static field.
 */
public class Audioplayer_1590364594_5113888cba_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.ixlerel.dev5820.app754579";
    /**
     * MANAGER_NAME is both the base of every action name and the SharedPreferences file that
     * holds the status, so changing it renames both.
     */
    private static final String MANAGER_NAME = "com.ixlerel.dev5820.app754579.Audioplayer_1590364594_5113888cba.PlaylistManager";

    /**
     * The prefix for all Intent actions sent by the PlaylistManagerService.
     */
    private static final String ACTION_PREFIX = MANAGER_NAME + ".";

    /**
     * The prefix for all Intent extras used by the PlaylistManagerService.
     */
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.";

    // Actions supported by the PlaylistManagerService.
    /**
     * Starts loading of a playlist with the filename specified in the FILENAME extra.
     * Set extra MAX_AGE_MILLISECS to 0 to always load the playlist file.  A playlist file older
     * than that is stale.  If not set MAX_AGE_MILLISECS defaults to 1 day.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Starts expanding (filling in full media pathnames) an already loaded playlist.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Saves the playlist with the filename specified in the FILENAME extra.  It is a no operation
     * to save an unloaded or unexpanded playlist.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Cancels any pending operations.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions sent by the PlaylistManagerService.
    /**
     * Broadcasts that a playlist has been loaded.  The name of the playlist that was loaded is
     * put in extra EXTRA_FILENAME.  The playlist id of the loaded playlist is put in extra
     * EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcasts that an attempt to load a playlist had failed.  Extra EXTRA_STATUS contains the
     * status as string.  The filename is put in extra EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcasts that a playlist has been expanded.  The playlist id of the expanded playlist is
     * put in extra EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcasts that a playlist has been saved.  The name of the playlist that was saved is
     * put in extra EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Broadcasts that loading or expanding or saving of a playlist has failed or has been canceled.
     * The playlist id of the playlist that failed is put in extra EXTRA_PLAYLIST_ID.  The filename
     * of the playlist that failed is put in the extra EXTRA_FILENAME.
     */
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    // End broadcast actions.

    // Intent extras
    /**
     * An extra used by the PlaylistManagerService actions/broadcasts to specify the full path of a
     * playlist file to be loaded/saved.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * An extra used by the PlaylistManagerService actions/broadcasts to specify the maximum age
     * in milliseconds, a playlist can be.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * An extra used by the PlaylistManagerService broadcasts to specify the status name of the
     * playlist manager.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * An extra used by the PlaylistManagerService broadcasts to specify the playlist id.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Returns the same string as ACTION_PREFIX, so callers can match action names without the
     * private constant.
     */
    public static String getPackagePrefix() {
        return MANAGER_NAME + ".";
    }

    /**
     * An extra used by the PlaylistManagerService to work with playlist file templates.
     * It specifies the String array resource for the files.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * An extra used by the PlaylistManagerService to work with playlist file templates.
     * It specifies the String array resource for the titles.
     */
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * An extra used by the PlaylistManagerService to work with playlist file templates.
     * It specifies the String array resource for the descriptions.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * An extra used by the PlaylistManagerService to work with playlist file templates.
     * It specifies the String array resource for the track types.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * An extra used by the PlaylistManagerService to work with playlist file templates.
     * If set to true, the file specified by EXTRA_FILENAME will be overwritten after expanding a playlist.
     */
    static final String EXTRA_SAVE_OVERWRITE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // End Intent extras

    private static final long ONE_DAY = 60 * 60 * 24 * 1000L;

    /**
     * Static, so it outlives each service instance; IntentService stops itself once its queue is
     * empty, and getCurrentPlaylist callers read this between runs.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * onStartCommand runs on the main thread while onHandleIntent runs on the worker thread;
     * volatile makes a cancel seen by the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Once set, this stays true for the life of this service instance.
     */
    private volatile boolean cancelled = false;

    /**
     * A factory method to create an Intent with action ACTION_LOAD and the given filename.
     *
     * @param filename The full path of a playlist file that should be loaded
     * @return The Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null/*no URI for now*/,
                context,
                Audioplayer_1590364594_5113888cba_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file loads whatever
        // its timestamp. Without this extra the default is ONE_DAY (86,400,000 ms).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status last persisted by setStatus and returns UNKNOWN when none is stored.
     * valueOf throws IllegalArgumentException if the stored string is no longer a PlaylistStatus
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(MANAGER_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String s = prefs.getString(
                        "STATUS",
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These read the persisted status, which stays as last written even after the service has
     * stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1590364594_5113888cba_PlaylistManager() {
        super(Audioplayer_1590364594_5113888cba_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Updates both the in-memory status, which broadcasts put in EXTRA_STATUS, and the persisted
     * copy read by getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, on the main thread, because onHandleIntent only sees a queued
        // intent after the current one finishes. The cancel intent is still passed to super and
        // queued, and onHandleIntent then ignores it.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (this.loader != null) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (this.expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any pending or running loader and
                // expander once more.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the loader doing the save, so its cancel reason is
        // left alone.
        if (status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || loader.isRunning()) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Saves the given playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Bad input and IOException both end in ERROR_SAVING and a BROADCAST_ERROR with the
        // filename and no playlist id.
        boolean failed = false;

        if (playlist == null || filename == null || "".equals(filename)) {
            failed = true;
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Saving replaces any loader left from an earlier load, so cancel and onDestroy then
            // act on this one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    failed = false;
                } catch (IOException e) {
                    failed = true;
                    e.printStackTrace();
                }
            }
        }

        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent iBroadcast = new Intent();

        iBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(iBroadcast);
    }

    /**
     * EXTRA_STATUS comes from the in-memory status, so setStatus must run before this is called. A
     * null filename or id is left out, not put as a null extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent iBroadcast = new Intent();

        iBroadcast.setAction(BROADCAST_ERROR);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Put in status string
        iBroadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            iBroadcast.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            iBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(iBroadcast);
    }

    /**
     * @see android.app.IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // Falls back to ONE_DAY when the extra is absent; createLoadIntent always sets 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);

                // A missing or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = null;

                playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked before the result, so a playlist loaded just before a
                // cancel is not published. The expander check also catches an expand on this
                // instance that was cancelled earlier.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent iBroadcast = new Intent();
                    iBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Put in status string
                    iBroadcast.putExtra(EXTRA_STATUS, status.name());

                    iBroadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(iBroadcast);
                } else {
                    if (playlist != null) {
                        Intent iBroadcast = new Intent();

                        iBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Save this as the current playlist we are managing
                        currentPlaylist = playlist;

                        iBroadcast.putExtra(EXTRA_FILENAME, filename);
                        iBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Sent after currentPlaylist is replaced, so receivers calling
                        // getCurrentPlaylist get this playlist.
                        broadcastManager.sendBroadcast(iBroadcast);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                String playlistId = null;
                // EXPAND needs a playlist from an earlier LOAD. With none, the status is
                // ERROR_EXPANDING and the error carries no id.
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                    // All four resource ids must be supplied: a missing extra yields 0, and
                    // getStringArray(0) throws Resources.NotFoundException.
                    int fileListResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleListResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descListResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeListResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename =
                            intent.getStringExtra(EXTRA_FILENAME);

                    // Only an empty filename disables the save. A missing (null) filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(filename)) ?
                                    intent.getBooleanExtra(EXTRA_SAVE_OVERWRITE_AFTER_EXPANDING,
                                            false) :
                                    false;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // A new expander for each EXPAND replaces the field, so cancel and
                            // onDestroy reach the one running now.
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.name);
                            if (expander != null) {
                                String[] files = r.getStringArray(fileListResID);
                                String[] titles = r.getStringArray(titleListResID);
                                String[] descs = r.getStringArray(descListResID);
                                String[] types = r.getStringArray(typeListResID);

                                // Copy the current playlist's properties to the expander.
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.artwork = currentPlaylist.artwork;
                                expander.category = currentPlaylist.category;

                                playlist = expander.expand(files, titles, descs, types).build();
                            }
                        }
                    }

                    // As with LOAD, cancellation is checked before the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent iBroadcast = new Intent();

                            iBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Save this as the current playlist we are managing
                            currentPlaylist = playlist;

                            iBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(iBroadcast);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so receivers may see EXPANDED
                            // followed by SAVING and then SAVED or ERROR_SAVING.
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = null;
                Playlist playlist = null;

                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);

                this.savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * commit writes synchronously, so getStatus on another thread sees the new value once this
     * returns.
     */
    private void saveStatusPref(String key, PlaylistStatus statusValue) {
        SharedPreferences prefs = this.getSharedPreferences(MANAGER_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, statusValue.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null on cancel, failure, a stale file or a missing file. The status is left
     * unchanged when the loader reports cancel without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        boolean failed = false;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load so the age is measured against the start of loading.
                final long t = System.currentTimeMillis();

                loader.load(this, filename);

                boolean bLoaded =
                        (!loader.isCancelled() && !loader.hasFailed());

                if (bLoaded) {
                    final long fileAge = t - loader.timestamp;

                    // With maxAge 86,400,000 (one day), a file stamped two days earlier has
                    // fileAge 172,800,000 and is STALE. A future timestamp gives a negative age
                    // and is also STALE. A maxAge of 0 or less skips the check.
                    failed = (maxAge > 0L && (fileAge < 0 || fileAge > maxAge));

                    if (failed) setStatus(PlaylistStatus.STALE);

                    if (!failed) {
                        playlist = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before the LOADED broadcast and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                failed = true;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
}
