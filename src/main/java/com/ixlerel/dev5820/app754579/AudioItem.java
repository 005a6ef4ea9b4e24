/*
 * Parcelable value describing one playlist track: its display texts, its address and a TrackType.
 * The type decides how AudioService opens it and whether it can go into the download cache.
 * matches() and areSame() are how the player decides that a track is still the one it paused on.
 */
package com.ixlerel.dev5820.app754579;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The type comes from the screen's track types array: an asset file
 * played from assets/&lt;folder&gt;/&lt;uri&gt;, a remote file (cacheable), a live stream, or an
 * entry that expands into tracks.
 */
public class AudioItem implements Parcelable {

	public enum TrackType {
		ASSET, REMOTE, STREAM, PLAYLIST;

		public boolean isLive() {
			return this == STREAM;
		}

		/** The array value names the type; anything else is an asset file. */
		public static TrackType parse(String value) {
			// Case does not matter: "stream" gives STREAM, while "mp3" or null gives ASSET,
			// because equalsIgnoreCase(null) is false.
			for (TrackType type : values()) {
				if (type.name().equalsIgnoreCase(value)) {
					return type;
				}
			}
			return ASSET;
		}
	}

	/**
	 * A single shared instance with public mutable fields, so any change to it shows in every
	 * caller of empty().
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", TrackType.ASSET);

	public String title = "";
	public String album = "";
	public String artist = "";
	public String year = "";
	public String description = "";
	public String uri;
	public TrackType type;

	public AudioItem(String uri, String title, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A file on a server (not a live stream): it can be downloaded into the cache. */
	public boolean isCacheable() {
		return type == TrackType.REMOTE;
	}

	public boolean isRemote() {
		// STREAM is remote but not cacheable; PLAYLIST is neither remote nor an asset.
		return type == TrackType.REMOTE || type == TrackType.STREAM;
	}

	public boolean matches(AudioItem other) {
		// Only type, uri and title are compared, so album, artist, year and description may
		// differ. Two null strings count as equal.
		return other != null && type == other.type && TextUtils.equals(uri, other.uri)
				&& TextUtils.equals(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls are the same; a null and a non-null item are not.
		return a == null ? b == null : a.matches(b);
	}

	protected AudioItem(Parcel in) {
		// Fields must be read in the order writeToParcel writes them. The type travels as its
		// name, and valueOf throws on a name that is not a TrackType.
		title = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		description = in.readString();
		uri = in.readString();
		type = TrackType.valueOf(in.readString());
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(type.name());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
