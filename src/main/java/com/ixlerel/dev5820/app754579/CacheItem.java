/*
 * A plain mutable record whose public fields callers read and change in place; CacheMenu picks a
 * row's entries from state first and from downloaded second.
 */
package com.ixlerel.dev5820.app754579;

/**
 * One entry of the download cache index (AudioCacheMap): its state, its download progress, whether
 * its file is in the cache, and the name of that file in the cache folder.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public String fileName;
    /**
     * Starts as NONE, which CacheMenu treats like every other state that is not QUEUED or
     * DOWNLOADING.
     */
    public CacheState state = CacheState.NONE;
    public int progress;
    // where the download is written before it is complete
    String tempPath;

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /** An item that is in no cache. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
