/*
 * Serves status pages from a local HTTP server and runs StreamMetadataTask against it, collecting
 * every listener call into results. The task hands its result over on the main looper, so fetch
 * waits with get and then idles the looper. One test holds back the server's reply on a latch so
 * the task can be cancelled while its request is still open.
 */
package com.ixlerel.dev5820.app754579;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTaskTest {

	private HttpServer server;
	/**
	 * Volatile because the server's own thread reads what the test thread writes.
	 */
	private volatile String page;
	private final CountDownLatch answer = new CountDownLatch(1);
	/**
	 * When set, the handler blocks until the latch is counted down, keeping the request open.
	 */
	private volatile boolean waitForAnswer;
	private final List<DownloadResult> results = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back in streamUrl.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only paths starting with /7.html reach this handler, yet the tests pass the bare stream
		// address, so the parsing test passes only if the task requests /7.html under it.
		server.createContext("/7.html", exchange -> {
			if (waitForAnswer) {
				try {
					answer.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String streamUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void fetch(String url) throws Exception {
		StreamMetadataTask task = new StreamMetadataTask(results::add);
		task.execute(url);
		// get waits for the background work; the listener call is then posted to the main looper
		// and runs only at the idle.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusPageIsParsedIntoTheResult() throws Exception {
		// Only the first six commas split fields, in order current, online, peak, max, unique and
		// bitrate, so the description keeps its own comma.
		page = "<html><body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>";
		fetch(streamUrl() + "/");

		assertEquals(1, results.size());
		DownloadResult result = results.get(0);
		assertEquals(12, result.currentListeners);
		assertEquals(1, result.online);
		assertEquals(40, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(9, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Artist - Song, Part 2", result.getDescription());
	}

	@Test
	public void pageNotInThatFormOrRefusedConnectionGiveNull() throws Exception {
		page = "<html><body>Stream is up</body></html>";
		fetch(streamUrl());

		int closedPort;
		// Binding and then closing gives a port that nothing listens on, so the connection is
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		fetch("http://127.0.0.1:" + closedPort);

		assertEquals(2, results.size());
		// Both failures still call the listener, with null rather than skipping the call.
		assertNull(results.get(0));
		assertNull(results.get(1));
	}

	@Test
	public void cancelledTaskCallsNoListener() throws Exception {
		page = "12,1,40,100,9,128,Song";
		waitForAnswer = true;
		StreamMetadataTask task = new StreamMetadataTask(results::add);
		task.execute(streamUrl());
		// The cancel happens while the handler is blocked; counting down afterwards lets the reply
		// finish.
		task.cancel(true);
		answer.countDown();
		// Polls for up to 500 × 10 ms, idling the looper each time so the task's finish can be
		// delivered.
		for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertTrue(task.isCancelled());
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
		assertTrue(results.isEmpty());
	}
}
