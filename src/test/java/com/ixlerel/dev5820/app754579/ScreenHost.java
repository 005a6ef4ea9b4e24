/*
 * Drives a test's whole life around one screen: the constructor creates both services and
 * registers their binders, open goes through the home screen, settle runs queued service starts
 * after each action, and close tears everything down. controller always points at the current
 * screen; tests may replace it, and close destroys whichever one it holds. settle loops because a
 * service that runs can queue further starts, and the main looper must idle between them so that
 * posted work and callbacks happen in the order a device would give.
 */
package com.ixlerel.dev5820.app754579;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

/**
 * The test host of the player screens: opens a screen from the home screen, gives bindService the
 * app's real AudioService and AudioCacheService, and runs the services the screens start (as a
 * device would) until none is left. Every media source plays 3 minutes. A test's server for a
 * screen's addresses runs here too, and stops with the host.
 */
class ScreenHost {

	static final String PACKAGE = "com.ixlerel.dev5820.app754579";

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio;
	final AudioCacheService cache;
	ActivityController<? extends Activity> controller;
	private HttpServer server;

	ScreenHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		// Only created, never started: start commands come through run so that tests control when
		// they happen.
		audio = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// AudioService is bound with several actions; the cache service with its START action
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(PACKAGE + ".AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
	}

	/** Opens the home screen entry of this title, with these extras, and lets its start-up run. */
	<T extends Activity> T open(String title, Class<T> screen, Intent extras) {
		// setupActivity takes the home screen to resumed, so its list adapter is filled.
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) home.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
			}
		}
		// The screen's intent is the one the home screen's item click started; it is taken off the
		// queue here.
		Intent intent = shadowOf(home).getNextStartedActivity();
		if (extras != null) {
			// Extras merged in here reach the screen's start-up, e.g. AutoPlayTrack in the share
			// tests.
			intent.putExtras(extras);
		}
		// setup runs the screen's lifecycle up to resume; settle then runs the service starts that
		// start-up queued.
		controller = Robolectric.buildActivity(screen, intent).setup();
		settle();
		return screen.cast(controller.get());
	}

	/** Runs every started service intent, then idles the main looper, until nothing is left. */
	void settle() {
		idle();
		Intent next;
		// Pops one started service at a time until the queue is empty, idling after each so
		// callbacks land before the next start.
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			run(next);
			idle();
		}
	}

	private void run(Intent intent) {
		String name = intent.getComponent().getClassName();
		try {
			// The two bound services get their commands on the same instances the screens bind to,
			// so service state and screen state stay consistent.
			if (name.equals(AudioService.class.getName())) {
				audio.onStartCommand(intent, 0, 1);
			} else if (name.equals(AudioCacheService.class.getName())) {
				cache.onStartCommand(intent, 0, 1);
			} else {
				// Any other service gets a fresh instance built for this one intent and destroyed
				// afterwards.
				Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
				ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
				if (controller.get() instanceof IntentService) {
					// onHandleIntent is protected, so it is called by reflection, synchronously on
					// the test thread instead of on a worker thread.
					Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(controller.get(), intent);
				} else {
					controller.startCommand(0, 1);
				}
				controller.destroy();
			}
		} catch (ReflectiveOperationException e) {
			// Turns a reflection failure into a failing test.
			throw new AssertionError(e);
		}
	}

	/** Serves the path on this port (a screen's address) with the text the page gives at each request; null answers 404. */
	void serve(int port, String path, Supplier<String> page) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(path, exchange -> {
			String text = page.get();
			byte[] body = text != null ? text.getBytes(StandardCharsets.UTF_8) : new byte[0];
			// A length of -1 sends a 404 with no body; a 200 carries the UTF-8 bytes of the text.
			exchange.sendResponseHeaders(text != null ? 200 : 404, text != null ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** Long-presses the row and picks the entry of its context menu. */
	void rowMenu(int row, String entry) {
		// The long press opens the row's context dialog; idle lets it show before it is read.
		tracks().getChildAt(row).performLongClick();
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView entries = menu.getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			// Entries are matched by their text; a missing entry fails the test.
			if (entry.equals(entries.getAdapter().getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no menu entry " + entry);
	}

	/** Ends the screen, the services and the server, so that nothing of this test runs on into the next. */
	void close() {
		// Assumes open ran, since controller is only set there.
		controller.pause().stop().destroy();
		audio.onDestroy();
		cache.onDestroy();
		idle();
		if (server != null) {
			server.stop(0);
		}
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen's track list, laid out so that its rows exist. */
	RecyclerView tracks() {
		RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
		// Measures with unspecified specs, then lays out at 1080×1920 so that rows exist as
		// children for getChildAt.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 1080, 1920);
		return recycler;
	}
}
