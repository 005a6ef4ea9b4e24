/*
 * Foreground worker on CacheIndexService that persists an in-memory index. handle() finds the map
 * registered under FILENAME and writes it through the static save(), which AudioCacheUpdater also
 * uses. savingNotification() builds the ongoing notification that both this service and the
 * updater show while they work.
 */
package com.ixlerel.dev5820.app754579;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache index registered under FILENAME (AudioCacheService.registerCache) to the file of
 * that name in the app's files, and broadcasts AudioCacheSaver.broadcast.SAVED, CANCELLED (the
 * service was stopped before it wrote) or ERROR with FILENAME. Started with startForegroundService,
 * so it runs in the foreground.
 */
public class AudioCacheSaver extends CacheIndexService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", "com.ixlerel.dev5820.app754579.AudioCacheSaver.broadcast.");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService has to call startForeground promptly, so
        // it is done as soon as the service is created, before any request is handled.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
    }

    @Override
    String handle(Intent intent) throws IOException {
        String filename = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // With no map registered under the name, nothing is written and the existing file stays as
        // it is.
        if (map == null) {
            return "ERROR";
        }
        save(this, filename, map);
        return "SAVED";
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's contents, and the stream is closed in finally even when
        // writeTo throws.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
    }

    /** The foreground notification of the saver and the updater. */
    static Notification savingNotification(Context context) {
        // The saver and the updater use different notification ids, so both can be in the
        // foreground at once with the same content.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
