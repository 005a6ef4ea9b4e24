/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action. LOAD
 * reads a file through loadPlaylist and checks its age. EXPAND rebuilds the static current
 * playlist from four string-array resources. SAVE writes the current playlist through
 * savePlaylist. Each step records a PlaylistStatus in the volatile field and in shared
 * preferences, so the static queries such as isLoading can read progress from any context. CANCEL
 * is acted on in onStartCommand, which flags the running loader or expander while the worker
 * thread is still busy.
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

public class Audioplayer_1590364532_543a231f6e_PlaylistManager extends IntentService {
    /**
     * Replaced by every loadPlaylist and savePlaylist call; volatile because onStartCommand and
     * onDestroy read it from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * send its name so receivers can tell which stage ended the request.
     */
    private volatile PlaylistStatus status;
    /**
     * Once a CANCEL intent sets this, it stays true for the life of this service instance, so
     * every LOAD or EXPAND handled afterwards by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances: EXPAND and SAVE act on it, and successful LOAD and
     * EXPAND requests replace it.
     */
    private static Playlist currentPlaylist;

    public static String getPreferencesPrefix() {
        return "com.ixlerel.dev5820.app754579.Audioplayer_1590364532_543a231f6e.PlaylistManager.";
    }

    /**
     * Reads the STATUS key that saveStatus writes and returns UNKNOWN when the key is absent;
     * valueOf throws if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "com.ixlerel.dev5820.app754579.Audioplayer_1590364532_543a231f6e.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.ixlerel.dev5820.app754579.Audioplayer_1590364532_543a231f6e.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after setStatus
                // already sees the new value.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.ixlerel.dev5820.app754579.Audioplayer_1590364532_543a231f6e.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1590364532_543a231f6e_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the age check in loadPlaylist; an intent without this extra
        // gets the one-day default in onHandleIntent instead.
        intent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, so both queries report
        // true while an expansion runs.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the playlist only when the load succeeds and is fresh enough, and sets FRESH;
     * otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING. A load that is cancelled
     * without failing leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // read rather than its end.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = now - loader.timestamp;
                    // With a max age of 86,400,000 and a timestamp two hours old, the age is
                    // 7,200,000, so the playlist is FRESH. A timestamp in the future gives a
                    // negative age, which makes it STALE unless the max age is 0 or less.
                    if (maxAgeMillisecs <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillisecs)) {
                        p = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the new playlist before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(p);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
     * broadcast, without touching the loader.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, fileName);
            // SAVED is set only when save returns normally; an IOException falls through to the
            // ERROR_SAVING path below.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app754579.Audioplayer_1590364532_543a231f6e.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast always carries the current status name; the file name and playlist id are
     * added only when they are non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app754579.Audioplayer_1590364532_543a231f6e.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    public Audioplayer_1590364532_543a231f6e_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1590364532_543a231f6e_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if ("com.ixlerel.dev5820.app754579.Audioplayer_1590364532_543a231f6e.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is recorded before the file name is checked, so even a rejected request
            // briefly shows as loading.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME");
            // Without the extra, the maximum age defaults to 24*60*60*1000 = 86,400,000 ms, one
            // day.
            long maxAge = intent.getLongExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after loading finishes and overrides the result, so a
            // playlist read just before a CANCEL is discarded and not broadcast.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.ixlerel.dev5820.app754579.Audioplayer_1590364532_543a231f6e.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    statusIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME", filename);
                    statusIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(statusIntent);
                }
            } else {
                Intent statusIntent = new Intent();
                statusIntent.setAction("com.ixlerel.dev5820.app754579.Audioplayer_1590364532_543a231f6e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                statusIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.STATUS", status.name());
                statusIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(statusIntent);
            }
        } else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590364532_543a231f6e.PlaylistManager.action.EXPAND".equals(action)) {
            // Expansion works on the playlist already held in currentPlaylist; without one, the
            // else branch at the end reports ERROR_EXPANDING with neither a file name nor an id.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist current = currentPlaylist;
            if (current != null) {
                String playlistId = current.id;
                Playlist playlist = null;
                // Each resource id defaults to 0 when its extra is missing.
                int filesResId = intent.getIntExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME");
                // A null file name passes the empty-string test; if the save flag is set,
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)
                        && intent.getBooleanExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (current != null && res != null) {
                        expander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(typesResId);
                            // The expanded playlist keeps the description, author, category and
                            // artwork of the current playlist; the id and name go in through the
                            // constructor.
                            expander.description = current.description;
                            expander.author = current.author;
                            expander.category = current.category;
                            expander.artwork = current.artwork;
                            playlist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // A cancel that arrives during expand is caught here and wins over any playlist
                // that was built.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the expanded playlist before the broadcast and before
                    // any save.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.ixlerel.dev5820.app754579.Audioplayer_1590364532_543a231f6e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        statusIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                    // The save runs only after EXPANDED has been set and broadcast, so listeners
                    // see the status move from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590364532_543a231f6e.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is set here and again inside savePlaylist; the first call makes the status
            // visible even if savePlaylist rejects its input.
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, fileName);
        } else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590364532_543a231f6e.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5820.app754579.Audioplayer_1590364532_543a231f6e.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while SAVING, so teardown does not interrupt a write in
        // progress; an expansion still pending or running is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
}
