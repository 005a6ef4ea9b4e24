/*
 * Checks the home screen's list and where its entries lead, and how the store-link launcher picks
 * its link. Clicks go through the real ListView, and each opened screen or link is read back as
 * the next activity the application recorded as started. The fallback test lets only the web page
 * resolve, so starting the store link fails and the launcher has to try the web page.
 */
package com.ixlerel.dev5820.app754579;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String PACKAGE = "com.ixlerel.dev5820.app754579";

	/**
	 * measure and layout create the list's child views, which getChildAt and performItemClick
	 * need.
	 */
	private ListView startHome() {
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) home.findViewById(R.id.list);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		return list;
	}

	private Intent click(ListView list, int position) {
		// The position is passed as the row id as well.
		list.performItemClick(list.getChildAt(position), position, position);
		return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void homeListsItsEntriesAndOpensTheChosenScreen() {
		ListView list = startHome();
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("Audio Player 3", list.getAdapter().getItem(2));
		assertEquals("Rate this app", list.getAdapter().getItem(7));

		Intent opened = click(list, 2);
		assertEquals(PACKAGE + ".Audioplayer_1590365740_58c4a8c8ce", opened.getComponent().getClassName());
	}

	@Test
	public void storeEntryOpensTheMarketLink() {
		Intent opened = click(startHome(), 7);
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("market://details?id=" + PACKAGE, opened.getDataString());
	}

	@Test
	public void storeLinkFallsBackToTheWebPageWhenNoStoreAppHandlesIt() {
		Application app = RuntimeEnvironment.getApplication();
		String webPage = "http://play.google.com/store/apps/details?id=" + PACKAGE;
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Only the web-page intent resolves; with checkActivities(true) starting an intent that no
		// activity resolves throws, so the store link fails and the launcher must fall back to the
		// web page.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(webPage)), browser);
		shadowOf(app).checkActivities(true);

		new Googleplay_1590388447_4e72dc5c6a().runIntent(app);
		assertEquals(webPage, shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void amazonInstallOpensTheAmazonLink() {
		Application app = RuntimeEnvironment.getApplication();
		// Setting the installer package to StoreLauncher.AMAZON_INSTALLER switches the launcher to
		// that store's link.
		app.getPackageManager().setInstallerPackageName(PACKAGE, StoreLauncher.AMAZON_INSTALLER);
		new Googleplay_1590388447_4e72dc5c6a().runIntent(app);
		assertEquals("amzn://apps/android?p=" + PACKAGE, shadowOf(app).getNextStartedActivity().getDataString());
		// The null check proves that exactly one link was opened, with no second start for the
		// other store.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
