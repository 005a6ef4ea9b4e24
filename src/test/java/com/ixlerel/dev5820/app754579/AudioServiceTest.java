/*
 * Drives AudioService directly through onStartCommand and onCompletion under Robolectric, checking
 * which track plays, the broadcasts it sends and its foreground notification. setUp registers
 * three fake media entries of 180000 ms each, a local receiver that sorts state broadcasts and
 * seek broadcasts into two lists, and a three-track playlist whose last track is a stream. Each
 * step goes through start(), which idles the main looper so that posted work, such as the local
 * broadcasts, has run before the assertions read isPlaying, states or seeks.
 */
package com.ixlerel.dev5820.app754579;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String ID = "Audioplayer_1590366348_67750a683b/playlist_14";
	private static final String[] URIS = {"http://127.0.0.1:1/a.mp3", "http://127.0.0.1:1/b.mp3", "http://127.0.0.1:1/c.mp3"};

	private final List<String> states = new ArrayList<String>();
	private final List<Integer> seeks = new ArrayList<Integer>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		for (String uri : URIS) {
			// MediaInfo(180000, 0) gives each URI a duration of 180000 ms and no preparation
			// delay, which is why getDuration returns 180000 once a track is prepared.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(180000, 0));
		}
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts carrying EXTRA_STATE are state changes; every other intent is taken
				// as a position broadcast, and -1 marks one that lacks EXTRA_SEEK_POSITION.
				if (intent.hasExtra(AudioService.EXTRA_STATE)) {
					states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
				} else {
					seeks.add(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
				}
			}
		}, filter);
		service = Robolectric.buildService(AudioService.class).create().get();
		// Titles A, B and C become the now-playing text; the type array makes tracks 0 and 1
		// remote and track 2 a stream, which nextAndPrevious relies on.
		playlist = new Playlist.PlaylistExpander(ID, "List")
				.expand(URIS, new String[]{"A", "B", "C"}, new String[3], new String[]{"remote", "remote", "stream"}).build();
		service.setPlaylist(playlist);
	}

	private void start(String action, int index) {
		// Flags 0 and start id 1; actions that do not pick a track are given an index of -1.
		service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String playing() {
		assertTrue(service.isPlaying());
		return service.getCurrentItem().uri;
	}

	@Test
	public void playsFromIndexPausesSeeksResumesAndStops() {
		start(service.getPlayAction(), 1);
		assertEquals(URIS[1], playing());
		assertEquals("B", service.getNowPlayingText());
		assertEquals(180000, service.getDuration());
		// Preparing is broadcast before Playing because the track is prepared before it starts.
		assertEquals("[Preparing, Playing]", states.toString());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// Tapping the notification opens the screen named by the part of the playlist id before
		// the slash, with fromNotification set to true.
		assertEquals("com.ixlerel.dev5820.app754579.Audioplayer_1590366348_67750a683b", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		start(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		service.seekTo(5000);
		shadowOf(Looper.getMainLooper()).idle();
		// seekTo while paused still broadcasts the new position, here exactly once.
		assertEquals("[5000]", seeks.toString());
		// Playing the same index again resumes at 5000 ms instead of restarting the track.
		start(service.getPlayAction(), 1);
		assertEquals(URIS[1], playing());
		assertEquals(5000, service.getPosition());

		start(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		// After stop, both position and duration are reported as -1.
		assertEquals(-1, service.getPosition());
		assertEquals(-1, service.getDuration());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nextAndPrevious() {
		start(service.getPlayAction(), 0);
		start(service.getNextAction(), -1);
		assertEquals(URIS[1], playing());
		// Trace: index 0, next gives 1, the first previous gives 0 and the second wraps round to
		// the last index, 2, which is the stream track.
		start(service.getPreviousAction(), -1);
		start(service.getPreviousAction(), -1);
		assertEquals(URIS[2], playing());
		assertTrue(service.isStreaming());
	}

	@Test
	public void trackEndMovesOnByRepeatMode() {
		start(service.getPlayAction(), 2);
		// With the default repeat mode, ending the last track stops playback, and no looper idle
		// is needed before the check.
		service.onCompletion(null);
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		start(service.getPlayAction(), 2);
		// ONE_TRACK replays index 2 when it ends.
		service.onCompletion(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(URIS[2], playing());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps from the last track back to index 0.
		service.onCompletion(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(URIS[0], playing());
	}

	@Test
	public void shufflePlaysTheScreensShuffledOrderThenStops() {
		Playlist screen = new Playlist.PlaylistExpander(ID, "List")
				.expand(URIS, new String[3], new String[3], new String[]{"remote", "remote", "stream"}).build();
		screen.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		List<String> order = Arrays.asList(URIS);
		// Reshuffles up to 50 times until the walk differs from the original order; the assertion
		// expects 0, 2, 1, the only other three-track order that starts with index 0, so it relies
		// on shuffle keeping the current item first.
		for (int tries = 0; tries < 50 && order.equals(Arrays.asList(URIS)); tries++) {
			screen.setCurrentIndex(0);
			screen.shuffle();
			order = new ArrayList<String>();
			do {
				order.add(screen.getCurrentItem().uri);
			} while (screen.next(Playlist.AdvanceReason.TRACK_ENDED));
		}
		assertEquals(Arrays.asList(URIS[0], URIS[2], URIS[1]), order);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The service's playlist, built from the same id and URIs, must report the same shuffled
		// order as the screen's copy; the playback loop below then checks that order.
		assertTrue(playlist.hasSameOrder(screen));
		start(service.getPlayAction(), 0);
		List<String> played = new ArrayList<String>();
		played.add(playing());
		for (int i = 1; i < URIS.length; i++) {
			service.onCompletion(null);
			shadowOf(Looper.getMainLooper()).idle();
			played.add(playing());
		}
		assertEquals(order, played);
		// No repeat mode is set, so completion after the last shuffled track stops playback.
		service.onCompletion(null);
		assertTrue(service.isStopped());
	}

	@Test
	public void playWithoutPlaylistLoadsItThenPlaysTheIndex() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The manager saves its current playlist, so that playlist is set before the SAVE job
		// writes list.json.
		Audioplayer_1590366348_67750a683b_PlaylistManager.setCurrentPlaylist(playlist);
		Audioplayer_1590366348_67750a683b_PlaylistManager manager =
				Robolectric.buildService(Audioplayer_1590366348_67750a683b_PlaylistManager.class).create().get();
		manager.onHandleIntent(new Intent(Audioplayer_1590366348_67750a683b_PlaylistManager.getActionPrefix() + "action.SAVE")
				.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME", "list.json"));
		// Clearing the service's playlist makes the play request depend on the load PendingIntent.
		service.setPlaylist(null);
		Intent load = Audioplayer_1590366348_67750a683b_PlaylistManager.createLoadIntent(context, "list.json");
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, ID)
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 0, load, 0)), 0, 1);
		// Instead of playing, the service fires the load intent, which Robolectric records as a
		// started service, and stays stopped.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(load.getAction(), sent.getAction());
		assertTrue(service.isStopped());

		// Running that intent in the manager loads list.json; after idling, the service plays the
		// requested index 2 from the loaded playlist.
		manager.onHandleIntent(sent);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(URIS[2], playing());
		assertEquals(ID, service.getPlaylist().id);
	}
}
