package com.ixlerel.dev5820.app754579;

import android.util.Log;

/**
 * Stand-in for the analytics service, which cannot be had here: it records each event to the log
 * and sends nothing.
 */
public final class Analytics {

	private static final String TAG = "Analytics";

	private Analytics() {
	}

	public static void trackEvent(String category, String action, String label) {
		Log.i(TAG, category + " / " + action + " / " + label);
	}
}
