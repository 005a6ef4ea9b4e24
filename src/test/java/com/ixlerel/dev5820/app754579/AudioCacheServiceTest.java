/*
 * Robolectric tests for the audio cache: each test drives an AudioCacheService or a FileDownloader
 * against a local HttpServer, records the cache's local broadcasts by action suffix, and checks
 * files, cache states and the download notification. Started services run only when
 * runStartedServices calls onHandleIntent on a fresh instance for each queued intent, so a test
 * controls exactly when background work happens. AsyncTasks run inline, and the main looper is
 * idled after each step so that posted callbacks land before the asserts.
 */
package com.ixlerel.dev5820.app754579;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev5820.app754579.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix shared by the action and extra names that the cache broadcasts and reads.
     */
    private static final String X = "com.ixlerel.dev5820.app754579.";
    /**
     * The server returns these bytes for song.mp3, and tests compare downloaded files to them byte
     * for byte.
     */
    private static final byte[] SONG = "ID3 not really an mp3".getBytes();

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Written on the server's threads and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private final List<Intent> events = new ArrayList<>();
    /**
     * Every service built by newService, destroyed in tearDown.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Runs AsyncTask bodies on the calling thread, so their work is done when the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            // Served with an HTML type, to check that a response that is not audio is refused.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("<p/>".getBytes());
            exchange.close();
        });
        // 64 MiB, sent slowly until the client goes away
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // 1024 chunks of 64 KiB make up the 64 MiB; with 5 ms between chunks the send takes
            // over five seconds, which leaves time to cancel mid-download.
            exchange.sendResponseHeaders(200, 64 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1024; i++) {
                    out.write(new byte[64 << 10]);
                    Thread.sleep(5);
                }
            } catch (IOException | InterruptedException e) {
                // the download was stopped
            }
        });
        // A thread per request, so the slow handler cannot hold up requests made while it runs.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // An intent matches only a filter that lists each of its categories, so the filter names
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    private AudioCacheService newService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each started service intent in a new instance of its IntentService, until none is left. */
    private void runStartedServices() throws Exception {
        // onHandleIntent is protected, so it is reached by reflection.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Idles first, so that intents posted to the main looper have been started.
        idle();
        Intent next;
        // Intents started while one is being handled are picked up by the same loop, which ends
        // when the queue is empty.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> type =
                    Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
            // A new instance for each intent, built with that intent and created before handling.
            handle.invoke(Robolectric.buildService(type, next).create().get(), next);
            idle();
        }
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent event : events) {
            // E.g. X + "AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
            actions.add(event.getAction().substring((X + "AudioCache.broadcast.").length()));
        }
        return actions;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Intent downloadIntent(String uri) {
        return new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(X + "extra.FROM_URI", uri);
    }

    private String download(AudioCacheService service, String uri) throws Exception {
        service.onStartCommand(downloadIntent(uri), 0, 1);
        runStartedServices();
        // The path is read even when the download failed, so callers can assert that the file is
        // absent.
        return service.getCachedFilePath(uri);
    }

    @Test
    public void downloadPutsFileInCacheAndAutoplays() throws Exception {
        AudioCacheService service = newService();
        String uri = base + "song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        service.onStartCommand(downloadIntent(uri).putExtra(X + "extra.AUTOPLAY", true)
                .putExtra(X + "extra.AUTOPLAY_INTENT", play), 0, 1);
        // The notification is up as soon as the request is accepted, before the download itself
        // runs.
        assertNotNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        runStartedServices();

        assertEquals("[DOWNLOADING, DOWNLOADED]", actions().toString());
        // The downloader asks the server for audio only.
        assertEquals("audio/*", acceptHeader);
        File file = new File(service.getCachedFilePath(uri));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), events.get(1).getStringExtra(X + "extra.TO_PATH"));
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        // Autoplay shows up as the PendingIntent's broadcast, sent once the download is done.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // the second request finds the file and raises no notification
        events.clear();
        service.onStartCommand(downloadIntent(uri), 0, 2);
        idle();
        assertEquals("[ALREADY_IN_CACHE]", actions().toString());
        // No downloader intent was started for the file already cached.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        AudioCacheService service = newService();
        String slow = base + "slow.mp3";
        // Two requests are queued, the slow one first and then song.mp3; each leaves a
        // started-service intent to pick up.
        service.downloadFile(slow, false, false, null);
        final Intent request = shadowOf(app).getNextStartedService();
        service.downloadFile(base + "song.mp3", false, false, null);
        Intent queued = shadowOf(app).getNextStartedService();
        // One downloader instance handles both the slow request and the cancel, so the cancel
        // reaches the instance doing the work.
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // onHandleIntent blocks for the whole slow transfer, so it runs on its own thread while
        // this thread cancels.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Polls up to 500 × 10 ms, five seconds, idling the main looper between checks so that
        // state changes posted there take effect.
        for (int i = 0; i < 500 && service.getCacheItem(slow).state != CacheState.DOWNLOADING; i++) {
            Thread.sleep(10);
            idle();
        }

        service.cancelDownload(slow);
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel arrives through onStartCommand while the worker is still inside
        // onHandleIntent.
        downloader.onStartCommand(cancel, 0, 3);
        // Waits at most ten seconds for the worker to notice the cancel and return.
        worker.join(10000);
        idle();

        assertEquals(CacheState.CANCELLED, service.getCacheItem(slow).state);
        // The partial file has been removed.
        assertFalse(new File(service.getCachedFilePath(slow)).exists());
        // the cancel was counted once: the queued download still holds the notification
        assertNotNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        // The queued request runs only now, on the test thread.
        downloader.onHandleIntent(queued);
        idle();
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(base + "song.mp3").state);
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void notFoundAndRefusedTypeEndInError() throws Exception {
        AudioCacheService service = newService();
        // missing.mp3 has no server context, so it answers 404; page.mp3 answers with an HTML
        // type.
        for (String uri : new String[] {base + "missing.mp3", base + "page.mp3"}) {
            events.clear();
            String path = download(service, uri);

            assertEquals("[DOWNLOADING, ERROR]", actions().toString());
            Intent error = events.get(1);
            assertEquals(uri, error.getStringExtra(X + "extra.FILE"));
            // The error message names the address that failed.
            assertTrue(error.getStringExtra(X + "extra.ERROR_MESSAGE").contains(uri));
            assertEquals(CacheState.ERROR, service.getCacheItem(uri).state);
            // Nothing is left on disk after either failure.
            assertFalse(new File(path).exists());
        }
        // Failures also take the download notification down.
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = newService();
        String uri = base + "song.mp3";
        File file = new File(download(service, uri));
        events.clear();

        service.onStartCommand(new Intent(X + "AudioCache.action.DELETE").putExtra(X + "extra.FROM_URI", uri), 0, 2);
        idle();

        assertEquals("[DELETED]", actions().toString());
        assertFalse(file.exists());
        assertFalse(service.hasCachedFile(uri));
        // The item stays in the map, back in the READY state.
        assertEquals(CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void deleteFinishedAfterASwitchOrDestroyUpdatesTheCacheThatHeldTheFile() throws Exception {
        AudioCacheService service = newService();
        // Selecting a cache starts service work, which is run before the download.
        service.setCurrentCache("delete_a.dat");
        runStartedServices();
        String uri = base + "song.mp3";
        Intent delete = new Intent(X + "AudioCache.action.DELETE").putExtra(X + "extra.FROM_URI", uri);
        download(service, uri);
        // The delete is started while delete_a.dat is current but runs only after the switch to
        // delete_b.dat.
        service.onStartCommand(delete, 0, 2);
        service.setCurrentCache("delete_b.dat");
        runStartedServices();

        // The file is dropped from the index that held it, and the service's new current cache has
        // no item for it.
        assertFalse(AudioCacheService.getCache("delete_a.dat").hasFile(uri));
        assertFalse(service.containsItem(uri));

        // the delete ends after the service is gone
        download(service, uri);
        service.onStartCommand(delete, 0, 3);
        // Removed from the list so that tearDown does not destroy it a second time.
        services.remove(0).destroy();
        idle();
        assertFalse(AudioCacheService.getCache("delete_b.dat").hasFile(uri));
    }

    @Test
    public void downloadIntoAFolderTakesTheFileNameFromTheAddress() throws Exception {
        File folder = new File(app.getCacheDir(), "music");
        assertTrue(folder.mkdirs());
        // TO_PATH names a folder here, not a file.
        Intent request = new Intent().putExtra(X + "extra.FROM_URI", base + "song.mp3")
                .putExtra(X + "extra.TO_PATH", folder.getPath());
        // The downloader runs directly, with no AudioCacheService involved.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);

        assertArrayEquals(SONG, Files.readAllBytes(new File(folder, "song.mp3").toPath()));
    }

    @Test
    public void currentCacheIsSavedAndLoadedBackByANewService() throws Exception {
        AudioCacheService first = newService();
        String uri = base + "song.mp3";
        String path = download(first, uri);
        // the unnamed cache's items go into the first named one, which is saved when it is left
        first.setCurrentCache("saved_cache.dat");
        runStartedServices();
        first.setCurrentCache("other_cache.dat");
        runStartedServices();
        // Leaving saved_cache.dat wrote it to the app's files directory.
        assertTrue(app.getFileStreamPath("saved_cache.dat").exists());
        AudioCacheService.registerCache("saved_cache.dat", null);

        AudioCacheService second = newService();
        second.setCurrentCache("saved_cache.dat");
        runStartedServices();

        CacheItem item = second.getCacheItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheState.DOWNLOADED, item.state);
        // The path rebuilt from the loaded item's file name equals the path the first service
        // recorded.
        assertEquals(path, second.getCachedFilePath(item.fileName));
    }

    @Test
    public void downloadFinishedAfterASwitchIsRecordedInItsOwnCache() throws Exception {
        AudioCacheService service = newService();
        service.setCurrentCache("first_cache.dat");
        runStartedServices();
        String uri = base + "song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Autoplay is requested with the play intent, and the cache is switched before the
        // download runs.
        service.downloadFile(uri, false, true, play);
        service.setCurrentCache("second_cache.dat");
        events.clear();
        runStartedServices();

        // (the other event is the ERROR of the second index, which has no file yet)
        assertEquals(1, java.util.Collections.frequency(actions(), "DOWNLOADED"));
        // The finished download is recorded in first_cache.dat, the cache that was current when it
        // was requested, not in the new one.
        assertTrue(AudioCacheService.getCache("first_cache.dat").hasFile(uri));
        assertFalse(service.containsItem(uri));
        // The play broadcast went out exactly once.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void mergeAndDeleteCacheMergesOneIndexIntoAnother() throws Exception {
        AudioCacheService first = newService();
        first.setCurrentCache("old_cache.dat");
        runStartedServices();
        String oldUri = base + "song.mp3";
        download(first, oldUri);
        // Destroying the first service and running what it left queued leaves old_cache.dat on
        // disk for the merge.
        services.remove(0).destroy();
        runStartedServices();
        AudioCacheService.registerCache("old_cache.dat", null);

        AudioCacheService second = newService();
        second.setCurrentCache("new_cache.dat");
        runStartedServices();
        // An item that only the new cache holds, to show that the merge keeps it.
        second.setItemStatus(base + "other.mp3", CacheState.QUEUED);
        events.clear();
        second.mergeAndDeleteCache("old_cache.dat");
        runStartedServices();

        // The merge reports a single LOADED event.
        assertEquals("[LOADED]", actions().toString());
        assertTrue(second.hasCachedFile(oldUri));
        assertEquals(CacheState.QUEUED, second.getCacheItem(base + "other.mp3").state);
        // The merged index file is deleted.
        assertFalse(app.getFileStreamPath("old_cache.dat").exists());
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        newService();
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each removal as "key success".
        AudioCacheMap map = new AudioCacheMap(2, (key, fullPath, success) -> deleted.add(key + " " + success));
        map.setDownloaded("a", true);
        File file = new File(map.getFilePath("a"));
        // A real file for a, so its removal can be checked on disk.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setStatus("b", CacheState.QUEUED);
        // Reading a makes it the most recently used, leaving b the least recent.
        map.getItem("a");

        // Adding c removes b; b had no file, and no removal is recorded for it.
        map.setStatus("c", CacheState.QUEUED);
        assertFalse(map.contains("b"));
        // Adding d removes a, now the least recent, together with its file, and the removal is
        // reported as successful.
        map.setStatus("d", CacheState.QUEUED);

        assertFalse(map.contains("a"));
        assertFalse(file.exists());
        assertEquals("[a true]", deleted.toString());
    }
}
