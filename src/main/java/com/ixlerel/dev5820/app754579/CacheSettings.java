/*
 * Holds one process-wide folder path that stays null until AudioCacheService calls init, so until
 * then isEnabled is false and getDirectory returns an empty path instead of null.
 */
package com.ixlerel.dev5820.app754579;

import android.content.Context;

import java.io.File;

/** Where the download cache keeps its files; caching is available once that folder is known. */
public final class CacheSettings {

    /**
     * Volatile so that a path set by the service's init is seen by other threads that read it
     * afterwards.
     */
    private static volatile String directory;

    private CacheSettings() {
    }

    /** Called by AudioCacheService when it is created: the folder is "audio_cache" in the app's cache. */
    static void init(Context context) {
        directory = new File(context.getCacheDir(), "audio_cache").getAbsolutePath();
    }

    public static boolean isEnabled() {
        return directory != null;
    }

    static String getDirectory() {
        return directory != null ? directory : "";
    }
}
