/*
 * Background worker on the shared CacheIndexService base. The base calls handle() for each
 * request, and handle() returns the word that ends the broadcast action. The static load() is
 * shared with AudioCacheUpdater, which falls back to the file when no map is registered under a
 * name.
 */
package com.ixlerel.dev5820.app754579;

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
public class AudioCacheLoader extends CacheIndexService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", "com.ixlerel.dev5820.app754579.AudioCacheLoader.broadcast.");
    }

    @Override
    String handle(Intent intent) throws IOException {
        String filename = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.FILENAME");
        // A missing or empty name is answered with ERROR before any file is opened.
        if (filename == null || filename.length() == 0) {
            return "ERROR";
        }
        try {
            AudioCacheService.registerCache(filename, load(this, filename));
        } catch (FileNotFoundException e) {
            return "FILE_NOT_FOUND";
        }
        return "LOADED";
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            // Every loaded index gets the service's default capacity, whatever size it was saved
            // with, so a larger file is trimmed as it is read.
            return AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize());
        } finally {
            in.close();
        }
    }
}
