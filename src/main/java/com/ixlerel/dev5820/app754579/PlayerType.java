/*
 * Holds a single constant, STREAM, so there is only one way to play a track.
 */
package com.ixlerel.dev5820.app754579;

/** How the screens play a track. */
public enum PlayerType {
	STREAM
}
