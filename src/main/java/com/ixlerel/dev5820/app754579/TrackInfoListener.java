/*
 * A single callback, with the tags packed into an AudioItem.
 */
package com.ixlerel.dev5820.app754579;

/** Gets a file's tags (title, artist, album, year), or null when they could not be read. */
public interface TrackInfoListener {

	void onTrackInfo(AudioItem info);
}
