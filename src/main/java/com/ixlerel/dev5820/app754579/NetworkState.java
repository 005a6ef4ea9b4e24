/*
 * Answers connectivity questions without a Context by finding the running Application through
 * reflection and asking its ConnectivityManager; when that lookup fails, both answers are false.
 */
package com.ixlerel.dev5820.app754579;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The network state the cache sync reads: whether there is a connection, and whether downloading is allowed on it (not metered). */
public final class NetworkState {

	private NetworkState() {
	}

	public static boolean isConnected() {
		ConnectivityManager cm = connectivity();
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	public static boolean isDownloadAllowed() {
		// isConnected runs first and is true only when connectivity() has already returned a
		// manager, so the second lookup here is not reached after a failed one.
		return isConnected() && !connectivity().isActiveNetworkMetered();
	}

	private static ConnectivityManager connectivity() {
		Application app = currentApplication();
		return app == null ? null : (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** This class's callers and StoreLauncher's pass no context: the app's own one is taken from the running process, or null. */
	static Application currentApplication() {
		try {
			// Calls the static ActivityThread.currentApplication by reflection; a missing class or
			// method lands in the catch and gives null.
			return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
