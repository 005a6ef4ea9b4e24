/*
 * Checks how ColumnGridLayoutManager picks its span count from the RecyclerView width when it is
 * attached, and that turning off the DisplaySettings auto-columns preference keeps the span it was
 * given.
 */
package com.ixlerel.dev5820.app754579;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	/**
	 * Lays out a RecyclerView of the given width and a height of 1920 before attaching, so the
	 * manager sees a laid-out width; 2 is the span passed in.
	 */
	private ColumnGridLayoutManager attachToWidth(int width) {
		RecyclerView recycler = new RecyclerView(RuntimeEnvironment.getApplication());
		recycler.layout(0, 0, width, 1920);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 2);
		manager.onAttachedToWindow(recycler);
		return manager;
	}

	@Test
	public void choosesTheColumnCountClosestToTheColumnWidthAndKeepsItOnReattach() {
		// the class comment's example: column width 600, span 2, width 1080 gives 4 columns
		ColumnGridLayoutManager manager = attachToWidth(1080);
		assertEquals(4, manager.getSpanCount());
		RecyclerView recycler = new RecyclerView(RuntimeEnvironment.getApplication());
		recycler.layout(0, 0, 1080, 1920);
		// Attaching again to a view of the same width must leave the span at 4.
		manager.onAttachedToWindow(recycler);
		assertEquals(4, manager.getSpanCount());
	}

	@Test
	public void keepsTheGivenSpanWhenAutoColumnsAreOff() {
		// commit writes the preference synchronously, so the manager reads false when it is
		// attached.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(DisplaySettings.KEY_AUTO_COLUMNS, false).commit();
		assertEquals(2, attachToWidth(1080).getSpanCount());
	}
}
