/*
 * Drives a self-reposting Runnable on the main looper: start() schedules the first tick one
 * interval later, not at once, and each tick schedules the next for as long as running stays true.
 * A second start() while running posts nothing more.
 */
package com.ixlerel.dev5820.app754579;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread at a fixed interval from start() until stop(): the screens blink the elapsed time with it while paused. */
public class Blinker {

	static final long INTERVAL_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			// Checked before every tick, so a post that was already queued when stop() ran does
			// nothing and is not reposted.
			if (running) {
				tick.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		}
	};

	public Blinker(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, INTERVAL_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
