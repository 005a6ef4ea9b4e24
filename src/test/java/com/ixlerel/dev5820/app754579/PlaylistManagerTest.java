/*
 * Runs the jobs of one playlist manager directly through onHandleIntent: saving and loading the
 * playlist file, expanding remote m3u and pls lists, reporting errors and cancelling an expand.
 * Every job ends in a local broadcast, which setUp collects in received, and in a status that
 * readStatus returns. A local HttpServer serves the list bodies, and its slow path blocks on the
 * release latch so that a cancel can arrive in the middle of a fetch. managerWith swaps in
 * resources holding the track arrays that EXPAND reads by resource id.
 */
package com.ixlerel.dev5820.app754579;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The jobs of a PlaylistManager (all 15 share their shape), through the f7 screen's manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX = Audioplayer_1590366348_67750a683b_PlaylistManager.getActionPrefix();
	/**
	 * Prefix of every extra key the manager reads or sends, such as FILENAME and STATUS.
	 */
	private static final String EXTRA = "com.ixlerel.dev5820.app754579.PlaylistManager.extra.";
	private static final String FILE = "Audioplayer_1590366348_67750a683b_playlist.json";

	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * requested opens once the slow list has been asked for and release lets its handler answer;
	 * together they hold an expand inside its fetch until the test has sent CANCEL.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);
	private Context context;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Each broadcast action is the prefix, then broadcast., then a name; lastBroadcast checks
		// against the same form.
		for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Port 0 lets the system choose a free port, which url() reads back from the server
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool lets other requests be answered while one handler waits on the slow path.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = null;
			if (path.equals("/list.m3u")) {
				// The m3u body has one entry with a length of 123 and a relative path, and one
				// with length -1 and an absolute URL; the expand test checks how each is typed and
				// resolved.
				body = "#EXTM3U\n#EXTINF:123,Song One\nsongs/one.mp3\n#EXTINF:-1,Radio\nhttp://127.0.0.1:1/live\n";
			} else if (path.equals("/list.pls")) {
				body = "[playlist]\nFile1=two.mp3\nTitle1=Song Two\nLength1=200\nNumberOfEntries=1\nVersion=2\n";
			} else if (path.equals("/slow.m3u")) {
				// The slow path signals the request and then waits up to 10 seconds; its body
				// stays null, so it ends in a 404.
				requested.countDown();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
			// A length of -1 sends no body, so every unknown path, such as gone.m3u, gets an empty
			// 404.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Releasing first lets a handler still waiting on the slow path finish before stop(0)
		// closes the server.
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static Intent action(String name) {
		return new Intent(PREFIX + "action." + name);
	}

	private PlaylistStatus status() {
		return Audioplayer_1590366348_67750a683b_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
	}

	/** The last broadcast, checked for its action and (when given) its STATUS. */
	private Intent lastBroadcast(String name, PlaylistStatus status) {
		// Local broadcasts are delivered through the main looper, so it is idled before the last
		// one is read; a job that sent nothing would fail on get(-1).
		shadowOf(Looper.getMainLooper()).idle();
		Intent last = received.get(received.size() - 1);
		assertEquals(PREFIX + "broadcast." + name, last.getAction());
		if (status != null) {
			assertEquals(status.name(), last.getStringExtra(EXTRA + "STATUS"));
		}
		return last;
	}

	/** A manager whose resources hold the given track arrays under the ids 1 to 4. */
	private Audioplayer_1590366348_67750a683b_PlaylistManager managerWith(final String[] files, final String[] types) {
		Resources base = context.getResources();
		final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				// Ids 1 and 4 return the files and types; the titles and descriptions ids, 2 and
				// 3, get arrays of nulls as long as files.
				return id == 1 ? files : id == 4 ? types : new String[files.length];
			}
		};
		// A shell playlist holding only the screen's id is made current before the manager is
		// built.
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(context);
		shell.id = "Audioplayer_1590366348_67750a683b/playlist_14";
		Audioplayer_1590366348_67750a683b_PlaylistManager.setCurrentPlaylist(shell.build());
		// ServiceController.of wraps the anonymous subclass so create() runs on it, and the
		// getResources override hands EXPAND the arrays above.
		return ServiceController.of(new Audioplayer_1590366348_67750a683b_PlaylistManager() {
			@Override
			public Resources getResources() {
				return res;
			}
		}, null).create().get();
	}

	private static Intent expandIntent() {
		return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
	}

	@Test
	public void saveThenLoadFreshStaleAndMissing() throws Exception {
		Audioplayer_1590366348_67750a683b_PlaylistManager manager =
				Robolectric.buildService(Audioplayer_1590366348_67750a683b_PlaylistManager.class).create().get();
		Playlist playlist = new Playlist.PlaylistExpander("Audioplayer_1590366348_67750a683b/playlist_14", "List")
				.expand(new String[]{"a.mp3", "http://127.0.0.1:1/b.mp3"}, new String[]{"A", "B"},
						new String[]{"", "about B"}, new String[]{"asset", "remote"}).build();
		// Index 1 is saved with the playlist and checked again after loading.
		playlist.setCurrentIndex(1);
		Audioplayer_1590366348_67750a683b_PlaylistManager.setCurrentPlaylist(playlist);
		manager.onHandleIntent(action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
		lastBroadcast("PLAYLIST_SAVED", null);
		assertEquals(PlaylistStatus.SAVED, status());

		Audioplayer_1590366348_67750a683b_PlaylistManager.setCurrentPlaylist(null);
		// A maximum age of 60000 ms accepts the file just written, so it loads as FRESH and
		// replaces the cleared current playlist.
		manager.onHandleIntent(action("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
		lastBroadcast("PLAYLIST_LOADED", null);
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist loaded = Audioplayer_1590366348_67750a683b_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.matches(playlist) && loaded.hasSameOrder(playlist));
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals("about B", loaded.getItem(1).description);
		assertEquals(AudioItem.TrackType.REMOTE, loaded.getItem(1).type);
		// The folder is the part of the id before the slash.
		assertEquals("Audioplayer_1590366348_67750a683b", loaded.folder);

		// Sleeping 5 ms makes the file older than the 1 ms maximum age below, so the same file is
		// now rejected as STALE.
		Thread.sleep(5);
		manager.onHandleIntent(action("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		lastBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
		// Without MAX_AGE_MILLISECS, a file that does not exist gives NOT_FOUND.
		manager.onHandleIntent(action("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
		lastBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
		// A zero-byte file exists but cannot be parsed, giving ERROR_LOADING, which also stays as
		// the stored status.
		context.openFileOutput("empty.json", Context.MODE_PRIVATE).close();
		manager.onHandleIntent(action("LOAD").putExtra(EXTRA + "FILENAME", "empty.json"));
		lastBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}

	@Test
	public void expandFetchesM3uAndPlsEntriesThenSaves() {
		// The pls entry resolves to two.mp3 on this server, so the shadow player is given media
		// info for that URL.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("/two.mp3")), new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		// The service is asked for index 3 with only a load intent for FILE and no playlist; once
		// the expanded playlist has been saved to FILE, the service ends up on that fourth entry.
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 3)
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 0,
						Audioplayer_1590366348_67750a683b_PlaylistManager.createLoadIntent(context, FILE), 0)), 0, 1);
		// Trace: intro.mp3 stays one asset item; list.m3u adds one.mp3, resolved against the
		// list's URL, and the Radio entry; list.pls adds two.mp3, giving 4 items in all.
		managerWith(new String[]{"intro.mp3", url("/list.m3u"), url("/list.pls")}, new String[]{"asset", "playlist", "playlist"})
				.onHandleIntent(expandIntent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		lastBroadcast("PLAYLIST_SAVED", null);
		// EXPANDED is the first broadcast and SAVED the last, since SAVE_AFTER_EXPANDING runs the
		// save after the expand.
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
		Playlist expanded = Audioplayer_1590366348_67750a683b_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, expanded.size());
		assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(0).type);
		assertEquals(url("/songs/one.mp3"), expanded.getUri(1));
		assertEquals("Song One", expanded.getItem(1).title);
		// The entry with length 123 becomes a remote track and the one with length -1 a stream.
		assertEquals(AudioItem.TrackType.REMOTE, expanded.getItem(1).type);
		assertEquals("Radio", expanded.getItem(2).title);
		assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(2).type);
		assertEquals(url("/two.mp3"), expanded.getUri(3));
		assertEquals("Song Two", expanded.getItem(3).title);
		assertEquals(url("/two.mp3"), service.getCurrentItem().uri);
	}

	@Test
	public void brokenRemoteListEndsInErrorExpanding() {
		// gone.m3u gets a 404, so the expand fails with ERROR_EXPANDING in both the broadcast and
		// the stored status.
		managerWith(new String[]{url("/gone.m3u")}, new String[]{"playlist"}).onHandleIntent(expandIntent());
		lastBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING);
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
	}

	@Test
	public void cancelStopsAnExpandWaitingForItsList() throws Exception {
		final Audioplayer_1590366348_67750a683b_PlaylistManager manager =
				managerWith(new String[]{url("/slow.m3u")}, new String[]{"playlist"});
		// The expand runs on its own thread because onHandleIntent blocks inside the slow fetch.
		Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent()));
		worker.start();
		// Waiting for the request proves the expand is inside its fetch before CANCEL is sent.
		assertTrue(requested.await(5, TimeUnit.SECONDS));
		// CANCEL goes through onStartCommand on the test thread while the worker is still inside
		// onHandleIntent.
		manager.onStartCommand(action("CANCEL"), 0, 2);
		// The worker must return within 5 seconds, well before the server's 10-second wait would
		// let the slow request finish.
		worker.join(5000);
		lastBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
	}
}
