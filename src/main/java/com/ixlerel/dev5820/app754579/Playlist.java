/*
 * Keeps a screen's tracks together with a current index and a play order, and moves through them
 * by the shuffle and repeat rules. PlaylistExpander collects tracks from resource arrays and from
 * fetched M3U or PLS lists, then builds the Playlist. PlaylistLoader writes a playlist to a JSON
 * file in app storage and reads it back. The play order is the list order: setItems resets it,
 * shuffle rearranges it, and position() and indexAt translate between it and currentIndex.
 */
package com.ixlerel.dev5820.app754579;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track, the play order (shuffled or not) and the
 * repeat mode. Built by PlaylistExpander from the screen's four track arrays; saved and loaded by
 * PlaylistLoader.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL: the user asked for the next track; TRACK_ENDED: the track before played to its end. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/** A playlist built from the screen's track arrays. */
	public enum PlaylistType { AUTOMATIC }

	public String id;
	public String name;
	public String description;
	public String author;
	public String artwork;
	public String category;
	/** Asset tracks are played from assets/&lt;folder&gt;/&lt;uri&gt;. */
	public String folder;
	/** The screen that shows this playlist (the notification reopens it). */
	public String ownerClassName;
	public PlaylistType type = PlaylistType.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Item indexes are positions in this list; every entry of order and currentIndex refer to it.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** The play order in SHUFFLE mode: item indexes. */
	private final List<Integer> order = new ArrayList<Integer>();
	/**
	 * An index into items, not a position in order; setCurrentIndex does not check its range, so
	 * getCurrentItem gives null for a value outside it.
	 */
	private int currentIndex;

	private Playlist() {
	}

	private void setItems(List<AudioItem> tracks) {
		// Replacing the tracks rebuilds order as 0..n-1 and resets the current track to 0, so a
		// caller that wants another current track must set it afterwards, as fromJson does.
		items.clear();
		items.addAll(tracks);
		order.clear();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		currentIndex = 0;
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			shuffle();
		}
	}

	public int size() {
		return items.size();
	}

	/** The same playlist (same id), whichever instance or version of it. */
	public boolean matches(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/** The very same instance. */
	public boolean isSameAs(Object other) {
		return this == other;
	}

	/**
	 * Both hold the same tracks: this playlist then takes the other's play order, so that a screen's
	 * shuffle is also the service's (true). Other tracks: false, nothing changes.
	 */
	public boolean hasSameOrder(Playlist other) {
		// Tracks are compared by uri at each index, so the same uris in a different item order
		// count as different tracks.
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!TextUtils.equals(getUri(i), other.getUri(i))) {
				return false;
			}
		}
		// Copied first so the call still works when other is this very playlist, whose order is
		// cleared on the next line.
		List<Integer> otherOrder = new ArrayList<Integer>(other.order);
		order.clear();
		order.addAll(otherOrder);
		return true;
	}

	/** A new random play order that starts with the current track. */
	public void shuffle() {
		Collections.shuffle(order);
		// Integer.valueOf makes this remove(Object), which drops the value currentIndex rather
		// than the element at that position. For example, order [0,1,2] with current 1, shuffled
		// to [2,1,0], ends as [1,2,0]. An empty order removes and adds nothing.
		if (order.remove(Integer.valueOf(currentIndex))) {
			order.add(0, currentIndex);
		}
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/**
	 * Maps a play-order position to an item index: the position itself when sequential, order's
	 * entry there when shuffled.
	 */
	private int indexAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	/**
	 * The inverse of indexAt for the current track: with order [2,0,1] and currentIndex 0 it gives
	 * position 1.
	 */
	private int position() {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
	}

	/** Moves to the track before in play order, from the first to the last. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// With three sequential items at index 0, position becomes -1 and wraps to the last
		// position, index 2.
		int position = position() - 1;
		currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
		return true;
	}

	/**
	 * Moves to the next track in play order. At the end of a track, ONE_TRACK stays on it and OFF
	 * ends after the last track (returns false); otherwise the order wraps to its start.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		boolean ended = reason == AdvanceReason.TRACK_ENDED;
		// ONE_TRACK repeats only after a natural end; a MANUAL advance still moves on.
		if (ended && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		int position = position() + 1;
		// With three items at the last position, TRACK_ENDED and OFF return false and keep the
		// current track; ALL_TRACKS or a MANUAL advance wrap to position 0.
		if (position >= items.size()) {
			if (ended && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Called before a screen compares its playlist with the service's: nothing to prepare, playlists live in memory. */
	public static void prepare() {
	}

	/** Some entry of the screen's arrays is a playlist to fetch (EXPAND). */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayRes);
		// Only indexes present in both arrays are checked, so a type entry beyond the last file is
		// ignored.
		int count = Math.min(types.length, res.getStringArray(filesArrayRes).length);
		for (int i = 0; i < count; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist: the screen's fields and tracks, where each PLAYLIST entry is fetched over
	 * HTTP and replaced by the tracks of its M3U or PLS list (expand).
	 */
	public static class PlaylistExpander {
		public String id;
		public String name;
		public String description;
		public String author;
		public String artwork;
		public String category;
		public String ownerClassName;
		public PlaylistType type = PlaylistType.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * Written by the thread running expand() and read by the one calling cancel() or the state
		 * queries, hence volatile; connection is how cancel() reaches a fetch in progress.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context) {
			// ownerClassName becomes the runtime class of the given context; id and name are left
			// for the caller to set.
			ownerClassName = context.getClass().getName();
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Takes the tracks of the screen's arrays as they are (a list with no PLAYLIST entry). */
		public PlaylistExpander fromResources(Context context, int filesArrayRes, int titlesArrayRes,
				int descriptionsArrayRes, int typesArrayRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesArrayRes);
			String[] titles = res.getStringArray(titlesArrayRes);
			String[] descriptions = res.getStringArray(descriptionsArrayRes);
			String[] types = res.getStringArray(typesArrayRes);
			// titles, descriptions and types are indexed by the positions of files, so each must
			// be at least as long as files or this throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length; i++) {
				tracks.add(track(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
			}
			return this;
		}

		/** Takes the tracks of the arrays, fetching and parsing every PLAYLIST entry. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			// The loop stops at the first cancel or failed fetch; tracks gathered so far stay in
			// the list, but build() will return null.
			for (int i = 0; i < files.length && !cancelled && !failed; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
				if (type != AudioItem.TrackType.PLAYLIST) {
					tracks.add(track(files[i], titles[i], descriptions[i], type));
				} else {
					try {
						// A fetched list's tracks take the place of the PLAYLIST entry and each
						// gets that entry's description; the entry's own title is not used.
						parse(files[i], fetch(files[i]), descriptions[i]);
					} catch (IOException | RuntimeException e) {
						// A cancel disconnects the fetch, which the connection reports as either.
						failed = true;
					}
				}
			}
			running = false;
			return this;
		}

		private static AudioItem track(String uri, String title, String description, AudioItem.TrackType type) {
			AudioItem item = new AudioItem(uri, title, type);
			item.description = description;
			return item;
		}

		private String fetch(String url) throws IOException {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Published before the request so that cancel() on another thread can disconnect it,
			// and cleared in the finally once the fetch is over.
			connection = conn;
			try {
				// Any 2xx code is accepted, and the body is decoded as UTF-8 whatever charset the
				// server names.
				if (conn.getResponseCode() / 100 != 2) {
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
				}
				return new String(readAll(conn.getInputStream(), null), "UTF-8");
			} finally {
				conn.disconnect();
				connection = null;
			}
		}

		/** M3U (#EXTINF:seconds,title before each address) or PLS ([playlist], FileN, TitleN, LengthN); length -1 is a stream. */
		private void parse(String listUrl, String text, String description) throws IOException {
			// Lines may end in CRLF or LF; the first non-blank line alone decides the format, and
			// anything other than [playlist] is read as M3U.
			String[] lines = text.split("\\r?\\n");
			boolean pls = false;
			for (String line : lines) {
				if (line.trim().length() > 0) {
					pls = line.trim().equalsIgnoreCase("[playlist]");
					break;
				}
			}
			URL base = new URL(listUrl);
			List<String[]> entries = new ArrayList<String[]>(); // uri, title, length
			String title = null;
			String length = null;
			for (String raw : lines) {
				String line = raw.trim();
				if (pls) {
					int eq = line.indexOf('=');
					// In a PLS line, the digits anywhere in the key pick the entry, so File2=x
					// sets the file of entry 2, and entries are grown as needed so they can come
					// in any order. Keys without digits, lines without '=' and number 0 are
					// skipped. NumberOfEntries=3 or Version=2 only add empty entries, which the
					// final loop drops because they have no file.
					String key = eq > 0 ? line.substring(0, eq).toLowerCase() : "";
					String value = line.substring(eq + 1).trim();
					String digits = key.replaceAll("\\D", "");
					int n = digits.length() > 0 ? Integer.parseInt(digits) : 0;
					if (n < 1) {
						continue;
					}
					while (entries.size() < n) {
						entries.add(new String[3]);
					}
					int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
					if (field >= 0) {
						entries.get(n - 1)[field] = value;
					}
				} else if (line.toUpperCase().startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					// For "#EXTINF:-1,Radio" length is "-1" and title "Radio"; with no comma the
					// rest becomes length and there is no title. Both apply only to the next
					// address line and are then cleared.
					length = (comma < 0 ? line.substring(8) : line.substring(8, comma)).trim();
					title = comma < 0 ? null : line.substring(comma + 1).trim();
				} else if (line.length() > 0 && !line.startsWith("#")) {
					entries.add(new String[]{line, title, length});
					title = null;
					length = null;
				}
			}
			for (String[] entry : entries) {
				if (entry[0] != null) {
					// Relative addresses are resolved against the list's own address, so a bare
					// file name ends up in the list's folder.
					String uri = new URL(base, entry[0]).toString();
					// Only a length of exactly -1 marks a stream; an entry with no title is named
					// by its resolved address.
					AudioItem.TrackType type = "-1".equals(entry[2]) ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE;
					tracks.add(track(uri, TextUtils.isEmpty(entry[1]) ? uri : entry[1], description, type));
				}
			}
		}

		public void cancel() {
			// Set before disconnecting so that the loop in expand() stops even though the
			// disconnect makes the fetch throw and sets failed.
			cancelled = true;
			// Read once into a local, since the expanding thread can clear the field at any
			// moment.
			HttpURLConnection conn = connection;
			if (conn != null) {
				conn.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		/** The playlist, or null when a list could not be fetched or the expansion was cancelled. */
		public Playlist build() {
			if (failed || cancelled) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.category = category;
			playlist.ownerClassName = ownerClassName;
			playlist.type = type;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The id is "<screen>/playlist_<n>": each screen keeps its asset files in its own folder.
			playlist.folder = id == null ? null : id.split("/")[0];
			// setItems copies the tracks and, in SHUFFLE mode, shuffles them with the first track
			// first.
			playlist.setItems(tracks);
			return playlist;
		}
	}

	/**
	 * Reads the stream to its end into memory and always closes it; with a loader, the cancel flag
	 * is checked before every read, so a cancel returns only the bytes read so far.
	 */
	static byte[] readAll(InputStream in, PlaylistLoader loader) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((loader == null || !loader.isCancelled()) && (n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Saves a playlist as a JSON file in app storage with its save time (timestamp), and loads it
	 * back: load reads the file, createPlaylist hands out its playlist.
	 */
	public static class PlaylistLoader {
		public enum CancelReason { CANCELLED }

		/** Set (from another thread) to cancel a load; the load stops and isCancelled() is true. */
		public volatile CancelReason cancelReason;
		/** When the loaded file was saved (System.currentTimeMillis()). */
		public long timestamp;

		/**
		 * Set by the constructor for save or by load; createPlaylist returns whatever is here,
		 * which is null before a successful load when the loader was built without a playlist.
		 */
		private Playlist playlist;
		private volatile boolean started;
		private volatile boolean running;
		private boolean failed;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return cancelReason != null;
		}

		/** The file held no playlist (it was empty). */
		public boolean hasFailed() {
			return failed;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return running;
		}

		/** Reads the file; FileNotFoundException when there is none, IOException when it cannot be read. */
		public void load(Context context, String filename) throws IOException {
			started = true;
			running = true;
			try {
				// Passing this lets a cancelReason set on another thread stop the read between
				// buffers; the check below then discards the partial text.
				String text = new String(readAll(context.openFileInput(filename), this), "UTF-8");
				if (isCancelled()) {
					return;
				}
				if (text.trim().length() == 0) {
					failed = true;
					return;
				}
				// The file must hold timestamp and playlist keys; a missing key or bad JSON is
				// thrown as an IOException that wraps the JSONException.
				JSONObject json = new JSONObject(text);
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json.getJSONObject("playlist"));
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				running = false;
			}
		}

		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			started = true;
			running = true;
			// MODE_PRIVATE replaces any earlier file of the same name and keeps it readable only
			// by this app.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				json.put("playlist", toJson(playlist));
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				out.close();
				running = false;
			}
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject();
			// JSONObject.put with a null value stores nothing, so null fields are absent from the
			// file and come back as null through the null fallback of optString in fromJson.
			json.put("id", p.id).put("name", p.name).put("description", p.description).put("author", p.author)
					.put("artwork", p.artwork).put("category", p.category).put("folder", p.folder)
					.put("ownerClassName", p.ownerClassName).put("type", p.type.name())
					.put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
					.put("currentIndex", p.currentIndex);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : p.items) {
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("album", item.album)
						.put("artist", item.artist).put("year", item.year).put("description", item.description)
						.put("type", item.type.name()));
			}
			return json.put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = json.optString("id", null);
			p.name = json.optString("name", null);
			p.description = json.optString("description", null);
			p.author = json.optString("author", null);
			p.artwork = json.optString("artwork", null);
			p.category = json.optString("category", null);
			p.folder = json.optString("folder", null);
			p.ownerClassName = json.optString("ownerClassName", null);
			p.type = PlaylistType.valueOf(json.getString("type"));
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			List<AudioItem> list = new ArrayList<AudioItem>();
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject t = tracks.getJSONObject(i);
				// Every track needs uri and type; its other fields read as empty strings when
				// missing, unlike the null of the playlist fields above.
				AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"),
						AudioItem.TrackType.valueOf(t.getString("type")));
				item.album = t.optString("album");
				item.artist = t.optString("artist");
				item.year = t.optString("year");
				item.description = t.optString("description");
				list.add(item);
			}
			p.setItems(list);
			// Set after setItems, which would otherwise reset it to 0.
			p.currentIndex = json.getInt("currentIndex");
			return p;
		}
	}
}
