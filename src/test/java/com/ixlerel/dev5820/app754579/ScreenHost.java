package com.ixlerel.dev5820.app754579;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;

/**
 * The test host of the player screens: opens a screen from the home screen, gives bindService the
 * app's real AudioService and AudioCacheService, and runs the services the screens start (as a
 * device would) until none is left. Every media source plays 3 minutes.
 */
class ScreenHost {

	static final String PACKAGE = "com.ixlerel.dev5820.app754579";

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio;
	final AudioCacheService cache;
	ActivityController<? extends Activity> controller;

	ScreenHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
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
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) home.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
			}
		}
		Intent intent = shadowOf(home).getNextStartedActivity();
		if (extras != null) {
			intent.putExtras(extras);
		}
		controller = Robolectric.buildActivity(screen, intent).setup();
		settle();
		return screen.cast(controller.get());
	}

	/** Runs every started service intent, then idles the main looper, until nothing is left. */
	void settle() {
		idle();
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			run(next);
			idle();
		}
	}

	private void run(Intent intent) {
		String name = intent.getComponent().getClassName();
		try {
			if (name.equals(AudioService.class.getName())) {
				audio.onStartCommand(intent, 0, 1);
			} else if (name.equals(AudioCacheService.class.getName())) {
				cache.onStartCommand(intent, 0, 1);
			} else {
				Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
				ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
				if (controller.get() instanceof IntentService) {
					Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(controller.get(), intent);
				} else {
					controller.startCommand(0, 1);
				}
				controller.destroy();
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Ends the screen and the services, so that nothing of this test runs on into the next. */
	void close() {
		controller.pause().stop().destroy();
		audio.onDestroy();
		cache.onDestroy();
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen's track list, laid out so that its rows exist. */
	RecyclerView tracks() {
		RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
		recycler.measure(0, 0);
		recycler.layout(0, 0, 1080, 1920);
		return recycler;
	}
}
