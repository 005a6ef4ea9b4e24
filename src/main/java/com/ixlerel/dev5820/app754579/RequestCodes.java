/*
 * Codes start at 1000 and rise by one per call; the atomic counter gives concurrent callers
 * different codes.
 */
package com.ixlerel.dev5820.app754579;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new request code for each PendingIntent, so that one never replaces another. */
public final class RequestCodes {

	private static final AtomicInteger next = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		return next.getAndIncrement();
	}
}
