/*
 * Robolectric tests that drive a player screen's controls and check both AudioService's state and
 * the screen's views. The controls covered are row taps, play, pause, previous, next, the stop
 * menu entry, the seek bar, the shuffle and repeat indicators, and the blinking elapsed time. Each
 * test opens a screen through its own ScreenHost and closes it in tearDown. A click only queues
 * service intents, so tests call settle before asserting on the service. advance moves the main
 * looper's clock so that timed work runs, such as seek bar updates and Blinker ticks.
 */
package com.ixlerel.dev5820.app754579;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenControlsTest {

	/**
	 * JUnit builds a new instance for each test method, so every test gets fresh services and a
	 * fresh screen.
	 */
	private final ScreenHost host = new ScreenHost();

	@After
	public void tearDown() {
		// Ends the screen, both services and any server. Otherwise the next test's serve on the
		// same port could fail to bind.
		host.close();
	}

	private Audioplayer_1590364594_5113888cba openF1() {
		// Passes no extras, so the screen starts the way a home screen tap starts it.
		return host.open("Audio Player 1", Audioplayer_1590364594_5113888cba.class, null);
	}

	/** Opens f2 with its server list served: it expands into two remote tracks after the five of the arrays. */
	private Audioplayer_1590365431_d0527e5e0d openF2() throws IOException {
		// Must run before open, because the screen fetches this list during the start-up that open
		// settles. The durations 120 and 90 are ignored by playback: ScreenHost makes every source
		// report 180000 ms.
		host.serve(18752, "/f2/list.m3u",
				() -> "#EXTM3U\n#EXTINF:120,Listed one\nlisted1.wav\n#EXTINF:90,Listed two\nlisted2.wav\n");
		return host.open("Audio Player 2", Audioplayer_1590365431_d0527e5e0d.class, null);
	}

	private static void click(Activity screen, int id) {
		// Only clicks. Callers settle themselves, so a test can check whether a service was
		// started before anything runs.
		screen.findViewById(id).performClick();
	}

	private void menu(Activity screen, int id) {
		// Settles after the menu click so that an action such as stop reaches the service before
		// the caller asserts.
		shadowOf(screen).clickMenuItem(id);
		host.settle();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static int visibility(Activity screen, int id) {
		return screen.findViewById(id).getVisibility();
	}

	private static void advance(long ms) {
		// Runs every main-looper task that falls due within this many milliseconds of simulated
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void rowTapPlaysItAndTheControlsFollowTheService() throws IOException {
		Audioplayer_1590365431_d0527e5e0d screen = openF2();
		// Seven rows: the five array tracks followed by the two entries of the served list.
		assertEquals(7, host.tracks().getAdapter().getItemCount());

		// Row 5 is the first listed entry, so the play intent carries index 5.
		host.tracks().getChildAt(5).performClick();
		// Peeks rather than takes, so that settle below still runs the intent.
		Intent play = shadowOf(host.app).peekNextStartedService();
		assertEquals(AudioService.ACTION_PLAY, play.getAction());
		assertEquals(5, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
		host.settle();
		assertTrue(host.audio.isPlaying());
		assertEquals(5, host.audio.getPlaylist().getCurrentIndex());
		// The relative name in the list resolves against the list's own address on port 18752.
		assertEquals("http://127.0.0.1:18752/f2/listed1.wav", host.audio.getCurrentItem().uri);
		assertEquals("Listed one", text(screen, R.id.track_title));
		assertEquals(View.GONE, visibility(screen, R.id.play));
		assertEquals(View.VISIBLE, visibility(screen, R.id.pause));
		// 180000 ms from the media info provider gives 3:00, not the 2:00 of the list entry.
		assertEquals("3:00", text(screen, R.id.time_total));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(180000, seekBar.getMax());
		// Seek bar progress is in milliseconds, so after 2000 ms it reads 2000 and the text reads
		// 0:02.
		advance(2000);
		assertEquals("0:02", text(screen, R.id.time_current));
		assertEquals(2000, seekBar.getProgress());

		click(screen, R.id.pause);
		host.settle();
		assertEquals(View.VISIBLE, visibility(screen, R.id.play));
		assertEquals(View.GONE, visibility(screen, R.id.pause));
		// While paused, each interval toggles the elapsed time: invisible, visible, invisible.
		advance(Blinker.INTERVAL_MS);
		assertEquals(View.INVISIBLE, visibility(screen, R.id.time_current));
		advance(Blinker.INTERVAL_MS);
		assertEquals(View.VISIBLE, visibility(screen, R.id.time_current));
		advance(Blinker.INTERVAL_MS);
		assertEquals(View.INVISIBLE, visibility(screen, R.id.time_current));

		// Play shows the time at once and stops the blinking, so it stays visible three intervals
		// later.
		click(screen, R.id.play);
		host.settle();
		assertTrue(host.audio.isPlaying());
		assertEquals(View.VISIBLE, visibility(screen, R.id.pause));
		assertEquals(View.VISIBLE, visibility(screen, R.id.time_current));
		advance(3 * Blinker.INTERVAL_MS);
		assertEquals(View.VISIBLE, visibility(screen, R.id.time_current));
	}

	@Test
	public void playPausePreviousNextAndStopDriveTheService() {
		Audioplayer_1590364594_5113888cba screen = openF1();
		// The screen starts playing its first track on its own when it opens.
		assertTrue(host.audio.isPlaying());
		assertEquals(0, host.audio.getPlaylist().getCurrentIndex());

		click(screen, R.id.pause);
		host.settle();
		assertTrue(host.audio.isPaused());
		click(screen, R.id.play);
		host.settle();
		assertTrue(host.audio.isPlaying());
		assertEquals(0, host.audio.getPlaylist().getCurrentIndex());

		// Next moves from index 0 to index 1 and keeps playing.
		click(screen, R.id.next);
		host.settle();
		assertTrue(host.audio.isPlaying());
		assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
		assertEquals("Asset track two", host.audio.getCurrentItem().title);
		click(screen, R.id.prev);
		host.settle();
		assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
		assertEquals("Asset track one", host.audio.getCurrentItem().title);

		// The menu's stop entry stops the service and brings the play button back.
		menu(screen, R.id.stop);
		assertTrue(host.audio.isStopped());
		assertEquals(View.VISIBLE, visibility(screen, R.id.play));
	}

	@Test
	public void previousAndNextMoveOnlyTheScreensRowWhileTheServicePlaysAnotherList() {
		Audioplayer_1590364594_5113888cba screen = openF1();
		// A one-track list under another folder, handed to the service so that its list is no
		// longer the screen's.
		Playlist other = new Playlist.PlaylistExpander("Other/playlist_1", "Other").expand(
				new String[]{"http://127.0.0.1:1/a.wav"}, new String[]{"A"}, new String[1], new String[]{"remote"}).build();
		host.audio.setPlaylist(other);

		click(screen, R.id.next);
		// With a foreign list, Next starts no service intent and only changes the screen itself.
		assertNull(shadowOf(host.app).peekNextStartedService());
		host.settle();
		// Only the row_current marker moves, from row 0 to row 1.
		assertEquals(View.VISIBLE, host.tracks().getChildAt(1).findViewById(R.id.row_current).getVisibility());
		assertEquals(View.INVISIBLE, host.tracks().getChildAt(0).findViewById(R.id.row_current).getVisibility());
		click(screen, R.id.prev);
		host.settle();
		assertEquals(View.VISIBLE, host.tracks().getChildAt(0).findViewById(R.id.row_current).getVisibility());
		// The service's own list keeps index 0 through both moves.
		assertEquals(0, other.getCurrentIndex());
	}

	@Test
	public void draggingTheSeekBarSeeksTheService() {
		Audioplayer_1590364594_5113888cba screen = openF1();
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Taken from the shadow so the test can call it with either value of the user flag.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();

		// A change from the user seeks the service to 60000 ms and shows 1:00.
		listener.onProgressChanged(seekBar, 60000, true);
		host.settle();
		assertEquals(60000, host.audio.getPosition());
		assertEquals(60000, seekBar.getProgress());
		assertEquals("1:00", text(screen, R.id.time_current));

		// progress set by the code (not the user) does not seek
		listener.onProgressChanged(seekBar, 120000, false);
		host.settle();
		assertEquals(60000, host.audio.getPosition());
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuComeBackFromThePrefsWhenTheScreenOpensAgain() {
		Audioplayer_1590364594_5113888cba screen = openF1();
		// Asserted without settle, so the mode reaches the service without any started service
		// intent.
		click(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		// the service's list is the screen's own: turned on while a track plays, Next still moves on
		assertTrue(host.audio.isPlaying());
		click(screen, R.id.next);
		host.settle();
		assertTrue(host.audio.isPlaying());
		// Under shuffle the next index is not fixed, so the test only checks that playback moved
		// off track 0.
		assertNotEquals(0, host.audio.getPlaylist().getCurrentIndex());
		// The first tap takes repeat from OFF to ONE_TRACK.
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		menu(screen, R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
		menu(screen, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		menu(screen, R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());

		// the screen goes away; a restarted service holds no playlist, so the new screen hands it its own
		host.controller.pause().stop().destroy();
		host.settle();
		host.audio.setPlaylist(null);
		openF1();
		// Five tracks, which is the screen's own list. The modes asserted next are the last ones
		// set from the menu.
		assertEquals(5, host.audio.getPlaylist().size());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
	}

	@Test
	public void repeatButtonCyclesAndShuffleButtonTogglesWithTheirToasts() throws IOException {
		Audioplayer_1590365431_d0527e5e0d screen = openF2();
		// Each tap advances repeat OFF → ONE_TRACK → ALL_TRACKS → OFF and shows that mode's toast.
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

		// Shuffle only toggles between SHUFFLE and SEQUENTIAL, each with its own toast.
		click(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
	}

	/** Whether the elapsed time is hidden at one of the blinker's next ticks. */
	private static boolean hidesWithin(Activity screen, int ticks) {
		// The flag collects across ticks, so one invisible tick in any phase of the blinker gives
		// true. Two ticks are enough to catch a blinker that toggles on every tick.
		boolean hidden = false;
		for (int i = 0; i < ticks; i++) {
			advance(Blinker.INTERVAL_MS);
			hidden |= visibility(screen, R.id.time_current) == View.INVISIBLE;
		}
		return hidden;
	}

	@Test
	public void elapsedTimeBlinksOnlyWhilePaused() {
		Audioplayer_1590364594_5113888cba screen = openF1();
		// Playing on open, so three ticks never hide the time.
		assertFalse(hidesWithin(screen, 3));

		click(screen, R.id.pause);
		host.settle();
		assertTrue(hidesWithin(screen, 2));
		click(screen, R.id.play);
		host.settle();
		assertEquals(View.VISIBLE, visibility(screen, R.id.time_current));
		assertFalse(hidesWithin(screen, 3));

		click(screen, R.id.pause);
		host.settle();
		assertTrue(hidesWithin(screen, 2));
		// Stopping ends the blinking and leaves the time visible.
		menu(screen, R.id.stop);
		assertEquals(View.VISIBLE, visibility(screen, R.id.time_current));
		assertFalse(hidesWithin(screen, 3));
	}
}
