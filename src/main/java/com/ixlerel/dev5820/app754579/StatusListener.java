/*
 * Callers receive the item's key together with its new CacheState.
 */
package com.ixlerel.dev5820.app754579;

/** Told of every state change of an item in an AudioCacheMap. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
