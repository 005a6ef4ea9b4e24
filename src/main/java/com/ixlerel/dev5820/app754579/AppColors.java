/*
 * Static helpers that give the theme's primary colour through ThemeUtils and the app's label as
 * the colour's name.
 */
package com.ixlerel.dev5820.app754579;

import android.content.Context;

/** The app's default colour and the name shown with it (the share text falls back to it). */
public final class AppColors {

	private AppColors() {
	}

	/** The theme's primary colour. */
	public static int getDefaultColor(Context context) {
		return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
	}

	/** The name shown for the app's colour: the app's label. */
	public static String getColorName(Context context, int color) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
