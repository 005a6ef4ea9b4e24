/*
 * Runs SetRingtoneService inside Robolectric with an asset audio item, and checks four outcomes:
 * the file is copied into the public folder for the chosen type, inserted into the media store
 * with the matching flag, made the default for that type, and reported by a local broadcast.
 * Before each test, a receiver collects every RINGTONE_SET and ERROR broadcast into a list. setAs
 * drives the service on the test thread and then idles the main looper, so the broadcasts have
 * arrived by the time the assertions read the list.
 */
package com.ixlerel.dev5820.app754579;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Action and extra names are this prefix, the service's fully qualified name plus a dot,
	 * followed by a suffix.
	 */
	private static final String PREFIX = "com.ixlerel.dev5820.app754579.SetRingtoneService.";

	private Context context;
	/**
	 * Holds broadcasts in the order they arrive, so index i belongs to the i-th setAs call of the
	 * test.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	// Robolectric's FakeMediaProvider acts like scoped storage (apps from targetSdk 29 on), which refuses the
	// file path (_data) that this app (targetSdk 28, legacy storage) registers; without it the resolver records the insert.
	@BeforeClass
	public static void legacyMediaStore() {
		System.setProperty("robolectric.installFakeMediaProvider", "false");
	}

	@AfterClass
	public static void restoreMediaStore() {
		System.clearProperty("robolectric.installFakeMediaProvider");
	}

	@Before
	public void listen() {
		context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// With this category, broadcasts that carry CATEGORY_DEFAULT still match; broadcasts with
		// no category match anyway.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	private void setAs(String file, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(file, "Quiet tone", AudioItem.TrackType.ASSET));
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "audio");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// Calls onHandleIntent directly on a created service instead of starting it, so the work
		// is done when the call returns.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// LocalBroadcastManager delivers on the main looper, so without this idle the list would
		// still be empty.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetBecomesTheDefaultRingtoneNotificationAndAlarm() {
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		ShadowContentResolver resolver = shadowOf(context.getContentResolver());
		for (int i = 0; i < types.length; i++) {
			// The assertion below expects this pass's insert to get id 10*i+1, for example 21 on
			// the alarm pass, so each pass can be told apart from the earlier ones.
			resolver.setNextDatabaseIdForInserts(10 * i);
			setAs("tone.wav", types[i]);

			assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 10 * i + 1),
					RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
			List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
			// Inserts pile up over the loop, so the last one is the one made by this pass.
			ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
			File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone.wav");
			assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
			// Checking the length, not just that the file exists, makes an empty or cut-short copy
			// fail.
			assertEquals(1644, copy.length());
			assertEquals("Quiet tone", values.getAsString(MediaStore.MediaColumns.TITLE));
			assertTrue(values.getAsBoolean(flags[i]));
			// Relies on exactly one broadcast per pass; an extra one would shift every later
			// index.
			assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(i).getAction());
		}
	}

	@Test
	public void missingAssetSendsErrorAndKeepsTheDefault() {
		// A known default set beforehand shows whether the failed run changed it.
		Uri before = Uri.parse("content://media/internal/audio/media/7");
		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, before);

		setAs("missing.wav", RingtoneManager.TYPE_RINGTONE);

		assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		// Exactly one broadcast means the error path sent no RINGTONE_SET as well.
		assertEquals(1, broadcasts.size());
		assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
		assertNotNull(broadcasts.get(0).getStringExtra("com.ixlerel.dev5820.app754579.extra.ERROR_MESSAGE"));
	}
}
