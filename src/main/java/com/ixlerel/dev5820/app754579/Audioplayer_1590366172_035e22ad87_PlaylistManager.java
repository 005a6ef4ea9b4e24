/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so other components can poll it through readStatus and the
 * isLoading, isSaving and isExpanding helpers. A loaded or expanded playlist is kept in the static
 * currentPlaylist. An expand request takes it as input and a save request writes it out, so both
 * need a prior load or setCurrentPlaylist call. Cancel requests are caught in onStartCommand on
 * the main thread and reach the worker through volatile fields.
 */
package com.ixlerel.dev5820.app754579;

import static com.ixlerel.dev5820.app754579.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590366172_035e22ad87_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.ixlerel.dev5820.app754579.Audioplayer_1590366172_035e22ad87.PlaylistManager.";
    private static final String ACTION_LOAD =   ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =   ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extras use their own prefix, distinct from ACTION_PREFIX, so senders and receivers must use
     * these constants rather than build keys from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Age limit for a loaded playlist in milliseconds; zero or a negative value turns off the age
     * check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * SharedPreferences key under which setStatus stores the status name and readStatus reads it
     * back.
     */
    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; successful loads and expansions replace it,
     * expand reads it as input and save writes it out.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These are shared between the main thread (onStartCommand, onDestroy) and the worker thread
     * running onHandleIntent, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * The name handed to IntentService names its worker thread.
     */
    public Audioplayer_1590366172_035e22ad87_PlaylistManager() {
        super(Audioplayer_1590366172_035e22ad87_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590366172_035e22ad87_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so a load started through this factory
        // accepts a saved playlist of any age; an intent without this extra gets a 24-hour limit
        // in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING; a cancelled load returns null without changing the status. The loader goes
     * into the field so a cancel from another thread can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;

        try {
            // The time is taken before loading, so the duration of the load itself does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();

            loader.load(this, filename);

            if (!loader.isCancelled() && !loader.hasFailed()) {
                long timeDiff = now - loader.timestamp;
                // Example: with the 24-hour limit of 86,400,000 ms and a timestamp two days old,
                // timeDiff is 172,800,000 and the playlist is STALE; a timestamp later than now
                // gives a negative timeDiff and is treated as stale as well.
                if (maxAgeMilliSecs > 0 && (timeDiff < 0 || timeDiff > maxAgeMilliSecs)) {
                    // the playlist is too old
                    setStatus(STALE);
                    return null;
                }
                playlist = loader.createPlaylist(this);
                setStatus(FRESH);
                // AudioService is notified here, ahead of the cancellation check and the broadcast
                // in onHandleIntent.
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.hasFailed()) {
                setStatus(ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(
                "com.ixlerel.dev5820.app754579.Audioplayer_1590366172_035e22ad87.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            // valueOf accepts only exact enum names; values written by saveStatus come from
            // name(), so they round-trip. With no stored key the result stays UNKNOWN.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, UNKNOWN.name()));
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
     * Success returns early after SAVED and a saved broadcast. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the stored copy are updated together, so broadcastError reports the same
     * status that readStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.ixlerel.dev5820.app754579.Audioplayer_1590366172_035e22ad87.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, unlike apply, so the stored status is in place
                // before setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast carries the status name so receivers can tell load, expand, save and
        // cancel failures apart; the filename and playlist id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSaving, so both checks are true while an expansion runs.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a write in progress is not cut off on destroy.
        // Loads are marked cancelled, and any running or pending expansion is cancelled.
        if (status != SAVING) {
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)	return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 24 hours: 1000*60*60*24 = 86,400,000 ms.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24L);
            if (filename == null || "".equals(filename)) {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // Any cancellation takes priority, whether it is the flag from onStartCommand, the
            // loader, or an expander left from an earlier expand. Even a loaded playlist is then
            // reported as CANCELLED_LOADING through an error broadcast.
            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful load that was not
                        // cancelled.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers read the reason from this status, such as STALE, NOT_FOUND or
                    // ERROR_LOADING set by loadPlaylist.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                setStatus(CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(EXPANDING);
            // Expansion works on whatever the last load, expand or setCurrentPlaylist left; with
            // nothing there it fails at once with ERROR_EXPANDING.
            Playlist toBeExpanded = currentPlaylist;
            if (toBeExpanded == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist = null;
            String playlistId = toBeExpanded.id;
            boolean requireSave = false;
            // All four ids must name string-array resources; an absent extra reads as 0, which
            // getStringArray cannot resolve.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename also passes this test; savePlaylist then rejects it with
            // ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                requireSave = true;
            }

            // expanding separate steps
            // a. check whether cancelled, otherwise start expanding
            if (cancelled) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(toBeExpanded.id, toBeExpanded.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] trackTitles = res.getStringArray(titlesResId);
                        String[] trackDescriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // pass arguments
                        expander.description = toBeExpanded.description;
                        expander.author = toBeExpanded.author;
                        expander.artwork = toBeExpanded.artwork;
                        expander.category = toBeExpanded.category;
                        // generate
                        playlist = expander.expand(files, trackTitles, trackDescriptions, trackTypes).build();
                    }
                }
            }

            // b. check the result
            if (expander != null && expander.isCancelled()) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // c. broadcast result
            setStatus(EXPANDED);

            // As with a load, AudioService is notified before the broadcast and before any save.
            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Saving happens after the expanded broadcast, so receivers learn of the expansion
            // even if the save then fails with its own error broadcast.
            if (requireSave) {
                savePlaylist(playlist, filename);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // savePlaylist writes whatever currentPlaylist holds; with none it ends in
            // ERROR_SAVING.
            setStatus(SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so a cancel
                // takes effect at once instead of waiting behind a running load or expand.
                cancelled = true;
                if (loader != null) loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
