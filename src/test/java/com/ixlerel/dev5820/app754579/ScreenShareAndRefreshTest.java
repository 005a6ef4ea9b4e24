/*
 * Tests of a screen's share text, its playlist refresh, goto-current-track, the AutoPlayTrack
 * extra, reopening from the notification, and state kept across recreate. f6 reads its list from a
 * local server that returns the current m3u text, so a test can change the list between fetches.
 * Menu actions go through the toolbar's menu and are settled, so the services they start have run
 * before the assertions. Tests that map file descriptors for metadata reset DataSource afterwards
 * so the mapping does not leak into the next test.
 */
package com.ixlerel.dev5820.app754579;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenShareAndRefreshTest {

	private static final String F4 = "Audio Player 4";
	private static final String F6 = "Audio Player 6";

	private final ScreenHost host = new ScreenHost();
	/**
	 * volatile because the server's handler thread reads it while the test thread rewrites it.
	 */
	private volatile String m3u = "#EXTM3U\n#EXTINF:60,Listed one\nlisted1.wav\n";

	@After
	public void tearDown() {
		host.close();
		// Clears the descriptor transform and metadata set by the tag tests.
		DataSource.reset();
	}

	/** f6's list server on its port: /f6/list.m3u answers with the current m3u text. */
	private void serveF6() throws Exception {
		host.serve(18756, "/f6/list.m3u", () -> m3u);
	}

	/** The options menu, which the screen's toolbar holds. */
	private Menu menu() {
		// The items live in the toolbar's menu, so actions are fired through it.
		return ((Toolbar) host.controller.get().findViewById(R.id.toolbar)).getMenu();
	}

	private void selectMenu(int id) {
		// performIdentifierAction returns true only when the item was handled.
		assertTrue(menu().performIdentifierAction(id, 0));
		host.settle();
	}

	private String sharedText() {
		// Takes the started activity off the queue, so a second share reads its own intent.
		Intent send = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		host.open(F4, Audioplayer_1590366123_b78ff108ae.class, null);

		selectMenu(R.id.share);
		// Track one is not remote, so no address is appended.
		assertEquals("Listening to Asset track one", sharedText());

		host.rowMenu(2, "Share");
		host.settle();
		// Row 2 is remote, so its address follows the title.
		assertEquals("Listening to Remote track one http://127.0.0.1:18754/f4/remote1.wav", sharedText());
	}

	@Test
	public void refreshReExpandsThePlaylistUnderASpinner() throws Exception {
		serveF6();
		host.open(F6, Audioplayer_1590366270_abf8fd935a.class, null);
		RecyclerView tracks = host.tracks();
		// Six rows: five others followed by the one listed entry.
		assertEquals(6, tracks.getAdapter().getItemCount());
		assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());

		// Changed before the refresh so that the next expansion reads two listed entries.
		m3u = "#EXTM3U\n#EXTINF:60,Listed one\nlisted1.wav\n#EXTINF:60,Listed two\nlisted2.wav\n";
		assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
		// The spinner shows while the EXPAND intent is queued but not yet run; settle below runs
		// it and collapses the spinner.
		assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(ScreenHost.PACKAGE + ".Audioplayer_1590366270_abf8fd935a.PlaylistManager.action.EXPAND",
				shadowOf(host.app).peekNextStartedService().getAction());

		host.settle();
		assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
		tracks = host.tracks();
		assertEquals(7, tracks.getAdapter().getItemCount());
		// Row 6 is the second listed entry, added after the existing ones.
		assertEquals("Listed two", ((TextView) tracks.getChildAt(6).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void gotoCurrentTrackOnlyToastsThatNoTrackIsPlaying() throws Exception {
		serveF6();
		host.open(F6, Audioplayer_1590366270_abf8fd935a.class, null);
		assertTrue(host.audio.isPlaying());

		selectMenu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrackOnLaunch() throws Exception {
		serveF6();
		// Index 2 is Remote track one in this screen's list.
		host.open(F6, Audioplayer_1590366270_abf8fd935a.class, new Intent().putExtra("AutoPlayTrack", 2));

		assertTrue(host.audio.isPlaying());
		assertEquals(2, host.audio.getPlaylist().getCurrentIndex());
		assertEquals("Remote track one", host.audio.getNowPlayingText());
	}

	@Test
	public void notificationTapReopensTheScreenWithoutRestartingTheTrack() {
		List<String> states = new ArrayList<>();
		// Collects the STATE extra of every state broadcast. An empty list later shows that
		// reopening sent no state change.
		IntentFilter stateChanges = new IntentFilter(ScreenHost.PACKAGE + ".broadcast.STATE_CHANGED");
		stateChanges.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra(ScreenHost.PACKAGE + ".extra.STATE"));
			}
		}, stateChanges);
		host.open(F4, Audioplayer_1590366123_b78ff108ae.class, null);
		host.tracks().getChildAt(3).performClick();
		host.settle();
		assertTrue(states.contains("Playing"));

		Notification notification = shadowOf(host.audio).getLastForegroundNotification();
		// The foreground notification's content intent names this screen and sets
		// fromNotification.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audioplayer_1590366123_b78ff108ae.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("fromNotification", false));

		host.controller.pause().stop().destroy();
		states.clear();
		// The screen is rebuilt straight from the tap intent, not through the home screen; close
		// will destroy this controller.
		host.controller = Robolectric.buildActivity(Audioplayer_1590366123_b78ff108ae.class, tap).setup();
		host.settle();
		// No broadcast at all means the track was not restarted, and index 3 still plays.
		assertEquals(new ArrayList<String>(), states);
		assertTrue(host.audio.isPlaying());
		assertEquals(3, host.audio.getPlaylist().getCurrentIndex());
		assertEquals("Remote track two",
				((TextView) host.controller.get().findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void trackInfoDialogAndListPositionSurviveARotation() throws Exception {
		StringBuilder list = new StringBuilder("#EXTM3U\n");
		// Twenty entries make the list taller than 400 px, so scrolling has an effect.
		for (int i = 1; i <= 20; i++) {
			list.append("#EXTINF:60,Listed ").append(i).append("\nlisted").append(i).append(".wav\n");
		}
		m3u = list.toString();
		serveF6();
		// Every opened descriptor maps to the source "asset", so the tags added below answer for
		// any asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged song");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
		Audioplayer_1590366270_abf8fd935a screen = host.open(F6, Audioplayer_1590366270_abf8fd935a.class, null);

		host.rowMenu(0, "Track info");
		// Blocks until the background read ends; settle then runs its completion on the main
		// looper.
		screen.trackInfoTask.get();
		host.settle();
		layOut(400).scrollToPosition(10);
		// A first visible position above 0 proves that the scroll took effect and is worth
		// checking after recreate.
		int first = ((LinearLayoutManager) layOut(400).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		assertTrue(first > 0);

		// recreate stands in for a rotation: the info dialog and the scroll position must both
		// come back.
		host.controller.recreate();
		host.settle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Tagged song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Tagged artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals(first, ((LinearLayoutManager) layOut(400).getLayoutManager()).findFirstCompletelyVisibleItemPosition());

		// rotated while an asset's tags are read and the list is loaded again: the progress dialog reads them again
		((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Back to full height and position 0 so that row 1 exists for the long press.
		layOut(1920).scrollToPosition(0);
		host.rowMenu(1, "Track info");
		((Audioplayer_1590366270_abf8fd935a) host.controller.get()).trackInfoTask.cancel(true);
		host.controller.recreate();
		Audioplayer_1590366270_abf8fd935a rotated = (Audioplayer_1590366270_abf8fd935a) host.controller.get();
		rotated.showDialog(3); // as the platform restores it; Robolectric restores no managed dialog
		// The new screen's task, started by the restored progress dialog, reads the tags again.
		rotated.trackInfoTask.get();
		host.settle();
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Tagged song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void shareTextAddsARemoteUriAndWithoutAPlayingTrackDescribesTheCurrentItem() {
		host.open(F4, Audioplayer_1590366123_b78ff108ae.class, null);
		host.tracks().getChildAt(2).performClick();
		host.settle();
		selectMenu(R.id.share);
		assertEquals("Listening to Remote track one http://127.0.0.1:18754/f4/remote1.wav", sharedText());

		selectMenu(R.id.stop);
		// After stop no track is held, so sharing describes the list's current item. The fields
		// set here show the (artist, album, year) part.
		assertFalse(host.audio.hasTrack());
		AudioItem current = host.audio.getPlaylist().getCurrentItem();
		current.artist = "Artist";
		current.album = "Album";
		current.year = "1999";
		selectMenu(R.id.share);
		assertEquals("Listening to Remote track one (Artist, Album, 1999) http://127.0.0.1:18754/f4/remote1.wav",
				sharedText());
	}

	/** The track list laid out this many pixels high, so that only some rows fit. */
	private RecyclerView layOut(int height) {
		RecyclerView recycler = (RecyclerView) host.controller.get().findViewById(R.id.recycler);
		// Exact specs at this height fit only some rows, unlike the unspecified specs of
		// ScreenHost.tracks.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1080, height);
		return recycler;
	}
}
