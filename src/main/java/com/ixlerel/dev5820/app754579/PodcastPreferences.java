/*
 * Reads the player type, stored by constant name, with STREAM when nothing is stored.
 */
package com.ixlerel.dev5820.app754579;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's playback settings. */
public final class PodcastPreferences {

	static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException if the stored name matches no PlayerType
		// constant.
		return PlayerType.valueOf(name);
	}
}
