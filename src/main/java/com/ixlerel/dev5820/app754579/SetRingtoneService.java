/*
 * Runs once per start intent on IntentService's worker thread. It picks the target folder and
 * MediaStore flag from the requested type, copies the file, replaces any MediaStore row for the
 * same path, and sets the new row as the default. Any exception along the way, from a missing
 * extra to a failed insert, ends in the ERROR broadcast instead of the success one.
 */
package com.ixlerel.dev5820.app754579;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies its file (an asset
 * from assets/&lt;folder&gt;/&lt;uri&gt;, or a remote file from its address) into the public Ringtones,
 * Notifications or Alarms folder, registers the copy with MediaStore and sets it as the default for
 * the type. Broadcasts RINGTONE_SET, or ERROR with the failure's message (LocalBroadcastManager).
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.ixlerel.dev5820.app754579.SetRingtoneService.";
	private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev5820.app754579.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcast;
		try {
			AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
			String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
			// Without this extra, and for any value other than notification or alarm, the ringtone
			// folder and flag set below stay in use.
			int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			String directory = Environment.DIRECTORY_RINGTONES;
			String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
			if (type == RingtoneManager.TYPE_NOTIFICATION) {
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			} else if (type == RingtoneManager.TYPE_ALARM) {
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.AudioColumns.IS_ALARM;
			}

			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
			// Assets are opened under the folder when one is given: folder "music" and uri "x.mp3"
			// open music/x.mp3.
			copy(item.isAsset()
					? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
					: new URL(item.uri).openStream(), file);

			String path = file.getAbsolutePath();
			String mimeType = URLConnection.guessContentTypeFromName(file.getName());
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			values.put(flag, true);
			// A file set before has a row already; it is replaced so that the new flag and title count.
			getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaStore.MediaColumns.DATA + "=?", new String[]{path});
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// Thrown so that the catch below reports it like any other failure.
			if (uri == null) {
				throw new IOException("MediaStore did not register " + path);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast = new Intent(PREFIX + "RINGTONE_SET");
		} catch (Exception e) {
			broadcast = new Intent(PREFIX + "ERROR");
			broadcast.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
		}
		// Receivers whose filters lack this category do not match the broadcast.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Both streams are closed even when a read or write fails, the output first and then the
	 * input.
	 */
	private static void copy(InputStream in, File file) throws IOException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				// read returns -1 at the end of the stream, which ends the loop.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
