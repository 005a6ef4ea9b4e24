/*
 * Shares one retrieval path between source types. A subclass says only how to point
 * MediaMetadataRetriever at its source type P. doInBackground then reads four tags from the first
 * source, and onPostExecute hands the result to the one listener the constructor received.
 */
package com.ixlerel.dev5820.app754579;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The part AssetMetadataTask and CacheMetadataTask share: reads a file's title, artist, album and
 * year tags into an AudioItem for a TrackInfoListener, or the title into a DownloadResult for a
 * StreamMetadataTask.Listener. A file whose tags cannot be read gives null.
 */
abstract class FileMetadataTask<P> extends AsyncTaskBase<P, Void, AudioItem> {

	private final TrackInfoListener trackInfoListener;
	private final StreamMetadataTask.Listener metadataListener;

	FileMetadataTask(TrackInfoListener listener) {
		this.trackInfoListener = listener;
		this.metadataListener = null;
	}

	FileMetadataTask(StreamMetadataTask.Listener listener) {
		this.trackInfoListener = null;
		this.metadataListener = listener;
	}

	abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

	@Override
	protected AudioItem doInBackground(P... sources) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setDataSource(retriever, sources[0]);
			// The item's uri and type stay null and only the tag fields are filled; a tag the file
			// lacks comes back null.
			AudioItem info = new AudioItem(null, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null);
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing left to free
			}
		}
	}

	@Override
	protected void onPostExecute(AudioItem info) {
		if (trackInfoListener != null) {
			trackInfoListener.onTrackInfo(info);
		} else {
			// A null title still gives a DownloadResult, with an empty description; only a failed
			// read sends null.
			metadataListener.onMetadata(info != null ? new DownloadResult(info.title) : null);
		}
	}
}
