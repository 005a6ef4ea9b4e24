/*
 * doInBackground downloads the status page and flattens it into one line, and parse splits that
 * line into the DownloadResult fields; every failure, from the connection to the number parsing,
 * becomes null. onPostExecute hands the result, null included, to the listener, so the listener
 * must handle null.
 */
package com.ixlerel.dev5820.app754579;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status page, &lt;stream url&gt;/7.html, whose one line reads
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title"
 * (the title may hold commas; the line may be wrapped in HTML tags). The listener gets the parsed
 * DownloadResult, or null when the page could not be had or is not in that form.
 */
public class StreamMetadataTask extends AsyncTaskBase<String, Void, DownloadResult> {

	public interface Listener {
		void onMetadata(DownloadResult result);
	}

	private final Listener listener;

	public StreamMetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected DownloadResult doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			String url = urls[0].endsWith("/") ? urls[0] : urls[0] + "/";
			connection = (HttpURLConnection) new URL(url + "7.html").openConnection();
			// A Shoutcast server answers a client that does not name a browser with the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// 15 s for each step, so a server that does not answer ends the task with null instead
			// of holding it.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			StringBuilder page = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				for (String line; (line = reader.readLine()) != null; ) {
					// readLine drops line breaks, so a wrapped line is joined back without a
					// separator.
					page.append(line);
				}
			} finally {
				reader.close();
			}
			// E.g. "<body>3,1,10,100,7,128,Song</body>" becomes "3,1,10,100,7,128,Song".
			return parse(page.toString().replaceAll("<[^>]*>", "").trim());
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** A value that is not a number throws NumberFormatException, which doInBackground turns into null. */
	private static DownloadResult parse(String line) {
		// The limit of 7 keeps commas inside the title: "3,1,10,100,7,128,A, B" gives values[6]
		// "A, B"; fewer than seven fields give null.
		String[] values = line.split(",", 7);
		if (values.length < 7) {
			return null;
		}
		DownloadResult result = new DownloadResult(values[6].trim());
		result.currentListeners = Integer.parseInt(values[0].trim());
		result.online = Integer.parseInt(values[1].trim());
		result.peakListeners = Integer.parseInt(values[2].trim());
		result.maxListeners = Integer.parseInt(values[3].trim());
		result.uniqueListeners = Integer.parseInt(values[4].trim());
		result.bitrate = Integer.parseInt(values[5].trim());
		return result;
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		listener.onMetadata(result);
	}
}
