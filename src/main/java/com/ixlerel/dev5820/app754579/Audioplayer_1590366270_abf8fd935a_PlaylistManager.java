/*
 * Background worker that loads a playlist from a file, expands the loaded playlist from
 * string-array resources, and saves it back, handling one queued intent at a time on the
 * IntentService worker thread. Each step records its progress through setStatus, which keeps the
 * status in a field and also in shared preferences, so readStatus and the is* checks can query it
 * from any component. Outcomes go out as local broadcasts. The result is held in the static
 * loadedPlaylist, so other code can read it synchronously through getLoadedPlaylist once a
 * broadcast arrives. A CANCEL intent is handled in onStartCommand on the main thread, which flags
 * the running loader or expander and stops the service.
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

public class Audioplayer_1590366270_abf8fd935a_PlaylistManager extends IntentService {
    /**
     * Action strings are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
     * "action.CANCEL", and broadcast actions are this prefix plus "broadcast." and a name.
     */
    static final String ACTION_PREFIX = "com.ixlerel.dev5820.app754579.Audioplayer_1590366270_abf8fd935a.PlaylistManager.";
    /**
     * Extra keys add a name that starts with a dot, such as ".FILENAME", so this prefix has no
     * trailing dot.
     */
    static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app754579.PlaylistManager.extra";

    /**
     * Builds the LOAD request for startService. It sets the maximum age to 0, which makes
     * loadPlaylist skip the staleness check, so a file of any age loads; the 24-hour default
     * applies only to intents that lack this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audioplayer_1590366270_abf8fd935a_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + ".MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // default maximum age of a persisted playlist, in millis.
    private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Set in onCreate; every broadcast goes through it, so it must exist before onHandleIntent
     * runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The current loader or expander is written on the worker thread and read by onStartCommand
     * and onDestroy on the main thread; volatile makes the latest one visible there.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirror of the persisted status. Broadcasts read its name, so setStatus must run before each
     * broadcast.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a CANCEL intent and never cleared in this class, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    // Static member provides synchronous access to the loaded playlist.
    private static Playlist loadedPlaylist;

    public Audioplayer_1590366270_abf8fd935a_PlaylistManager() {
        super("Audioplayer_1590366270_abf8fd935a_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Reads the persisted playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Defaults to UNKNOWN when nothing has been stored yet. valueOf throws
        // IllegalArgumentException if the stored text is not the name of a PlaylistStatus
        // constant.
        PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.ixlerel.dev5820.app754579.Audioplayer_1590366270_abf8fd935a.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            retStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retStatus;
    }

    /**
     * EXPANDING counts as loading here, and isSaving below counts it as saving too, since an
     * expand may end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is left to finish.
        if (status != PlaylistStatus.SAVING) {
            // Marks a pending or running loader as cancelled through its reason field rather than
            // stopping it outright; the expander below is cancelled whatever the status.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is stored before the filename is checked, so an empty filename goes from
            // LOADING to ERROR_LOADING.
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + ".FILENAME");
                // A missing extra means 86,400,000 ms (24 hours); intents from createLoadIntent
                // always carry 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + ".MAX_AGE_MILLISECS", MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation takes priority over any result: a playlist returned just before a
                // cancel is dropped, and CANCELLED_LOADING is reported instead.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    // Broadcast that the playlist has been loaded.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver that calls
                        // getLoadedPlaylist already gets this playlist.
                        setLoadedPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
                        broadcastIntent.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Broadcast that no playlist was loaded, along with the status.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    broadcastIntent.putExtra(EXTRA_PREFIX + ".STATUS", status.name());
                    broadcastIntent.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                Playlist expandedPlaylist = null;

                setStatus(PlaylistStatus.EXPANDING);
                // expand the resource lists into the loaded playlist.
                Playlist oldPlist = loadedPlaylist;
                // EXPAND needs an earlier LOAD to have filled loadedPlaylist; without one it
                // reports ERROR_EXPANDING with neither a filename nor an id.
                if (oldPlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so the later error broadcasts carry the id even when expansion yields
                // nothing.
                final String playlistId = oldPlist.id;

                int filesResId = intent.getIntExtra(EXTRA_PREFIX + ".FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(EXTRA_PREFIX + ".TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + ".TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(EXTRA_PREFIX + ".FILENAME");
                // A null filename passes this test, so doSave then depends on the flag alone;
                // savePlaylist rejects null and empty names and reports ERROR_SAVING.
                boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlist.id);
                    return;
                } else {
                    Resources r = getResources();
                    if (r != null) {
                        // The new expander takes its id, name and the metadata fields below from
                        // the loaded playlist, then builds the expanded playlist from the four
                        // resource arrays.
                        expander = new Playlist.PlaylistExpander(oldPlist.id, oldPlist.name);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            expander.description = oldPlist.description;
                            expander.type = oldPlist.type;
                            expander.author = oldPlist.author;
                            expander.artwork = oldPlist.artwork;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after expansion, since a CANCEL that arrives during the expand cancels
                // the expander through onStartCommand.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // The audio service is told first, then the static copy is replaced and the
                    // broadcast sent. A requested save runs last and moves the status on to SAVED
                    // or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // notify the service.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (doSave) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Broadcast that there was an error expanding the playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                // SAVING is stored before savePlaylist checks its inputs, so a null loadedPlaylist
                // or an empty filename still goes from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_PREFIX + ".FILENAME"));
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // noop
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
        // the running work at once instead of waiting behind it in the queue.
        final String action = intent != null ? intent.getAction() : null;
        if (action != null && (ACTION_PREFIX + "action.CANCEL").equals(action)) {
            // Whatever is currently running (if anything) will be interrupted and stopped.
            cancelled = true;
            if (loader != null) loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist plist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING. An
        // IOException from save does the same after its stack trace is printed.
        if (plist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The save loader replaces the loader field, so a later CANCEL or onDestroy acts on
            // this loader.
            loader = plist != null ? new Playlist.PlaylistLoader(plist) : null;
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * A plain static field with no locking: the worker thread writes it, and other code reads it
     * through getLoadedPlaylist.
     */
    static void setLoadedPlaylist(Playlist plist) {
        loadedPlaylist = plist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    private void persistStatus(String key, PlaylistStatus status) {
        // Same file and key that readStatus reads. commit() writes
        // synchronously, so readers see the new status at once.
        SharedPreferences sp = getSharedPreferences("com.ixlerel.dev5820.app754579.Audioplayer_1590366270_abf8fd935a.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                spe.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The new loader is stored in the field before loading starts, so onStartCommand can flag
        // it while load is still blocking.
        if ((loader = new Playlist.PlaylistLoader()) == null) {
            return null;
        }
        try {
            // The time is taken before load, so the time spent loading does not add to the age.
            long timeNow = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load leaves the status as LOADING here; the caller reports it.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // For example, with the 24-hour default of 86,400,000 ms and a timestamp 25 hours old,
            // age is 90,000,000 ms, which is over the limit, so the status becomes STALE and null
            // is returned.
            long age = timeNow - loader.timestamp;

            // A maxAgeMillis of 0 or less turns the age check off.
            if (maxAgeMillis > 0) {
                // a negative age (file dated in the future) or one above the maximum counts as stale.
                if (age < 0 || age > maxAgeMillis) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            Playlist plist = loader.createPlaylist(this);
            // FRESH is set only after createPlaylist returns, and the audio service hears of the
            // playlist before the caller broadcasts it.
            setStatus(PlaylistStatus.FRESH);
            // notify the service of the newly loaded playlist.
            AudioService.onPlaylistLoaded(plist);
            return plist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Shared failure broadcast. The STATUS extra carries the current status, so setStatus must be
     * called first to say which failure occurred. The filename and id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + ".STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The single point for status changes: it updates the field that broadcasts use and persists
     * the same value for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    /**
     * Lets other classes build the action and broadcast names, such as the prefix plus
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
