/*
 * Shows a list of titles from one string array and, on a tap, opens the class named at the same
 * position in a parallel array. The class name Googleplay_1590388447_4e72dc5c6a is handed to that
 * class's runIntent. Every other name is started as an activity of this app.
 */
package com.ixlerel.dev5820.app754579;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The home screen: lists the app's entries by their titles and opens the one chosen. */
public class MainActivity extends AndromoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Final so the click listener can read it; it must be at least as long as the titles
		// array, since the tapped position indexes it directly.
		final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		ListView list = findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.activity_000_titles)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (classes[position].equals(Googleplay_1590388447_4e72dc5c6a.class.getName())) {
					new Googleplay_1590388447_4e72dc5c6a().runIntent(MainActivity.this);
				} else {
					startActivity(new Intent().setClassName(MainActivity.this, classes[position]));
				}
			}
		});
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.home);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Home";
	}
}
