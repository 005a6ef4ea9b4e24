/*
 * Points FileMetadataTask at a string source: network addresses go to the retriever's
 * header-taking overload with an empty header map, and anything else is passed on as a local path.
 */
package com.ixlerel.dev5820.app754579;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;

/** Reads the tags of a remote file (by its http address) or of a file on the device (by its path). */
public class CacheMetadataTask extends FileMetadataTask<String> {

	public CacheMetadataTask(TrackInfoListener listener) {
		super(listener);
	}

	public CacheMetadataTask(StreamMetadataTask.Listener listener) {
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String uri) {
		if (URLUtil.isNetworkUrl(uri)) {
			// URLUtil.isNetworkUrl accepts both http and https addresses.
			retriever.setDataSource(uri, new HashMap<String, String>());
		} else {
			retriever.setDataSource(uri);
		}
	}
}
