/*
 * Checks that a screen lists its tracks, that a row tap plays that row, and that a screen opened
 * again leaves the service's current track alone.
 */
package com.ixlerel.dev5820.app754579;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenPlaybackTest {

	private final ScreenHost host = new ScreenHost();

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void screenShowsItsTracksAndARowTapPlaysIt() {
		Audioplayer_1590364594_5113888cba screen =
				host.open("Audio Player 1", Audioplayer_1590364594_5113888cba.class, null);
		assertEquals("Audio Player 1", screen.getTitle().toString());
		RecyclerView tracks = host.tracks();
		assertEquals(5, tracks.getAdapter().getItemCount());

		// Row 1 is the second track, so the service plays index 1.
		tracks.getChildAt(1).performClick();
		host.settle();
		assertTrue(host.audio.isPlaying());
		assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
		// The title view shows the same text the service reports as now playing.
		assertEquals(host.audio.getNowPlayingText(),
				((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void freshLaunchLeavesTheTrackOfItsPlaylistPlaying() {
		// the screens whose list is ready before the service connects (f2 and f6 load theirs later)
		String[] titles = {"Audio Player 1", "Audio Player 3", "Audio Player 4", "Audio Player 5", "Audio Player 7"};
		Class<?>[] screens = {Audioplayer_1590364594_5113888cba.class, Audioplayer_1590365740_58c4a8c8ce.class,
				Audioplayer_1590366123_b78ff108ae.class, Audioplayer_1590366218_424db1d2d7.class, Audioplayer_1590366348_67750a683b.class};
		for (int i = 0; i < screens.length; i++) {
			// The same host and services serve every screen, so each loop's second open meets a
			// service that is still playing the row-1 track.
			host.open(titles[i], screens[i].asSubclass(Activity.class), null);
			host.tracks().getChildAt(1).performClick();
			host.settle();
			// Only the screen is destroyed; the service keeps its list and index.
			host.controller.pause().stop().destroy();

			host.open(titles[i], screens[i].asSubclass(Activity.class), null);
			assertTrue(titles[i], host.audio.isPlaying());
			// Index 1, not 0, shows that opening again did not restart the list from its first
			// track.
			assertEquals(titles[i], 1, host.audio.getPlaylist().getCurrentIndex());
		}
	}
}
