/*
 * Supplies an asset file to the MediaMetadataRetriever that FileMetadataTask drives, and closes
 * the asset descriptor whether or not the retriever accepts it.
 */
package com.ixlerel.dev5820.app754579;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file, opened by the screen with getAssets().openFd(path). */
public class AssetMetadataTask extends FileMetadataTask<AssetFileDescriptor> {

	public AssetMetadataTask(TrackInfoListener listener) {
		super(listener);
	}

	public AssetMetadataTask(StreamMetadataTask.Listener listener) {
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws IOException {
		try {
			// The offset and length are needed because an asset descriptor can point into a region
			// of a larger file rather than at a whole file.
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		} finally {
			asset.close();
		}
	}
}
