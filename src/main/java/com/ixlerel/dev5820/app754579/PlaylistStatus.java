/*
 * Values group by phase: loading, expanding and saving each have running, done and error values;
 * only the first two can be cancelled.
 */
package com.ixlerel.dev5820.app754579;

/** The state of a PlaylistManager's last job, kept by name in its SharedPreferences. */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
