/*
 * Adds a row's download-cache choices to a context menu. A queued or downloading item offers only
 * cancel, and an item not yet downloaded offers download-and-play and download. A downloaded item
 * offers play, pause or resume; it adds stop and restart when it is the service's current track,
 * and delete always comes last.
 */
package com.ixlerel.dev5820.app754579;

import android.view.ContextMenu;

/**
 * The download cache entries of a screen's row menu, by the row's cache state. Group id = the action
 * every screen's onContextItemSelected handles (11 download and play, 12 download, 13 cancel, 14 play,
 * 15 resume, 16 pause, 17 stop, 18 restart, 19 delete), item id = the row position.
 */
final class CacheMenu {

    private CacheMenu() {
    }

    /** Only a cacheable remote item gets entries; without a bound cache service it counts as not in cache. */
    static void add(ContextMenu menu, int position, Playlist playlist, AudioCacheService cache, AudioService player) {
        AudioItem item = playlist.getItem(position);
        if (item == null || !item.isCacheable()) {
            return;
        }
        // With no bound service the empty item has downloaded false and state NONE, so the row
        // falls through to the download entries.
        CacheItem cached = cache != null ? cache.getCacheItem(item.uri) : CacheItem.empty();
        // A download in progress is checked first, whatever the downloaded flag says.
        if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.cache_menu_cancel);
        } else if (!cached.downloaded) {
            menu.add(11, position, 0, R.string.cache_menu_download_and_play);
            menu.add(12, position, 0, R.string.cache_menu_download);
        } else {
            // pause, stop and restart act only on the service's current track of this playlist
            boolean current = player != null && playlist.matches(player.getPlaylist()) && playlist.isCurrentIndex(position);
            // Playing is tested before paused; a current track that is neither gets plain play, as
            // does every row that is not current.
            if (current && player.isPlaying()) {
                menu.add(16, position, 0, R.string.cache_menu_pause);
            } else if (current && player.isPaused()) {
                menu.add(15, position, 0, R.string.cache_menu_resume);
            } else {
                menu.add(14, position, 0, R.string.cache_menu_play);
            }
            if (current && !player.isStopped()) {
                menu.add(17, position, 0, R.string.cache_menu_stop);
                menu.add(18, position, 0, R.string.cache_menu_restart);
            }
            menu.add(19, position, 0, R.string.cache_menu_delete);
        }
    }
}
