/*
 * Builds MainActivity through its full lifecycle in Robolectric, then prints its title and the
 * text of each item in the R.id.list adapter to standard output; it asserts nothing.
 */
package com.ixlerel.dev5820.app754579;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in Robolectric (the host) and prints what its home screen shows. See README. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		System.out.println("== " + home.getTitle());
		ListView list = (ListView) home.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("  " + list.getAdapter().getItem(i));
		}
	}
}
