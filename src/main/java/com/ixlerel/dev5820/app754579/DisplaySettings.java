/*
 * Reads two grid settings from the default SharedPreferences under the key constants here; when
 * nothing is stored, auto columns are on and the column width is 600 pixels.
 */
package com.ixlerel.dev5820.app754579;

import android.content.Context;
import android.preference.PreferenceManager;

/** Grid display settings, kept in the default SharedPreferences. */
public final class DisplaySettings {

	static final String KEY_AUTO_COLUMNS = "auto_columns";
	static final String KEY_COLUMN_WIDTH = "column_width";

	private DisplaySettings() {
	}

	public static boolean isAutoColumnsEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_AUTO_COLUMNS, true);
	}

	/** The wanted column width in pixels. */
	public static int getColumnWidth(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_COLUMN_WIDTH, 600);
	}
}
