/*
 * Opens the Audio Player 5 screen in a ScreenHost and works its row context menus to check the
 * download cache: which menu groups each row offers for its cache state, that a download plays
 * from the cached file, and that a delete removes the file. setUp makes AsyncTask work run at once
 * on the calling thread and records each data source the shadow media player is given. A test can
 * then see whether playback used the remote URL or the cached path.
 */
package com.ixlerel.dev5820.app754579;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ContextMenu;
import android.view.MenuItem;

import com.ixlerel.dev5820.app754579.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** f5's row menu and the download cache: rows 0-1 are assets, 2-3 remote files, 4 a live stream. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCacheTest {

	private static final String REMOTE = "http://127.0.0.1:18755/f5/remote1.wav";

	private final ScreenHost host = new ScreenHost();
	private final List<DataSource> played = new ArrayList<>();
	private Audioplayer_1590366218_424db1d2d7 screen;

	@Before
	public void setUp() throws Exception {
		// Running AsyncTask work inline on the calling thread keeps downloads and metadata tasks
		// in step with host.settle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(180000, 0);
		});
		// Serves a four-byte body at the same port and path as REMOTE, so downloads of row 2
		// succeed.
		host.serve(18755, "/f5/remote1.wav", () -> "RIFF");
		screen = host.open("Audio Player 5", Audioplayer_1590366218_424db1d2d7.class, null);
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void rowMenuDownloadsAndPlaysFromTheCacheThenDeletes() {
		// Group 11 of row 2 downloads the remote file; after settling, the file exists at the
		// cache's path and is the last source the player was given.
		choose(2, 11);
		host.settle();
		String path = host.cache.getCachedFilePath(REMOTE);
		assertTrue(new File(path).isFile());
		assertTrue(host.audio.isPlaying());
		assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));

		// Group 19 then deletes the cached file.
		choose(2, 19);
		host.settle();
		assertFalse(new File(path).exists());
	}

	@Test
	public void rowMenuOffersTheCacheActionsByCacheState() {
		// Asset row 0 and stream row 4 offer no cache groups.
		assertEquals(Arrays.asList(), cacheGroups(0));
		assertEquals(Arrays.asList(), cacheGroups(4));
		assertEquals(Arrays.asList(11, 12), cacheGroups(2));
		host.cache.setItemStatus(REMOTE, CacheState.DOWNLOADING);
		assertEquals(Arrays.asList(13), cacheGroups(2));
		// Marking the item both DOWNLOADED and downloaded changes the remote row's offer from 13
		// to 14 and 19.
		host.cache.setItemStatus(REMOTE, CacheState.DOWNLOADED);
		host.cache.setItemDownloaded(REMOTE, true);
		assertEquals(Arrays.asList(14, 19), cacheGroups(2));
		// After the row has been clicked and the host settled, the same row offers 16, 17, 18 and
		// 19.
		host.tracks().getChildAt(2).performClick();
		host.settle();
		assertEquals(Arrays.asList(16, 17, 18, 19), cacheGroups(2));
	}

	/** The row's context menu, built through the adapter's long-press listener. */
	private ContextMenu menu(int row) {
		try {
			// ContextMenuBuilder is an internal platform class, so it is loaded by name, with the
			// screen as its context.
			ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
					.getConstructor(android.content.Context.class).newInstance(screen);
			// createContextMenu asks the row's listeners to fill the menu, as a long press would.
			host.tracks().getChildAt(row).createContextMenu(menu);
			return menu;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private List<Integer> cacheGroups(int row) {
		ContextMenu menu = menu(row);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			// Groups below 11 are the row's other menu entries and are skipped.
			if (menu.getItem(i).getGroupId() >= 11) {
				groups.add(menu.getItem(i).getGroupId());
			}
		}
		return groups;
	}

	private void choose(int row, int group) {
		ContextMenu menu = menu(row);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				// The first item in the group is handed to the screen as if the user had picked
				// it.
				screen.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no group " + group + " in row " + row);
	}
}
