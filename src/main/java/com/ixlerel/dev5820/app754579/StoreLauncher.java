/*
 * Static helpers: the store checks compare the installer package reported by PackageManager with
 * two known store packages, the id helpers turn a "details?id=…" link into each store's form, and
 * openStoreLink starts a view intent with a fallback.
 */
package com.ixlerel.dev5820.app754579;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links in the store that installed the app: Amazon's Appstore, Samsung's Galaxy Store
 * (the alternate store) or Google Play, with the store's web page when no app handles the link.
 */
public final class StoreLauncher {

	static final String AMAZON_INSTALLER = "com.amazon.venezia";
	static final String ALTERNATE_INSTALLER = "com.sec.android.app.samsungapps";

	private StoreLauncher() {
	}

	public static boolean isAmazonStore() {
		return AMAZON_INSTALLER.equals(getInstaller());
	}

	public static boolean isAlternateStore() {
		return ALTERNATE_INSTALLER.equals(getInstaller());
	}

	/** "details?id=X" becomes Amazon's "android?p=X"; "" when the link names no app. */
	public static String getAmazonProductId(String rawUri) {
		String id = getAppId(rawUri);
		// E.g. "details?id=com.example.app" gives "android?p=com.example.app".
		return id.length() > 0 ? "android?p=" + id : "";
	}

	public static String getAlternateStoreUrl(Context context, String rawUri) {
		String id = getAppId(rawUri);
		// Unlike getAmazonProductId, a link without an id yields null here.
		return id.length() > 0 ? "https://galaxystore.samsung.com/detail/" + id : null;
	}

	public static void openStoreLink(Context context, String uri, String fallbackUrl) {
		try {
			// Tries the store link first, then fallbackUrl, and shows the toast only when neither
			// finds an activity to handle it.
			context.startActivity(viewIntent(uri));
		} catch (ActivityNotFoundException e) {
			try {
				context.startActivity(viewIntent(fallbackUrl));
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static Intent viewIntent(String uri) {
		// NEW_TASK lets a context that is not an activity start the activity.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	private static String getAppId(String rawUri) {
		String id = rawUri.startsWith("details?") ? Uri.parse("http://x/" + rawUri).getQueryParameter("id") : null;
		return id == null ? "" : id;
	}

	/** The package of the store that installed this app, or null (installed by hand). */
	private static String getInstaller() {
		try {
			Application app = NetworkState.currentApplication();
			// Any failure here, including having no current application, counts as no installer.
			return app.getPackageManager().getInstallerPackageName(app.getPackageName());
		} catch (Exception e) {
			return null;
		}
	}
}
