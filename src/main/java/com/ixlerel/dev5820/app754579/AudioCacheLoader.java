package com.ixlerel.dev5820.app754579;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache index file FILENAME from the app's files, registers the loaded map under that name
 * (AudioCacheService.registerCache, replacing any map registered there) and then broadcasts
 * AudioCacheLoader.broadcast.LOADED; FILE_NOT_FOUND, ERROR (unreadable) or CANCELLED (the service
 * was stopped before it read) otherwise. Each broadcast carries the request's extras, so FILENAME
 * and MERGE_AND_DELETE come back with it.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.FILENAME");
        String result = "ERROR";
        if (destroyed) {
            result = "CANCELLED";
        } else if (filename != null && filename.length() > 0) {
            try {
                AudioCacheService.registerCache(filename, load(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AudioCacheSaver.broadcast(this, "com.ixlerel.dev5820.app754579.AudioCacheLoader.broadcast." + result, intent);
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            return AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize());
        } finally {
            in.close();
        }
    }
}
