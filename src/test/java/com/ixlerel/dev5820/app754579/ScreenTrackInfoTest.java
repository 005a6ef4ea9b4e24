/*
 * Tests of the track info dialog and the ringtone, alarm and notification sound actions reached
 * from a row's context menu. Info is read by a background task that the progress dialog starts;
 * trackInfo waits for it and idles, so the shown fields are final. The ringtone test walks the
 * permission steps in order: write settings through AppOps and an activity result, then storage
 * through a permission request, then the started SetRingtoneService, which settle runs. Storage is
 * mounted before each test, and DataSource is reset after each so descriptor mappings and tags do
 * not carry over.
 */
package com.ixlerel.dev5820.app754579;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class ScreenTrackInfoTest {

	private static final String F3 = "Audio Player 3";
	private static final String F7 = "Audio Player 7";
	/**
	 * Prefix of the service's extra keys; tests append AUDIO_ITEM, AUDIO_FOLDER or RINGTONE_TYPE.
	 */
	private static final String RINGTONE_EXTRA = "com.ixlerel.dev5820.app754579.SetRingtoneService.";

	private final ScreenHost host = new ScreenHost();

	// As in SetRingtoneServiceTest: Robolectric's FakeMediaProvider refuses the file path this (legacy storage) app registers.
	@BeforeClass
	public static void legacyMediaStore() {
		System.setProperty("robolectric.installFakeMediaProvider", "false");
	}

	@AfterClass
	public static void restoreMediaStore() {
		// Cleared so that later test classes get the default media provider again.
		System.clearProperty("robolectric.installFakeMediaProvider");
	}

	@Before
	public void mountStorage() {
		// Set per test, since the copy into public storage needs it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		host.close();
		DataSource.reset();
	}

	/** Asks for the row's track info and waits for the task that the progress dialog started. */
	private void trackInfo(int row, Supplier<AsyncTaskBase> task) throws Exception {
		host.rowMenu(row, "Track info");
		// Read after the menu click, since the field is only set once the dialog starts a task. It
		// stays null when no task started, e.g. for an asset that cannot be opened.
		if (task.get() != null) {
			task.get().get();
		}
		host.idle();
	}

	private static String shown(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		// Hidden fields give null, so tests assert them with assertNull.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private void pressOk() {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
	}

	private void setWriteSettings(int mode) {
		AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		// The mode set here decides whether the screen treats writing system settings as allowed.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
	}

	@Test
	public void liveStreamInfoShowsTheListenerNumbersAndSongFromItsStatusPage() throws Exception {
		// Reading the body by the assertions below: 12 listeners, 40 peak, 100 max, 9 unique, 128
		// kbps. Everything after the sixth comma is the song, comma included, and a 1 in the
		// second field gives the online line.
		host.serve(18757, "/f7/stream/7.html", () -> "<html><body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>");
		Audioplayer_1590366348_67750a683b screen = host.open(F7, Audioplayer_1590366348_67750a683b.class, null);
		// Row 4 is the live stream; it is played before the info is asked for.
		host.tracks().getChildAt(4).performClick();
		host.settle();
		assertTrue(host.audio.isPlaying());

		trackInfo(4, () -> screen.trackInfoTask);

		// Lines are joined with the platform's separator, so the expectations use it too.
		String sep = System.getProperty("line.separator");
		assertEquals("Live stream" + sep + sep + "Artist - Song, Part 2", shown(R.id.title_text));
		assertEquals("Stream is online" + sep + "Listeners: 12 (9 unique)" + sep + "Peak listeners: 40" + sep
				+ "Max listeners: 100" + sep + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
		assertNull(shown(R.id.artist_text));
		assertEquals("A live Shoutcast-style stream", shown(R.id.description_text));
	}

	@Test
	public void fileInfoShowsTheTagsOfThePlayingAsset() throws Exception {
		// The asset's descriptor, opened inside the screen, is known to the retriever as "track1"
		DataSource.setFileDescriptorTransform((fd, offset) -> "track1");
		DataSource tags = DataSource.toDataSource("track1");
		ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
		ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
		ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged album");
		ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		Audioplayer_1590365740_58c4a8c8ce screen = host.open(F3, Audioplayer_1590365740_58c4a8c8ce.class, null);
		host.tracks().getChildAt(0).performClick();
		host.settle();
		assertTrue(host.audio.isPlaying());
		assertEquals(0, host.audio.getPlaylist().getCurrentIndex());

		trackInfo(0, () -> screen.trackInfoTask);

		assertEquals("Tagged title", shown(R.id.title_text));
		assertEquals("Tagged artist", shown(R.id.artist_text));
		assertEquals("Tagged album", shown(R.id.album_text));
		assertEquals("2001", shown(R.id.year_text));
		assertNull(shown(R.id.shoutcast_text));
	}

	@Test
	public void unreadableTagsShowTheTracksOwnTitle() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "broken");
		// The retriever throws for this source, so the dialog falls back to the item's own title
		// and description and hides the artist.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("broken"), new IllegalArgumentException());
		Audioplayer_1590365740_58c4a8c8ce screen = host.open(F3, Audioplayer_1590365740_58c4a8c8ce.class, null);

		trackInfo(1, () -> screen.trackInfoTask);

		assertEquals("Asset track two", shown(R.id.title_text));
		assertNull(shown(R.id.artist_text));
		assertEquals("Another short silent file in the app", shown(R.id.description_text));
	}

	@Test
	public void assetThatCannotBeOpenedGivesAToastAndNoDialog() throws Exception {
		Audioplayer_1590366218_424db1d2d7 screen = host.open("Audio Player 5", Audioplayer_1590366218_424db1d2d7.class, null);
		// the asset went missing since the list was built
		((AudioItem) ((PlaylistAdapter) host.tracks().getAdapter()).getItem(0)).uri = "missing.wav";

		// No task starts here, so there is nothing to wait for beyond idling.
		host.rowMenu(0, "Track info");
		host.idle();

		assertEquals("Cannot read the track info of missing.wav", ShadowToast.getTextOfLatestToast());
		// the "getting track info" dialog is removed and no track info dialog comes up
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
	}

	@Test
	public void streamWithoutStatusPageShowsBasicInfoAndIsNotAskedAgain() throws Exception {
		AtomicInteger statusRequests = new AtomicInteger();
		// Answers 404 every time and counts the requests.
		host.serve(18753, "/f3/stream/7.html", () -> {
			statusRequests.incrementAndGet();
			return null;
		});
		Audioplayer_1590365740_58c4a8c8ce screen = host.open(F3, Audioplayer_1590365740_58c4a8c8ce.class, null);

		trackInfo(4, () -> screen.trackInfoTask);
		assertEquals("Live stream", shown(R.id.title_text));
		assertNull(shown(R.id.shoutcast_text));
		// The first info request asked for the status page once.
		assertEquals(1, statusRequests.get());

		ShadowDialog.getLatestDialog().dismiss();
		trackInfo(4, () -> screen.trackInfoTask);
		assertEquals("Live stream", shown(R.id.title_text));
		// Still one: after a page that is not there, the stream is not asked again.
		assertEquals(1, statusRequests.get());
	}

	@Test
	public void ringtoneIsSetThroughTheWriteSettingsAndStoragePermissionSteps() {
		// Errored write settings makes the screen explain and send the user to the settings screen
		// first. The rationale flag makes it explain the storage request later.
		setWriteSettings(AppOpsManager.MODE_ERRORED);
		shadowOf(host.app.getPackageManager())
				.setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		Audioplayer_1590366348_67750a683b screen = host.open(F7, Audioplayer_1590366348_67750a683b.class, null);
		// Drops the activities started during open, so the next one read is the settings request.
		shadowOf(host.app).clearNextStartedActivities();
		shadowOf(host.app.getContentResolver()).setNextDatabaseIdForInserts(41);

		host.rowMenu(0, "Set as ringtone");
		assertEquals("The app needs to change the system settings to set the sound.",
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		pressOk();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(Uri.parse("package:" + ScreenHost.PACKAGE), settings.intent.getData());
		assertEquals(50, settings.requestCode);

		setWriteSettings(AppOpsManager.MODE_ALLOWED);
		// Delivered by hand, after the mode was allowed, as if the user came back from settings.
		screen.onActivityResult(50, Activity.RESULT_OK, null);
		host.idle();
		assertEquals("The app needs to save the sound file to set it.",
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		pressOk();
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// The ringtone action requests storage with code 1; the alarm action below uses 3.
		assertEquals(1, request.requestCode);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

		// Peeked so that settle still runs the service.
		Intent service = shadowOf(host.app).peekNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), service.getComponent().getClassName());
		assertEquals("Asset track one", ((AudioItem) service.getParcelableExtra(RINGTONE_EXTRA + "AUDIO_ITEM")).title);
		assertEquals("Audioplayer_1590366348_67750a683b", service.getStringExtra(RINGTONE_EXTRA + "AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_RINGTONE, service.getIntExtra(RINGTONE_EXTRA + "RINGTONE_TYPE", -1));
		// settle runs SetRingtoneService through ScreenHost's generic path.
		host.settle();

		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 42), ringtone);
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.wav");
		// The last insert registers the copy in the public ringtones folder under the asset's file
		// name.
		assertEquals(copy.getAbsolutePath(),
				inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
	}

	@Test
	public void storagePermissionHeldGoesStraightToTheServiceAndDeniedStartsNone() {
		Audioplayer_1590365740_58c4a8c8ce screen = host.open(F3, Audioplayer_1590365740_58c4a8c8ce.class, null);

		host.rowMenu(1, "Set as alarm sound");
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(3, request.requestCode);
		screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		// A denied request starts no service.
		assertNull(shadowOf(host.app).peekNextStartedService());

		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		host.rowMenu(1, "Set as notification sound");
		// With storage already held there is no request, and the service starts straight from the
		// menu.
		Intent service = shadowOf(host.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), service.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, service.getIntExtra(RINGTONE_EXTRA + "RINGTONE_TYPE", -1));
		assertEquals("Asset track two", ((AudioItem) service.getParcelableExtra(RINGTONE_EXTRA + "AUDIO_ITEM")).title);
	}
}
