package com.ixlerel.dev5820.app754579;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

		tracks.getChildAt(1).performClick();
		host.settle();
		assertTrue(host.audio.isPlaying());
		assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
		assertEquals(host.audio.getNowPlayingText(),
				((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}
}
