/*
 * Foreground worker on CacheIndexService that records a finished download in a given index file.
 * handle() checks the action and extras, then takes the registered map, the loaded file or a new
 * map, in that order. It marks the key and saves the result under the same name through
 * AudioCacheSaver.save.
 */
package com.ixlerel.dev5820.app754579;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded in the cache index AUDIO_CACHE_FILENAME (the one a finished
 * download was started for, when another one is current) and saves that index. The index is the map
 * registered under that name, else its file, else a new one. Broadcasts
 * AudioCacheUpdater.broadcast.SAVED, CANCELLED (the service was stopped first) or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started with startForegroundService, so
 * it runs in the foreground.
 */
public class AudioCacheUpdater extends CacheIndexService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", "com.ixlerel.dev5820.app754579.AudioCacheUpdater.broadcast.");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    String handle(Intent intent) throws IOException {
        String name = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.KEY");
        // A wrong action or a missing name or key gives ERROR before any map is touched.
        if (!"com.ixlerel.dev5820.app754579.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                || name == null || name.length() == 0 || key == null || key.length() == 0) {
            return "ERROR";
        }
        AudioCacheMap map = AudioCacheService.getCache(name);
        if (map == null) {
            try {
                map = AudioCacheLoader.load(this, name);
            } catch (FileNotFoundException e) {
                // Only a missing file falls back to a new map; other read errors propagate. The
                // new map starts empty, so the saved file then holds just this key.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
        }
        // The flag is set before the state, so a status listener on a registered map already sees
        // hasFile() true when it is told DOWNLOADED.
        map.setDownloaded(key, true);
        map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        // A new map's file is created here under the requested name.
        AudioCacheSaver.save(this, name, map);
        return "SAVED";
    }
}
