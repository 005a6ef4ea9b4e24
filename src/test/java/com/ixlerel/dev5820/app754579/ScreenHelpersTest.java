/*
 * Unit checks of TimeFormatter's output and Blinker's start/stop ticking on the main looper.
 */
package com.ixlerel.dev5820.app754579;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

	@Test
	public void formatShowsMinutesSecondsAndHoursFromOneHour() {
		assertEquals("0:00", TimeFormatter.format(0));
		// 65999 ms gives 65 whole seconds and shows as 1:05; the leftover milliseconds are
		// dropped, not rounded.
		assertEquals("1:05", TimeFormatter.format(65_999));
		// 3609000 ms is 1 h, 0 min, 9 s, so an hour field appears and the minutes are padded to
		// two digits.
		assertEquals("1:00:09", TimeFormatter.format(3_609_000));
	}

	@Test
	public void blinkerTicksFromStartUntilStop() {
		AtomicInteger ticks = new AtomicInteger();
		Blinker blinker = new Blinker(ticks::incrementAndGet);
		blinker.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * Blinker.INTERVAL_MS));
		// Three intervals of simulated time give exactly three ticks.
		assertEquals(3, ticks.get());
		blinker.stop();
		// After stop, further time adds no ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * Blinker.INTERVAL_MS));
		assertEquals(3, ticks.get());
	}
}
