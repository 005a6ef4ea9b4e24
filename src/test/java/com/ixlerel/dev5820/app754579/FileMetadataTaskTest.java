/*
 * Runs the two metadata tasks against a 64-byte placeholder file whose tags come from
 * ShadowMediaMetadataRetriever, and checks what reaches each listener. The shadow looks tags up by
 * DataSource, so each test registers them under exactly the source the task opens: a file
 * descriptor with offset and length for the asset task, a path for the cache task. execute starts
 * the background work, get waits for it, and idling the main looper delivers the result to the
 * listener.
 */
package com.ixlerel.dev5820.app754579;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileMetadataTaskTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File audioFile() throws Exception {
		File file = folder.newFile("song.mp3");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The bytes are all zero; the file only needs to exist, since the tags come from the
			// shadow.
			out.write(new byte[64]);
		}
		return file;
	}

	private static void addTags(DataSource source) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	}

	@Test
	public void assetTagsComeBackInTheAudioItem() throws Exception {
		File file = audioFile();
		// Robolectric cannot close a real descriptor without --add-opens java.base/java.io, so this one's close() does nothing.
		AssetFileDescriptor asset = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length()) {
			@Override
			public void close() {
			}
		};
		// Offset 0 and the full file length must match the descriptor range given to the
		// AssetFileDescriptor above, or the tags would be registered under a different source.
		addTags(DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length()));
		List<AudioItem> infos = new ArrayList<>();

		// The cast gives the method reference its target type, so each AudioItem the task reports
		// is appended to infos.
		AssetMetadataTask task = new AssetMetadataTask((TrackInfoListener) infos::add);
		task.execute(asset);
		task.get();
		// get only waits for the background step; the listener is called from the main looper, so
		// the looper must be idled before infos is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, infos.size());
		AudioItem info = infos.get(0);
		assertEquals("Song", info.title);
		assertEquals("Artist", info.artist);
		assertEquals("Album", info.album);
		assertEquals("1999", info.year);
	}

	@Test
	public void cachedFileTitleComesBackAsTheStreamDescription() throws Exception {
		String path = audioFile().getAbsolutePath();
		addTags(DataSource.toDataSource(path));
		List<DownloadResult> results = new ArrayList<>();

		CacheMetadataTask task = new CacheMetadataTask((StreamMetadataTask.Listener) results::add);
		task.execute(path);
		task.get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, results.size());
		// The cache task reports the title tag as the result's description.
		assertEquals("Song", results.get(0).getDescription());
	}
}
