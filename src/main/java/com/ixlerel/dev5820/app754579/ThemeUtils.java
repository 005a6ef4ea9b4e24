/*
 * Every helper reads the theme of the context passed in, so wrap a context with a theme first to
 * read that theme's values.
 */
package com.ixlerel.dev5820.app754579;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from a context's theme. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id the theme gives the attribute (e.g. a style), or 0 when it gives none. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveAttribute follows references; resourceId is 0 when the final value is a literal,
		// not a resource.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context wrap(Context context, int themeRes) {
		// The wrapper applies themeRes on top of the given context, ready for the colour readers
		// below.
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The primary text colour of the (themed) context. */
	public static int getTextColor(Context themed) {
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	/** The secondary text colour of the (themed) context, or primary when it has none. */
	public static int getSecondaryTextColor(Context themed, int primary) {
		return getAttrColor(themed, android.R.attr.textColorSecondary, primary);
	}

	/** The colour the theme gives the attribute (a colour or a colour state list's default). */
	public static int getAttrColor(Context context, int attr) {
		return getAttrColor(context, attr, 0);
	}

	private static int getAttrColor(Context context, int attr, int fallback) {
		// The finally recycles the TypedArray even when getColor throws; an attribute the theme
		// leaves unset gives fallback, which is 0 through getAttrColor.
		android.content.res.TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
