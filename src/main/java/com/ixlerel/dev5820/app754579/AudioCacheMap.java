/*
 * Keeps the download cache's index in memory. Setters create an item on first use through
 * obtain(), which gives it a file name, and access-order LinkedHashMap eviction keeps the item
 * count within capacity. writeTo and readFrom carry the index to and from the file that
 * AudioCacheSaver and AudioCacheLoader handle. Status callbacks run outside the lock, and eviction
 * deletes the dropped item's file on the thread that caused the eviction.
 */
package com.ixlerel.dev5820.app754579;

import android.webkit.URLUtil;

import com.ixlerel.dev5820.app754579.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache index: one CacheItem per source address (the key). Items get their file name in
 * the cache folder (CacheSettings) when they are first set. The map holds at most its capacity; beyond
 * it the least recently used item is dropped and its file deleted, which the event listener is told.
 * Every state change is told to the status listener. The methods are synchronized because the saver
 * writes the map on its worker thread.
 */
public class AudioCacheMap {

    public interface EventListener {
        void onFileDeleted(String key, String fullPath, boolean success);
    }

    /**
     * With capacity 0, any item put into it is evicted at once, so it always stays empty.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Not final and read once into a local before use, so a listener swapped concurrently is never
     * called after a null check on a different value.
     */
    StatusListener statusListener;
    EventListener eventListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, EventListener eventListener) {
        this.eventListener = eventListener;
        // access order, so the eldest entry is the least recently used one
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: with capacity 3, inserting a 4th key makes size() 4, so the least
                // recently accessed entry goes. get() counts as access, which includes getItem,
                // getState and hasFile, but containsKey() does not.
                if (size() <= capacity) {
                    return false;
                }
                File file = new File(getDirectory(), eldest.getValue().fileName);
                EventListener listener = AudioCacheMap.this.eventListener;
                // The listener is only told when a file existed; an item without a file is dropped
                // silently.
                if (file.isFile()) {
                    boolean success = file.delete();
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), file.getAbsolutePath(), success);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // Example: a key ending in /song.mp3 gets <hex of key.hashCode()>_song.mp3. The hash
            // prefix keeps two addresses with the same last segment apart unless their hashes
            // collide. Inserting here can evict another item.
            String name = URLUtil.guessFileName(key, null, null);
            item = new CacheItem(Integer.toHexString(key.hashCode()) + "_" + name);
            items.put(key, item);
        }
        return item;
    }

    public synchronized void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // The copy is taken under other's lock so it is consistent. The CacheItem objects
        // themselves are shared, not cloned, and keys already present take other's item. putAll
        // may evict past capacity.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        items.putAll(entries);
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheState.NONE;
    }

    public void setStatus(String key, CacheState state) {
        setProgressAndStatus(key, -1, state);
    }

    /** A negative progress leaves the progress as it is. */
    public void setProgressAndStatus(String key, int progress, CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (progress >= 0) {
                item.progress = progress;
            }
            // Only a change of state triggers the callback; a progress-only update with the same
            // state is silent.
            changed = item.state != state;
            item.state = state;
        }
        // The callback runs after the lock is released, so a listener may call back into the map
        // without blocking other threads on it.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        // Unlike the other setters, this neither creates a missing item nor notifies the listener.
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    /** True when the item's file was downloaded into the cache. */
    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        // The length check excludes items whose stored file name is empty.
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /** The path of the key's file; a key that is no item is taken as a file name in the cache folder. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return new File(getDirectory(), item != null ? item.fileName : key).getAbsolutePath();
    }

    public String getDirectory() {
        return CacheSettings.getDirectory();
    }

    public synchronized String newTempPath(String key) {
        // The temporary file sits beside the final one with a .tmp suffix; calling this creates
        // the item if needed.
        return new File(getDirectory(), obtain(key).fileName + ".tmp").getAbsolutePath();
    }

    public synchronized void setTempPath(String key, String path) {
        obtain(key).tempPath = path;
    }

    /** Writes the items, eldest first, to a stream that readFrom reads back. */
    synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Format: the count, then per item the key, file name, downloaded flag, state name and
        // progress. tempPath is not written, so it does not survive a save. The stream is flushed
        // but left open for the caller to close.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    static AudioCacheMap readFrom(InputStream stream, int capacity) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        // Entries go in eldest first, which rebuilds the saved access order. A stream with more
        // items than capacity evicts the earliest ones and deletes their files with no listener
        // told. A truncated stream ends in an EOFException.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem(in.readUTF());
            item.downloaded = in.readBoolean();
            try {
                // An unknown state name is reported as an IOException, so callers see one kind of
                // read failure.
                item.state = CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state", e);
            }
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
