/*
 * Base screen class. onCreate runs the subclass's setContentView() hook first, then takes the
 * Toolbar it inflated as the action bar and reports a view event to Analytics. onPostCreate hands
 * the toolbar colours to onToolbarSwatchReady and posts the ad load. An Up press returns to
 * MainActivity only when isParentReachable() is true, which is the same flag that decides whether
 * the Up arrow is shown at all.
 */
package com.ixlerel.dev5820.app754579;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base class of every screen: sets the content view through the setContentView() hook, puts the
 * Toolbar up as the action bar and leads Up to the home screen when the parent can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Parent navigation: a screen listed by the home screen has it as its parent. */
	public static class NavigationHelper {
		/**
		 * True only for an AndromoActivity whose own class name is in the array from its
		 * getParentClassNamesArray(); with the default empty array it is always false.
		 */
		public boolean isParentReachable(Activity activity, String style) {
			return activity instanceof AndromoActivity && Arrays.asList(
					((AndromoActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract void setContentView();

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Subclasses override this to list class names; the base returns an empty array, so the
	 * helper's check fails unless a subclass fills it.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Drives both the Up arrow in onCreate and the Up handling in onOptionsItemSelected, so the
	 * two always agree.
	 */
	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before findViewById: the toolbar only exists once the hook has inflated the
		// layout, and without it toolbar is null and no action bar is set.
		setContentView();
		Toolbar toolbar = findViewById(R.id.toolbar);
		// A layout without R.id.toolbar, or a subclass that turns the toolbar off, keeps the
		// default window action bar.
		if (isToolbarEnabled() && toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
		// Runs on every onCreate, including when the screen is recreated, so each recreation
		// counts as another view.
		Analytics.trackEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
	}

	/** Once the screen is built, the toolbar colours are known (none here: -1) and the ad is loaded. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
		// Posting to the decor view defers the ad load to a later turn of the main thread's queue,
		// after the start-up callbacks have returned.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	public void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	public void onDelayedAdLoad() {
	}

	/**
	 * This is an overload, not the framework's onCreateOptionsMenu; it inflates nothing and passes
	 * showMenu through unchanged.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		return showMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// CLEAR_TOP reuses a MainActivity already in the task and closes the screens above it;
			// finish() also closes this one.
			startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
