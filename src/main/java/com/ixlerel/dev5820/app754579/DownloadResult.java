/*
 * A plain holder: the listener counts are public fields filled in by whoever parses the status
 * page, while the description is fixed at construction and a null one becomes an empty string.
 */
package com.ixlerel.dev5820.app754579;

/**
 * A stream's listener info from its Shoutcast status page (see StreamMetadataTask), or a file's
 * title tag for the screens that show file info the same way.
 */
public class DownloadResult {

	/**
	 * Shared by every empty() call, so == tells it apart from any other instance, even one with
	 * the same description.
	 */
	private static final DownloadResult EMPTY = new DownloadResult("");

	/** 1 when the stream's source is connected, 0 when not. */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	private final String description;

	public DownloadResult(String description) {
		this.description = description != null ? description : "";
	}

	/** The one "no metadata" value; the screens compare with it by identity. */
	public static DownloadResult empty() {
		return EMPTY;
	}

	/** The song title (for a file, its title tag); never null. */
	public String getDescription() {
		return description;
	}
}
