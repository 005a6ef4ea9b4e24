/*
 * Opens an app-store link built from a string resource, picking the Amazon form, an
 * alternate-store URL or a Play Store URI from the StoreLauncher checks, and logs a Market
 * analytics event whenever a link is opened.
 */
package com.ixlerel.dev5820.app754579;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Googleplay_1590388447_4e72dc5c6a {
	public void runIntent(Context context) {
		Context applicationContext = context.getApplicationContext();
		Resources resources = applicationContext.getResources();
		String rawUri = resources.getString(R.string.Googleplay_1590388447_4e72dc5c6a_sublink);

		if (StoreLauncher.isAmazonStore()) {
			String productId = StoreLauncher.getAmazonProductId(rawUri);
			// With an empty product id a toast is shown instead, and nothing is opened or logged.
			if (productId.length() > 0) {
				String uri = "amzn://apps/" + productId;
				StoreLauncher.openStoreLink(context, uri, "http://www.amazon.com/gp/mas/dl/" + productId);
				Analytics.trackEvent("Market", uri, null);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (StoreLauncher.isAlternateStore()) {
			String webURL = StoreLauncher.getAlternateStoreUrl(context, rawUri);
			// When no alternate URL comes back, nothing is opened, shown or logged.
			if (webURL != null && !webURL.equals("")) {
				StoreLauncher.openStoreLink(context, webURL, webURL);
				Analytics.trackEvent("Market", webURL, null);
			}
		} else {
			String marketUri = "market://" + rawUri;
			String webUrl = "https://play.google.com/store/apps/";
			if (rawUri.startsWith("details?") ||
					rawUri.startsWith("developer?")) {
				webUrl = "http://play.google.com/store/apps/";
			} else if (!rawUri.startsWith("dev?")) {
				webUrl = "http://play.google.com/store/";
			}
			StoreLauncher.openStoreLink(context, marketUri, webUrl + rawUri);
			Analytics.trackEvent("Market", marketUri, null);
		}
	}
}
