/*
 * Operations a bound client calls on the download cache service. They choose or merge the index
 * file that is current, queue, start and cancel downloads, and read or update a key's item, its
 * state, progress and downloaded flag, and where its file lives. Every per-item call takes the
 * source address as its key.
 */
package com.ixlerel.dev5820.app754579;

import android.app.PendingIntent;

/** What a bound client can ask of the download cache (AudioCacheService). Keys are source addresses. */
public interface AudioCacheApi {

    /** Switches to the cache index saved under this file name, loading it if it is not in memory. */
    void setCurrentCache(String filename);

    /** Loads the named index file, merges the current cache into it, and deletes the file. */
    void mergeAndDeleteCache(String name);

    boolean queueDownload(String path);

    /** Downloads the address into the cache; with start set, piStart is sent once it is there. */
    boolean downloadFile(String from_uri, boolean overwrite, boolean start, PendingIntent piStart);

    void cancelDownload(String path);

    void setItemStatus(String key, CacheItem.CacheState state);

    void setItemProgress(String key, int progress);

    void setItemProgressAndStatus(String key, int progress, CacheItem.CacheState state);

    void setItemDownloaded(String key, boolean downloaded);

    String getCacheFileName(String from_uri);

    String getCacheDirectory();

    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    boolean hasCachedFile(String key);

    /** The full path of a key's file, or of a file name in the cache folder. */
    String getCachedFilePath(String key);
}
