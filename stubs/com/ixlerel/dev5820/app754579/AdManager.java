package com.ixlerel.dev5820.app754579;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it puts no ad and leaves contentAdLayout as it is.
 */
public final class AdManager {

	private AdManager() {
	}

	public static void showBanner(Activity activity, LinearLayout contentAdLayout) {
	}

	public static void reset() {
	}
}
