package com.ixlerel.dev5820.app754579;

import android.app.IntentService;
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
public class AudioCacheUpdater extends IntentService {

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.KEY");
        String result = "ERROR";
        if (destroyed) {
            result = "CANCELLED";
        } else if ("com.ixlerel.dev5820.app754579.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && name != null && name.length() > 0 && key != null && key.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(name);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.load(this, name);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.save(this, name, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AudioCacheSaver.broadcast(this, "com.ixlerel.dev5820.app754579.AudioCacheUpdater.broadcast." + result, intent);
    }
}
