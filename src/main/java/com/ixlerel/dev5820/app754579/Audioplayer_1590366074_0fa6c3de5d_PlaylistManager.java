/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests take effect in onStartCommand as they arrive. Each step records a
 * PlaylistStatus in the volatile status field and in private SharedPreferences, so other
 * components can poll progress through the static status helpers. Each step reports its outcome as
 * a local broadcast carrying the filename, playlist id or status name. Loaded and expanded
 * playlists are kept in the static lastPlaylist, which later expand and save requests read, so
 * those requests depend on an earlier successful load or expand, or on setLastPlaylist.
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

public class Audioplayer_1590366074_0fa6c3de5d_PlaylistManager extends IntentService {
    /* Constants */
    private static final String PREFIX = "com.ixlerel.dev5820.app754579.Audioplayer_1590366074_0fa6c3de5d.PlaylistManager.";

    /* Shared preference keys */
    private static final String PREFS_NAME = "com.ixlerel.dev5820.app754579.Audioplayer_1590366074_0fa6c3de5d.PlaylistManager";
    /**
     * Key under which setStatus stores the status name; loadStatus reads the same key from the
     * same preferences file.
     */
    private static final String PREF_STATUS = "STATUS";

    /* Extra data keys */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME";
    /**
     * Read by the LOAD handler; a value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /* Broadcast actions */
    private static final String BROADCAST_PLAYLIST_LOADED     = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED      = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR               = PREFIX + "broadcast.ERROR";

    /* Intent actions */
    private static final String ACTION_LOAD   = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    
    /* Fields */
    private static Playlist lastPlaylist;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and each side must see the other's writes to
     * loader, expander and cancelled. cancelled is never reset, so while this instance lives every
     * later LOAD or EXPAND intent reports cancellation.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which runs before any intent is handled; every broadcast helper sends
     * through it, so broadcasts stay inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent for loading a playlist.
     * @param context Context to use for intent creation.
     * @param filename String containing the file name of playlist to load.
     * @return Intent containing data supplied.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1590366074_0fa6c3de5d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check, so a playlist loaded through this intent is accepted
        // however old it is; the 86400000 default in onHandleIntent applies only when the extra is
        // absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Constructor
     */
    public Audioplayer_1590366074_0fa6c3de5d_PlaylistManager() {
        // The name passed to super becomes the name of the IntentService worker thread.
        super("Audioplayer_1590366074_0fa6c3de5d_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * lastPlaylist is static, so it outlives each service instance and is shared by all of them in
     * the process; the loaded and expanded broadcasts write it, and the EXPAND and SAVE handlers
     * read it.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; the field feeds the status extra
     * of error and not-loaded broadcasts, while the persisted copy feeds loadStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, unlike apply, so the new value is stored before
                // setStatus returns.
                editor.commit();
            }
        }
    }

    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // Returns UNKNOWN when nothing has been stored yet; the stored string must be one of
            // the PlaylistStatus names written by saveStatus, since Enum.valueOf throws
            // IllegalArgumentException for any other.
            if (prefs.contains(PREF_STATUS)) {
                String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All failures share this one action, so the status name is what tells receivers which
        // stage failed, for example ERROR_SAVING versus CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // lastPlaylist is updated before the broadcast goes out, so a receiver can fetch the
        // playlist with getLastPlaylist; the intent carries only its id.
        lastPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        lastPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
        // which tells receivers why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads a playlist file.
     * @param filename String containing the filename of the playlist file.
     * @param maxAgeMillis long containing the maximum age of playlist.
     *                     Playlists whose age is greater than this value will not be loaded.
     * @return Playlist that has been loaded. Null if not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The loader is stored in the field before loading starts, so a CANCEL arriving on the
        // main thread can set its cancelReason while load is still running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // now is taken before load runs, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled, this returns null and leaves the status unchanged.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With maxAgeMillis 1000 and a timestamp 5000 ms before now, age is 5000,
                    // which exceeds 1000, so the status becomes STALE and null is returned; a
                    // timestamp later than now gives a negative age and is also stale.
                    if (maxAgeMillis > 0) {
                        if ((age < 0) || (age > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the new playlist before onHandleIntent broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING; this is
        // what SAVE does when no playlist has been loaded or expanded yet.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The save goes through a PlaylistLoader that wraps the playlist and sits in the
            // shared loader field, which onDestroy leaves alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped during SAVING so that destroying the service does not cancel a save in progress
        // through the shared loader field; otherwise a running or pending load is marked
        // cancelled, and a running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * playlist status check method
     * @param context Context whose preferences store contains status.
     * @return boolean true if loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status rather than a live instance, so it works from any component
        // holding a ContextWrapper, even while the service is not running.
        PlaylistStatus status = Audioplayer_1590366074_0fa6c3de5d_PlaylistManager.loadStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * playlist status check method
     * @param context Context whose preferences store contains status.
     * @return boolean true if saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1590366074_0fa6c3de5d_PlaylistManager.loadStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * playlist status check method
     * @param context Context whose preferences store contains status.
     * @return boolean true if expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1590366074_0fa6c3de5d_PlaylistManager.loadStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so even a rejected request shows
                // as loading until ERROR_LOADING replaces it.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation outranks the result: a CANCEL that arrived before or during the
                    // load reports CANCELLED_LOADING through the error broadcast even if a
                    // playlist came back.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the most recent loaded or expanded playlist, not on anything
                // carried in the intent.
                Playlist playlist = getLastPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistId = playlist.id;
                    // The four extras must name string-array resources, passed in this order to
                    // expand; an absent extra reads as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a filename other than the empty
                    // string; a null filename passes this test and savePlaylist then rejects it
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;

                    // A CANCEL that arrived before this point ends the request without creating an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        if (playlist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // Stored in the field before expand runs, so onStartCommand or
                                // onDestroy can cancel it mid-expansion.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);
                                    // The expanded playlist keeps the description, author, artwork and
                                    // category of the source playlist.
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.artwork = playlist.artwork;
                                    expander.category = playlist.category;
                                    expandedPlaylist = expander.
                                            expand(files, titles, descriptions, trackTypes).
                                            build();
                                }
                            }
                        }
                    }
                    // Checked after build returns, so a cancellation during expansion wins over a
                    // built result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // The expanded playlist is already in lastPlaylist and has been broadcast
                        // before saving starts, so the status moves from EXPANDED to SAVING, then
                        // to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever getLastPlaylist returns at this moment; with no earlier load or
                // expand, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLastPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, before super queues
            // it for the worker, so CANCEL can flag the loader and expander that onHandleIntent is
            // busy with.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id asks for the service to stop even if more starts are
                // queued, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and therefore queued, where it reaches the
        // empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
