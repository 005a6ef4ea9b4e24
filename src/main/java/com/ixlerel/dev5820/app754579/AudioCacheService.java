/*
 * Keeps named audio caches, each an AudioCacheMap keyed by source URI, and drives helper services
 * that download, save, load and update them; these are started by intent and answer through local
 * broadcasts that four inner receivers handle. API calls and intent actions work on the current
 * cache, while a static registry keeps maps by name so a switch can reuse one. Status changes
 * stamp lastChangeTime and a confirmed save copies its start time into lastSaveTime, so comparing
 * the two shows pending changes. Downloads raise activeDownloads and hold a foreground
 * notification; once finish, cancel and error events for pending URIs bring the count to zero,
 * pending changes are saved and the notification is dropped.
 */
package com.ixlerel.dev5820.app754579;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ixlerel.dev5820.app754579.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the AudioCacheApi methods through the binder from onBind, and other callers
 * send action intents to onStartCommand; both paths act on the same current cache and the same
 * download bookkeeping.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Size argument given to every AudioCacheMap this service creates, in the field initializer,
     * onCreate and switchCache.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    // registry of named caches
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Set in onCreate; all incoming results and outgoing events go through this in-process
     * broadcaster, so none of them reach other apps.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so text and progress set by one update
     * stay on the builder until a later update overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each receiver field is null while unregistered; onCreate registers only the null ones, and
     * onDestroy unregisters and clears them.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // compare these two to detect unsaved changes
    private long lastSaveTime;
    /**
     * Both times are System.currentTimeMillis values; this one is written by cacheStatusListener
     * and by the loader receiver after a load or merge.
     */
    private long lastChangeTime;
    // when the running save started; changes after it are not in that save
    private long savingTime;

    /**
     * Name of the cache being saved, or "" when none; startSaving will not start a second save for
     * the same name, and the saver receiver drops results for any other name. It is reset to ""
     * when the saver receiver is registered or unregistered.
     */
    private String savingFilename;
    /**
     * Name of the cache being loaded, or "" when none; loadCache skips a second request for it,
     * and the loader receiver reports cancel, error and not-found only for this name.
     */
    private String loadingFilename;
    // cache to load once the current save has finished
    private String pendingLoadName = "";

    /**
     * Name the current map is registered and saved under; "" means no named cache yet, in which
     * case intent saves and loads without FILENAME do nothing and setCurrentCache merges the
     * unnamed entries into the first named cache.
     */
    private String currentCacheName = "";

    // number of downloads holding the foreground notification
    private int activeDownloads;
    // source URIs of the downloads started by this service
    private Set<String> pendingDownloads;

    /**
     * Given to every new map and reattached to maps reused from the registry; a finished file
     * delete inside the map becomes a DELETED broadcast, or an ERROR broadcast with a localized
     * message.
     */
    private AudioCacheMap.EventListener cacheListener = new AudioCacheMap.EventListener() {
        @Override
        public void onFileDeleted(String key, final String fullPath, boolean success) {
            if (success) {
                broadcastDeleted(key, fullPath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fullPath));
            }
        }
    };

    /**
     * Created while the service object is constructed, with no status listener until onCreate
     * attaches one; onDestroy sets it to null, after which the API getters return "", false or an
     * empty item.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

    // cache modification status observer
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState state) {
            // Stamping here makes hasUnsavedChanges true after any status change, such as the
            // QUEUED set by downloadFile; the state travels in the broadcast as its enum name.
            lastChangeTime = System.currentTimeMillis();
            Intent bi = new Intent();
            bi.setAction("com.ixlerel.dev5820.app754579.AudioCache.broadcast.STATUS_CHANGE");
            bi.addCategory(Intent.CATEGORY_DEFAULT);
            bi.putExtra("com.ixlerel.dev5820.app754579.extra.STATUS", state.name());
            bi.putExtra("com.ixlerel.dev5820.app754579.extra.FILE", key);
            localBroadcastManager.sendBroadcast(bi);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    // optional status listener
    private StatusListener listener;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: the receiver registrations below and every broadcast helper use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs before downloadFile or deleteCachedFile can read CacheSettings.isEnabled.
        CacheSettings.init(this);

        // Notification channels exist only from Android O; the id "audio_cache" must match the one
        // getNotificationBuilder uses. Low importance with lights, vibration and badge off keeps
        // progress updates quiet, and the notification is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces the map only when it is null or the shared EMPTY_MAP; otherwise the field
        // initializer's map is kept.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_MAP) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        }
        // From here on, status changes stamp lastChangeTime and are rebroadcast.
        currentCache.statusListener = cacheStatusListener;

        // Registration happens only when the field is null, so the same receiver is not registered
        // twice. The downloader filter covers start, progress, finish, cancel and error events.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app754579.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev5820.app754579.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev5820.app754579.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev5820.app754579.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5820.app754579.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app754579.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev5820.app754579.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5820.app754579.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save is running right after registration, so the guard in startSaving starts
                // from "".
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app754579.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev5820.app754579.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev5820.app754579.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5820.app754579.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load is running yet.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app754579.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev5820.app754579.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5820.app754579.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no result broadcast arrives while the state below is torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the saver receiver was removed and savingFilename reset, so the name guard in
        // startSaving cannot block this final save, and its result is no longer handled here.
        saveIfNeeded();
        if (currentCache != null) {
            // The map may still sit in the static registry, so its listeners are detached to stop
            // it calling into this destroyed instance.
            currentCache.statusListener = null;
            currentCache.eventListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action picks the work; any other action falls through to START_NOT_STICKY without
        // effect.
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev5820.app754579.AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (action.equals("com.ixlerel.dev5820.app754579.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to currentCacheName; if that is also empty
            // the name stays empty and startSaving ignores the request.
            String filename = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    filename = currentCacheName;
                }
            }
            // With ONLY_IF_CHANGED the save starts only while lastChangeTime is later than
            // lastSaveTime.
            if (intent.getBooleanExtra("com.ixlerel.dev5820.app754579.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.ixlerel.dev5820.app754579.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving; an empty result makes loadCache do nothing.
            String filename = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    filename = currentCacheName;
                }
            }
            loadCache(filename);
        }  else if (action.equals("com.ixlerel.dev5820.app754579.AudioCache.action.SET_ITEM")) {
            // accepted, but nothing is done for it
        }  else if (action.equals("com.ixlerel.dev5820.app754579.AudioCache.action.DOWNLOAD")) {
            // The extras map one to one onto downloadFile's parameters; its return value is not
            // reported back to the sender.
            String path = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5820.app754579.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY", false);
            PendingIntent piAutoplay = intent.getParcelableExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY_INTENT");
            downloadFile(
                path,
                overwrite,
                autoplay,
                piAutoplay
            );
        } else if (action.equals("com.ixlerel.dev5820.app754579.AudioCache.action.DELETE")) {
            // The result is dropped here as well; the outcome shows only through status changes
            // and DELETED or ERROR broadcasts.
            String path = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI");
            deleteCachedFile(
                path
            );
        }

        // The system will not restart this service by itself after killing it; it comes back on
        // the next start or bind.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private void saveIfNeeded() {
        // Saves the current map under currentCacheName only when changes are pending; with no
        // current name startSaving refuses, and the changes stay pending.
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentCacheName, currentCache);
        }
    }

    private void startSaving(String name, AudioCacheMap cache) {
        // Requires a non-empty name and a map, and skips a name whose save is already running. A
        // different name can still start while another save runs, and savingFilename then tracks
        // only the newest.
        if (name != null && name.length() > 0 && cache != null &&
            !name.equals(savingFilename)
        ) {
            Intent intentSaver = new Intent(
                AudioCacheService.this, AudioCacheSaver.class
            );
            // The saver intent carries only the name, so the map is put in the static registry
            // under that name first.
            registerCache(name, cache);
            intentSaver.putExtra("com.ixlerel.dev5820.app754579.extra.FILENAME", name);
            savingFilename = name;
            // The SAVED handler copies this start time into lastSaveTime. Example: a save starts
            // at 100, a status changes at 150, SAVED arrives at 200; lastSaveTime becomes 100, and
            // 150 > 100 keeps the change pending.
            savingTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService from Android O on and plain startService
            // before.
            ContextCompat.startForegroundService(AudioCacheService.this, intentSaver);
        }
    }

    /**
     * Starts loading the named cache unless that one is already being loaded.
     *
     * @param name name of the cache file
     */
    final void loadCache(String name) {
        if (name != null && name.length() > 0 &&
            !name.equals(loadingFilename)
        ) {
            Intent intentLoader = new Intent(
                AudioCacheService.this, AudioCacheLoader.class
            );
            intentLoader.putExtra("com.ixlerel.dev5820.app754579.extra.FILENAME", name);
            // Set before the start, so a second request for the same name arriving meanwhile is
            // skipped.
            loadingFilename = name;
            startService(intentLoader);
            // A load that starts now no longer has to wait for the save in progress.
            if (name.equals(pendingLoadName)) pendingLoadName = "";
        }
    }

    /**
     * A null filename fails on length(), and an empty one is ignored. Trace from current "a" to
     * "b": "a" is registered and saved, then switchCache("b", false) either reuses a registered
     * "b" or makes an empty map and starts the loader for "b".
     */
    @Override
    public final void setCurrentCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentCacheName)) {
                    return;
                }
                if (currentCacheName == null || currentCacheName.length() <= 0) {
                    // no named cache yet: carry the current entries over
                    switchCache(filename, true);
                    return;
                }
                // keep the outgoing cache registered and saved before switching
                registerCache(currentCacheName, currentCache);
                saveCache(currentCacheName);
            }
            // Also reached when currentCache is null, in which case nothing is saved or merged.
            switchCache(filename, false);
        }
    }

    private void switchCache(String name, boolean merge) {
        // A registered map is reused as it is. Otherwise a fresh empty map is made and registered,
        // and the loader is started for the name.
        AudioCacheMap map = getCache(name);
        if (map == null) {
            AudioCacheMap previous = currentCache;
            // With merge, entries of the outgoing map are carried into the new one; this is how
            // items gathered before any name was set survive the first switch.
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            if (merge && previous != null) currentCache.mergeFrom(previous);
            currentCache.statusListener = cacheStatusListener;
            registerCache(name, currentCache);
            loadCache(name);
        } else {
            // Listeners are reattached because onDestroy clears them on maps that stay in the
            // registry.
            map.eventListener = cacheListener;
            map.statusListener = cacheStatusListener;
            if (merge) {
                // Merging a map into itself is skipped, as when the loader receiver calls this for
                // a name whose registered map is already current.
                if (currentCache != null && map != currentCache) {
                    map.mergeFrom(currentCache);
                }
            }
            currentCache = map;
        }
        // The name is set last, so a later LOADED broadcast for it matches currentCacheName and
        // the loader receiver finishes the switch.
        currentCacheName = name;
    }

    /**
     * Registers a cache under the given name, or removes the registration when the map is null.
     *
     * @param name name of the cache
     * @param map cache to register, or null
     */
    public static void registerCache(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            // The registry is created on first use. ConcurrentHashMap rejects null keys and
            // values, so names are checked and a null map becomes a removal.
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (map != null) {
                    audioCacheMaps.put(name, map);
                } else {
                    audioCacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Retrieves a previously registered cache.
     *
     * @param name name of the cache
     * @return {@link AudioCacheMap} registered under the given name, if any
     */
    public static AudioCacheMap getCache(String name) {
        // Returns null for an empty name, before any registration, or when nothing is registered
        // under the name.
        if (name != null && name.length() > 0 && audioCacheMaps != null) {
            return audioCacheMaps.get(name);
        }
        return null;
    }

    private boolean hasUnsavedChanges() {
        // Any status change in the current cache bumps lastChangeTime, and only a confirmed save
        // bumps lastSaveTime (to the time that save started), so this stays true from the first
        // change after a save until the saver reports SAVED for a save started after it.
        return (lastChangeTime > lastSaveTime);
    }

    @Override
    public final boolean queueDownload(final String path) {
        return downloadFile(path, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached, or newly queued. Returns false
     * when there is no current cache, the URI is empty, or caching is disabled.
     */
    @Override
    public final boolean downloadFile(
        String from_uri, boolean overwrite, boolean start, PendingIntent piStart
    ) {
        // A repeat request for a pending URI reports success without a second download, even when
        // overwrite is set.
        if (isPendingDownload(from_uri)) return true;
        if (currentCache != null && from_uri != null && from_uri.length() > 0) {
            // The map's record alone is not enough: if the file is gone from disk, the code falls
            // through and downloads it again.
            if (!overwrite && currentCache.hasFile(from_uri)) {
                String fullPath = currentCache.getFilePath(from_uri);
                File cachedFile = new File(fullPath);
                if (cachedFile.exists()) {
                    // READY plus ALREADY_IN_CACHE tells listeners the file can be used now;
                    // neither the notification nor the count changes.
                    currentCache.setStatus(from_uri, CacheState.READY);
                    broadcastAlreadyInCache(from_uri, fullPath);
                    return true;
                }
            }
            // With caching disabled nothing is queued and false is returned.
            if (CacheSettings.isEnabled()) {
                // Setting QUEUED before the downloader starts also stamps lastChangeTime, so the
                // change counts as unsaved.
                currentCache.setStatus(from_uri, CacheState.QUEUED);

                File cacheDir = new File(
                    currentCache.getDirectory()
                );
                // The directory and its parents must exist before the downloader writes there.
                cacheDir.mkdirs();

                // A new temp path for this key is recorded in the map before the downloader
                // starts.
                String temp_path = currentCache.newTempPath(from_uri);
                currentCache.setTempPath(from_uri, temp_path);

                Intent download = new Intent(
                    AudioCacheService.this, FileDownloader.class
                );
                download.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", from_uri);
                // The target is the map's final file path for the key, the same path the
                // already-cached check above looks at.
                download.putExtra("com.ixlerel.dev5820.app754579.extra.TO_PATH", currentCache.getFilePath(from_uri));
                download.putExtra("com.ixlerel.dev5820.app754579.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY", start);
                // The cache name lets the receiver tell results for this cache apart from those of
                // a cache switched away from meanwhile; such results go to markDownloadedInCache.
                download.putExtra("com.ixlerel.dev5820.app754579.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                download.putExtra("com.ixlerel.dev5820.app754579.extra.TIMESTAMP", System.currentTimeMillis());
                if (piStart != null) {
                    download.putExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY_INTENT", piStart);
                }
                // The downloader is always sent false here; the overwrite parameter only decides
                // whether the already-cached shortcut above is skipped.
                download.putExtra("com.ixlerel.dev5820.app754579.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                // Responses typed text/html are listed as unacceptable for an audio download.
                unacceptable.add("text/html");
                download.putStringArrayListExtra("com.ixlerel.dev5820.app754579.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // Starts with empty text; PROGRESS events fill in the file name and progress on
                // the same builder.
                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                // Raises activeDownloads by one and enters the foreground before the downloader
                // starts.
                showForegroundNotification(notification);
                startService(download);
                // Added after the count was raised, so this URI's later DOWNLOADING event finds it
                // pending and does not raise the count again.
                addPendingDownload(from_uri);
                return true;
            }
        }
        return false;
    }

    /**
     * False when no downloads are tracked or the URI is null.
     */
    final boolean isPendingDownload(String from_uri) {
        return pendingDownloads != null && from_uri != null &&
            pendingDownloads.contains(from_uri);
    }

    private void addPendingDownload(String from_uri) {
        // The set is created on demand, and the receivers set it back to null once it is empty;
        // adding a URI twice keeps one entry.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from_uri);
    }

    private void saveCache(final String name) {
        startSaving(name, currentCache);
    }

    /**
     * This setter and the item setters below do nothing once onDestroy has cleared currentCache.
     */
    @Override
    public final void setItemStatus(String key, CacheState state) {
        if (currentCache != null) {
            currentCache.setStatus(key, state);
        }
    }

    @Override
    public final void setItemProgress(final String key, final int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    /**
     * Sets progress and state of a cache item in the current cache.
     *
     * @param key key of the cache item
     * @param progress download progress
     * @param state download state
     */
    @Override
    public final void setItemProgressAndStatus(final String key, final int progress, CacheState state) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, state);
        }
    }

    @Override
    public final void mergeAndDeleteCache(final String name) {
        // The name must not be null. An empty name, a name recorded as not found, or the current
        // cache's own name is ignored.
        if (name.length() > 0) {
            if (!getSettingNotFound(this, name) && !name.equals(currentCacheName)) {
                // The loader runs with MERGE_AND_DELETE; its LOADED answer makes the loader
                // receiver merge the current entries into the loaded map, make that map current
                // and delete the file.
                Intent intentLoader = new Intent(
                    this, AudioCacheLoader.class
                );
                intentLoader.putExtra("com.ixlerel.dev5820.app754579.extra.FILENAME", name);
                intentLoader.putExtra("com.ixlerel.dev5820.app754579.extra.MERGE_AND_DELETE", true);
                startService(intentLoader);
            }
        }
    }

    private static boolean getSettingNotFound(Context context, String filename) {
        // Reads the flag "notfound_" plus the name from this service's private preferences, so
        // "old" is looked up as "notfound_old". The result is false when the flag is absent or the
        // name is empty.
        boolean ret = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences rPrefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE
            );
            if (rPrefs != null) {
                ret = rPrefs.getBoolean("notfound_".concat(filename), false);
            }
        }
        return ret;
    }

    private static void _putCacheNotFound(Context context, String filename) {
        // Writes the same key as true. apply updates the in-memory preferences at once and writes
        // to disk in the background, so a following getSettingNotFound already sees it.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE
            );
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(filename), true);
                    editor.apply();
                }
            }
        }
    }

    // lets the updater mark a file as downloaded in a cache other than the current one
    private void markDownloadedInCache(String cacheFilename, String key, String path, Intent sourceIntent) {
        // All three values must be non-empty, so a download whose result names no cache is dropped
        // here.
        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty()
            && path != null && !path.isEmpty()) {
            Intent update = new Intent(
                "com.ixlerel.dev5820.app754579.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class
            );
            // The source extras come first, so AUTOPLAY and its PendingIntent travel to the
            // updater, and the three explicit extras below overwrite any of the same name.
            if (sourceIntent != null) {
                update.putExtras(sourceIntent.getExtras());
            }
            update.putExtra("com.ixlerel.dev5820.app754579.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            update.putExtra("com.ixlerel.dev5820.app754579.extra.KEY", key);
            update.putExtra("com.ixlerel.dev5820.app754579.extra.PATH", path);
            // Started in the foreground like the saver; AudioCacheUpdaterReceiver handles the
            // AudioCacheUpdater broadcasts that report its results.
            ContextCompat.startForegroundService(this, update);
        }
    }

    final void broadcastLoaded(final String filename) {
        Intent bi = new Intent();
        bi.setAction("com.ixlerel.dev5820.app754579.AudioCache.broadcast.LOADED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.ixlerel.dev5820.app754579.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(bi);
    }

    final void broadcastCancelled(final String filename) {
        Intent bi = new Intent();
        bi.setAction("com.ixlerel.dev5820.app754579.AudioCache.broadcast.CANCELLED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.ixlerel.dev5820.app754579.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(bi);
    }

    /**
     * Unlike broadcastErrorMessage, this sends an empty FILE and no ERROR_MESSAGE, for failures
     * not tied to one item.
     */
    final void broadcastError() {
        Intent bi = new Intent();
        bi.setAction("com.ixlerel.dev5820.app754579.AudioCache.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.ixlerel.dev5820.app754579.extra.FILE", "");
        localBroadcastManager.sendBroadcast(bi);
    }

    /**
     * Callers pass the source key first and the cached file path second; broadcastDeleted and
     * broadcastAlreadyInCache use the same order.
     */
    final void broadcastDownloaded(final String from_path, final String to_path) {
        Intent bi = new Intent();
        bi.setAction("com.ixlerel.dev5820.app754579.AudioCache.broadcast.DOWNLOADED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", from_path);
        bi.putExtra("com.ixlerel.dev5820.app754579.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(bi);
    }

    final void broadcastErrorMessage(final String key, final String message) {
        Intent bi = new Intent();
        bi.setAction("com.ixlerel.dev5820.app754579.AudioCache.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.ixlerel.dev5820.app754579.extra.ERROR_MESSAGE", message);
        bi.putExtra("com.ixlerel.dev5820.app754579.extra.FILE", key);
        localBroadcastManager.sendBroadcast(bi);
    }

    final void broadcastDeleted(final String from_path, final String to_path) {
        Intent bi = new Intent();
        bi.setAction("com.ixlerel.dev5820.app754579.AudioCache.broadcast.DELETED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", from_path);
        bi.putExtra("com.ixlerel.dev5820.app754579.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(bi);
    }

    private void broadcastAlreadyInCache(final String from_path, final String to_path) {
        Intent bi = new Intent();
        bi.setAction("com.ixlerel.dev5820.app754579.AudioCache.broadcast.ALREADY_IN_CACHE");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", from_path);
        bi.putExtra("com.ixlerel.dev5820.app754579.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(bi);
    }

    @Override
    public final void cancelDownload(String path) {
        if (currentCache != null && path != null && path.length() > 0) {
            CacheState dl_state = currentCache.getState(path);
            if (dl_state == CacheState.QUEUED || dl_state == CacheState.DOWNLOADING) {
                Intent i = new Intent(
                    "com.ixlerel.dev5820.app754579.FileDownloader.action.CANCEL", null, getApplicationContext(),
                    FileDownloader.class
                );
                i.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", path);
                i.putExtra("com.ixlerel.dev5820.app754579.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.ixlerel.dev5820.app754579.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                startService(i);
            }
        }
    }

    /**
     * Returns true once the current map has a file for the key and caching is enabled, whatever
     * happens next: an existing file is deleted in the background and reported later, and a
     * missing one is simply marked not downloaded and READY. Returns false otherwise.
     */
    public final boolean deleteCachedFile(final String from_path) {
        if (currentCache != null && from_path != null && from_path.length() > 0 &&
        CacheSettings.isEnabled() && currentCache.hasFile(from_path)) {
            final String to_path = currentCache.getFilePath(from_path);
            // An empty stored path still yields true, with nothing changed.
            if (to_path != null && to_path.length() > 0) {
                File file = new File(to_path);
                if (file.exists()) {
                    // The map is captured now because the callback runs after the delete finishes,
                    // when currentCache may point elsewhere.
                    final AudioCacheMap cache = currentCache;
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean success) {
                            if (success) {
                                // The map that held the file, even if the cache was switched or
                                // the service destroyed while the delete ran.
                                cache.setDownloaded(from_path, false);
                                cache.setStatus(from_path, CacheState.READY);
                                broadcastDeleted(from_path, to_path);
                            } else {
                                broadcastErrorMessage(from_path, getString(R.string.unable_to_delete_file, to_path));
                            }
                        }
                    })
                    .execute(to_path);
                } else {
                    // There is no file on disk, so the flags are reset at once and no DELETED
                    // broadcast is sent.
                    currentCache.setDownloaded(from_path, false);
                    currentCache.setStatus(from_path, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * These getters answer from the current map and fall back to "", false or an empty item after
     * onDestroy.
     */
    @Override
    public final String getCacheFileName(final String from_uri) {
        return currentCache != null ? currentCache.getFileName(from_uri) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    @Override
    public final CacheItem getCacheItem(final String key) {
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean containsItem(final String key) {
        return currentCache != null ? currentCache.contains(key) : false;
    }

    // file name part of a path, after the last '/' or else the last '\'
    private static String getCacheFileNameFromPath(String fullPath) {
        if (fullPath == null) {
            return "";
        }
        // Examples: "/data/cache/song.mp3" gives "song.mp3", "C:\a\b.mp3" with no '/' gives
        // "b.mp3", and "song" with neither separator comes back unchanged.
        int pos = fullPath.lastIndexOf('/');
        if (pos < 0) {
            pos = fullPath.lastIndexOf('\\');
        }
        if (pos >= 0) {
            fullPath = fullPath.substring(pos + 1);
        }
        return fullPath;
    }

    @Override
    public final void setItemDownloaded(final String key, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, downloaded);
        }
    }

    @Override
    public final boolean hasCachedFile(String key) {
        return currentCache != null ? currentCache.hasFile(key) : false;
    }

    @Override
    public final String getCachedFilePath(String key) {
        return currentCache != null ? currentCache.getFilePath(key) : "";
    }

    /**
     * An event counts as this cache's when its cache name equals currentCacheName or the current
     * map already holds the URI. Otherwise it is ignored, except that DOWNLOADED is passed on to
     * the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.AUDIO_CACHE_FILENAME");
            boolean currentDownload = filename != null && filename.equals(currentCacheName);
            // Progress only redraws the notification; the map's state and the pending set stay as
            // they are.
            if ("com.ixlerel.dev5820.app754579.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_uri = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 &&
                    (currentDownload || currentCache.contains(from_uri))
                ){
                    long length = intent.getLongExtra("com.ixlerel.dev5820.app754579.extra.PROGRESS_BYTES", 0);
                    long length_total = intent.getLongExtra("com.ixlerel.dev5820.app754579.extra.TOTAL_BYTES", 0);
                    String to_path = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.TO_PATH");
                    String display_file = getCacheFileNameFromPath(to_path);
                    // setProgress takes ints, so the byte counts are cast; false makes the bar
                    // determinate.
                    Notification notification = getNotificationBuilder()
                        .setContentText(display_file)
                        .setProgress(
                            (int)length_total,
                            (int)length,
                            false
                        )
                        .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.ixlerel.dev5820.app754579.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI");
                if (
                    from_uri != null && from_uri.length() > 0
                        && (currentDownload || currentCache.contains(from_uri))
                ) {
                    String to_path = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.TO_PATH");
                    // DOWNLOADING stamps lastChangeTime through the status listener.
                    currentCache.setStatus(from_uri, CacheState.DOWNLOADING);
                    // Downloads announced here are tracked as pending even if this service did not
                    // start them, and activeDownloads is raised for them, so their later decrement
                    // does not take the count of this service's own downloads.
                    if (!isPendingDownload(from_uri)) activeDownloads++;
                    addPendingDownload(from_uri);
                    Intent bi = new Intent();
                    bi.setAction("com.ixlerel.dev5820.app754579.AudioCache.broadcast.DOWNLOADING");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", from_uri);
                    bi.putExtra("com.ixlerel.dev5820.app754579.extra.TO_PATH", to_path);
                    localBroadcastManager.sendBroadcast(bi);
                }

            }
            else if ("com.ixlerel.dev5820.app754579.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (
                        currentDownload || currentCache.contains(from_uri)
                    ){
                        boolean wasPending = false;
                        String to_path = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.TO_PATH");
                        // The flag and status are set before the broadcast, so listeners reacting
                        // to DOWNLOADED find the item complete.
                        currentCache.setDownloaded(from_uri, true);
                        currentCache.setStatus(from_uri, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY", false)) {
                            PendingIntent piAutoplay = intent.getParcelableExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY_INTENT");
                            if (piAutoplay != null) {
                                try {
                                    piAutoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is gone; nothing to play
                                }
                            }
                            // played here, so the updater below must not play it again
                            intent.removeExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY");
                        }
                        // Pending status must be read before the URI is removed from the set
                        // below, or the count would never be lowered.
                        if (isPendingDownload(from_uri)) {
                            wasPending = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(from_uri, to_path);
                        if (wasPending) {
                            // Every finishing path lowers the count by one and clamps it at zero.
                            // When it reaches zero, unsaved changes are saved and the foreground
                            // notification is removed. The count is raised once per pending
                            // download: by the downloadFile call that starts the downloader, or by
                            // the DOWNLOADING event of a download this service did not start.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another cache, or one naming no cache, is handed to the
                    // updater; when the current map also holds the key, both branches run.
                    // markDownloadedInCache drops it when the cache name is null or empty.
                    if (!currentDownload) {
                        String to_path = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.TO_PATH");
                        markDownloadedInCache(filename, from_uri, to_path, intent);
                    }
                }
            }
            else if ("com.ixlerel.dev5820.app754579.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (currentDownload || currentCache.contains(from_uri))) {
                    // Only pending URIs lower the count, so a cancel for a download this service
                    // never tracked leaves the count alone.
                    currentCache.setStatus(from_uri, CacheState.CANCELLED);
                    if (isPendingDownload(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev5820.app754579.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 &&
                    (currentDownload || currentCache.contains(from_uri))) {
                    // The downloader's own message is forwarded when present; otherwise a generic
                    // ERROR with no message and an empty file is sent.
                    currentCache.setStatus(from_uri, CacheState.ERROR);
                    String message = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent bi = new Intent();
                        bi.setAction("com.ixlerel.dev5820.app754579.AudioCache.broadcast.ERROR");
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        bi.putExtra("com.ixlerel.dev5820.app754579.extra.ERROR_MESSAGE", message);
                        bi.putExtra("com.ixlerel.dev5820.app754579.extra.FILE", from_uri);
                        localBroadcastManager.sendBroadcast(bi);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    // Same pending cleanup as for a cancel; changes such as the ERROR status are
                    // saved once the count reaches zero.
                    if (isPendingDownload(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Plain loads only complete the switch for the current name. MERGE_AND_DELETE loads fold the
     * current entries into the loaded map and retire its file and name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app754579.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.ixlerel.dev5820.app754579.extra.MERGE_AND_DELETE", false)) {
                        boolean loaded = false;
                        // mergeAndDeleteCache does not ask for the current name, and this check
                        // drops such a result too; nothing happens unless a map is registered
                        // under filename.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentCacheName)) {
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.eventListener = cacheListener;
                                    map.statusListener = cacheStatusListener;
                                    if (map != currentCache && currentCache != null) {
                                        map.mergeFrom(currentCache);
                                    }
                                    // The loaded map becomes current and replaces the old map
                                    // under currentCacheName, so the registry and currentCache
                                    // agree. When currentCacheName is empty, registerCache ignores
                                    // the call.
                                    currentCache = map;
                                    registerCache(currentCacheName, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs in the background and its
                                // outcome is not checked.
                                File file = getFileStreamPath(filename);
                                final String fullPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                        }
                                    })
                                    .execute(fullPath);
                                }
                                // Recording the name as not found keeps mergeAndDeleteCache from
                                // requesting it again, and the registry entry is removed as well.
                                _putCacheNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
                                    audioCacheMaps.remove(filename);
                                }
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // The merge counts as a change, so hasUnsavedChanges turns true and
                            // the next saveIfNeeded starts a save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentCacheName)) {
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadName)) pendingLoadName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.ixlerel.dev5820.app754579.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.FILENAME");
                // For merge requests, a missing file is recorded as not found so it is not
                // requested again; for plain loads, only the load in progress is reported as an
                // error.
                if (intent.getBooleanExtra("com.ixlerel.dev5820.app754579.extra.MERGE_AND_DELETE", false)) {
                    _putCacheNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.ixlerel.dev5820.app754579.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.FILENAME");
                // Only the load in progress is reported; other names are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.ixlerel.dev5820.app754579.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge loads are not reported.
                boolean merge = intent.getBooleanExtra("com.ixlerel.dev5820.app754579.extra.MERGE_AND_DELETE", false);
                String filename = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.FILENAME");
                if (!merge && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the results of markDownloadedInCache, for files downloaded while another cache was
     * current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app754579.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.KEY");
                if (key != null && key.length() > 0) {

                    String fullPath = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.PATH");

                    // AUTOPLAY is still set only when FileDownloaderReceiver did not already play
                    // the file, since it removes the extra after playing.
                    if (intent.getBooleanExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY", false)) {
                        PendingIntent piAutoplay = intent.getParcelableExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY_INTENT");
                        if (piAutoplay != null) {
                            try {
                                piAutoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone; nothing to play
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches; only a pending key also lowers
                    // activeDownloads and may end the foreground state.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, fullPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, fullPath);
                    }

                }

            }
            else if ("com.ixlerel.dev5820.app754579.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error only release pending bookkeeping; no broadcast is sent for
                // them.
                String key = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.ixlerel.dev5820.app754579.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // As with a cancel, only a pending key changes anything here.
                String key = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for the save named by savingFilename. Each handled outcome clears
     * savingFilename and then starts a waiting load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app754579.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.FILENAME");
                // A result for any other name, such as a save started before the name was reset,
                // is ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // Makes hasUnsavedChanges false unless a status changed after the save began.
                    lastSaveTime = savingTime;
                    Intent myIntent = new Intent();
                    myIntent.setAction("com.ixlerel.dev5820.app754579.AudioCache.broadcast.SAVED");
                    myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    myIntent.putExtra("com.ixlerel.dev5820.app754579.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(myIntent);
                    // Clearing the name lets a new save for the same cache start.
                    savingFilename = "";
                    // load pending cache if any
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.ixlerel.dev5820.app754579.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.FILENAME");
                // A cancel leaves lastSaveTime as it was, so the changes stay pending and
                // saveIfNeeded will try again.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // load pending cache if any
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.ixlerel.dev5820.app754579.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.FILENAME");
                // Like a cancel, an error keeps the changes pending; listeners get a generic
                // ERROR.
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";
                    // load pending cache if any
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

// Foreground notification methods

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built on first use for the channel created in onCreate. It is ongoing, shows no
        // timestamp and alerts only once, so repeated progress updates through notify do not alert
        // again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(), "audio_cache"
            )
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification) {
        // Counts one download per call, which pairs with one decrement when that download's
        // pending entry is removed; startForeground uses the same id as the progress updates.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

}
