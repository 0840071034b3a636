/*
 * Exercises the renderer's HTTP calls, DCHttpManager and the resource-pack download against
 * handlers on Game's local server. Each test gets a fresh Game with its surface created, because
 * results reach native code on frames; awaitAfterFrames runs one frame per poll until the expected
 * line appears. /echo answers with the method, two headers and the body, and /missing answers 404.
 * /pack sends 140000 of its 200000 bytes and holds the rest until the release latch counts down,
 * which keeps a request under way as long as a test needs.
 */
package com.quanenia.champman15;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** The engine's HTTP, DC HTTP and the resource-pack download, on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest
{
	/**
	 * One header ends in CRLF and the other in a bare LF, so the echo shows that both separators
	 * split the headers.
	 */
	private static final String HEADERS = "X-Club: Rovers\r\nX-Season: 2015\n";
	/**
	 * All 200000 bytes are 'p' once serve has run, so a full body compares equal to a string of
	 * 'p's.
	 */
	private static final byte[] PACK = new byte[200000];
	/**
	 * A new latch for each test instance; a test can swap in another latch to hold a second /pack
	 * request.
	 */
	private CountDownLatch release = new CountDownLatch(1);
	private Game game;

	/**
	 * Content-Length is always body.length while only length bytes are written. /pack therefore
	 * leaves its response short until the rest follows, and /missing sends its one byte.
	 */
	private static void answer(HttpExchange exchange, int status, byte[] body, int length) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body, 0, length);
		exchange.getResponseBody().flush();
	}

	private static void answer(HttpExchange exchange, String body) throws IOException
	{
		// body.length() counts chars, which equals the UTF-8 byte count here because the echoed
		// text is ASCII.
		answer(exchange, 200, body.getBytes(UTF_8), body.length());
		exchange.close();
	}

	@Before
	public void serve()
	{
		game = new Game();
		game.surface(800, 480);
		// Echoes the method, the two headers and the body.
		Game.serve("/echo", exchange -> {
			answer(exchange, "ok " + exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Club") + " "
					+ exchange.getRequestHeaders().getFirst("X-Season") + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
		});
		Game.serve("/missing", exchange -> {
			answer(exchange, 404, new byte[1], 1);
			exchange.close();
		});
		// Sends the first 140000 bytes of the pack, then the rest once released.
		Game.serve("/pack", exchange -> {
			// Blocks this server thread after 140000 bytes until the test releases it.
			answer(exchange, 200, PACK, 140000);
			try
			{
				release.await();
			}
			catch (InterruptedException e)
			{
			}
			exchange.getResponseBody().write(PACK, 140000, PACK.length - 140000);
			exchange.close();
		});
		Arrays.fill(PACK, (byte) 'p');
	}

	private void awaitAfterFrames(String line)
	{
		Game.until(() -> {
			game.frames(1);
			return game.saw(line);
		});
	}

	@Test
	public void engineRequestsReachTheServerAndNativeCode()
	{
		assertTrue(game.renderer.javaHTTPConnection(3, 11, Game.url("/echo"), HEADERS, "kick".getBytes(UTF_8)));
		// The trailing number is the body's length: "ok POST Rovers 2015 kick" is
		// 2+1+4+1+6+1+4+1+4 = 24. A body makes the request a POST.
		awaitAfterFrames("nativeHttpConnectionSuccess 3 11 ok POST Rovers 2015 kick 24");
		assertTrue(game.renderer.javaHTTPConnection(3, 12, Game.url("/echo"), null, null));
		// With no headers or body the request is a GET, and both headers echo as "null". The empty
		// body leaves a double space: "ok GET null null " is 17 characters.
		awaitAfterFrames("nativeHttpConnectionSuccess 3 12 ok GET null null  17");
		assertTrue(game.renderer.javaHTTPConnection(3, 13, Game.url("/missing"), null, null));
		// A 404 reaches native code as a failure carrying only the two ids.
		awaitAfterFrames("nativeHttpConnectionFailure 3 13");
	}

	@Test
	public void allEightSlotsBusyRefusesTheNinth()
	{
		// Each /pack request stalls after 140000 bytes, so all eight stay under way.
		for (int id = 0; id < 8; ++id)
			assertTrue(game.renderer.javaHTTPConnection(1, id, Game.url("/pack"), null, null));
		// The ninth request is refused while all eight are under way.
		assertFalse(game.renderer.javaHTTPConnection(1, 8, Game.url("/echo"), null, null));
		release.countDown();
		// Request 7 gets all 200000 'p's once released. After that delivery the ninth request is
		// accepted.
		awaitAfterFrames("nativeHttpConnectionSuccess 1 7 " + new String(PACK, UTF_8) + " " + PACK.length);
		assertTrue(game.renderer.javaHTTPConnection(1, 8, Game.url("/echo"), null, null));
	}

	@Test
	public void resultsArrivingAtOnceReachNativeCode() throws IOException
	{
		int port;
		// Binding port 0 picks a free loopback port, and closing the socket at once leaves nothing
		// listening there, so every connection to it is refused.
		try (ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress()))
		{
			port = closed.getLocalPort();
		}
		// 300 failures, far more than eight slots, each delivered before the next request starts;
		// the request after them is still accepted.
		for (int id = 0; id < 300; ++id)
		{
			assertTrue(game.renderer.javaHTTPConnection(2, id, "http://127.0.0.1:" + port + "/", null, null));
			awaitAfterFrames("nativeHttpConnectionFailure 2 " + id);
		}
		assertTrue(game.renderer.javaHTTPConnection(2, 300, Game.url("/echo"), null, null));
	}

	@Test
	public void dcRequestsReachTheServerAndNativeCode()
	{
		DCHttpManager manager = game.activity.m_DCHttpManager;
		// The second argument picks the method: 1 gives POST, 2 gives GET and 3 gives PUT, as the
		// echoed lines show.
		int post = manager.request(Game.url("/echo"), 1, HEADERS.getBytes(UTF_8), "kick".getBytes(UTF_8));
		awaitAfterFrames("nativeOnConnectionComplete " + post + " ok POST Rovers 2015 kick 24");
		int get = manager.request(Game.url("/echo"), 2, null, null);
		awaitAfterFrames("nativeOnConnectionComplete " + get + " ok GET null null  17");
		int put = manager.request(Game.url("/echo"), 3, null, "k".getBytes(UTF_8));
		// A one-byte body: "ok PUT null null k" is 18 characters.
		awaitAfterFrames("nativeOnConnectionComplete " + put + " ok PUT null null k 18");
		int missing = manager.request(Game.url("/missing"), 2, null, null);
		awaitAfterFrames("nativeOnConnectionFailed " + missing);
		int cancelled = manager.request(Game.url("/pack"), 2, null, null);
		// A stalled /pack request reports status 0, and after cancel it reports -1.
		assertEquals(0, manager.status(cancelled));
		manager.cancel(cancelled);
		assertEquals(-1, manager.status(cancelled));
	}

	@Test
	public void packDownloadsToStorage() throws IOException
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With storage mounted and no pack yet, the check returns 1.
		assertEquals(1, game.renderer.doesExternalStoragePrivateFileExist());
		assertTrue(game.renderer.javaHTTPDownload(5, 21, Game.url("/pack")));
		release.countDown();
		// The download's success reaches native code with null data and length 0; the bytes go to
		// the file instead.
		awaitAfterFrames("nativeHttpConnectionSuccess 5 21 null 0");
		// A request whose id is the download's slot number is still under way when it closes.
		release = new CountDownLatch(1);
		assertTrue(game.renderer.javaHTTPConnection(5, 0, Game.url("/pack"), null, null));
		// Closing returns true while request 0 still waits on the latch, and that request still
		// completes afterwards.
		assertTrue(game.renderer.closeHTTPConnection());
		release.countDown();
		awaitAfterFrames("nativeHttpConnectionSuccess 5 0 " + new String(PACK, UTF_8) + " " + PACK.length);
		// The path comes back as UTF-8 bytes, and it names packres.bin holding all 200000 bytes.
		File pack = new File(new String(game.renderer.getExternalStoragePrivateFileFilename(), UTF_8));
		assertEquals("packres.bin", pack.getName());
		assertArrayEquals(PACK, Files.readAllBytes(pack.toPath()));
		assertEquals(PACK.length, game.renderer.getExternalStoragePrivateFileSize());
		// After the download the check returns 3.
		assertEquals(3, game.renderer.doesExternalStoragePrivateFileExist());
	}

	@Test
	public void cancelledDownloadDeletesThePartialFile()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		game.renderer.doesExternalStoragePrivateFileExist();
		assertTrue(game.renderer.javaHTTPDownload(5, 22, Game.url("/pack")));
		// A request opened later is over first.
		assertTrue(game.renderer.javaHTTPConnection(5, 23, Game.url("/echo"), null, null));
		// The /echo request finishes while download 22 still waits on the latch.
		awaitAfterFrames("nativeHttpConnectionSuccess 5 23 ok GET null null  17");
		File pack = new File(new String(game.renderer.getExternalStoragePrivateFileFilename(), UTF_8));
		// Waits until the partial file has received some of the first 140000 bytes before
		// cancelling.
		Game.until(() -> pack.length() > 0);
		game.renderer.cancelDownload();
		assertFalse(pack.exists());
		// Releases the stalled server thread so that its handler can end.
		release.countDown();
	}

	@Test
	public void downloadMarkerTellsWhereThePackIs() throws IOException
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed and no marker, the check returns 0.
		assertEquals(0, game.renderer.doesExternalStoragePrivateFileExist());
		// Marker byte 1, with a file present at the path given while storage is removed, makes the
		// check return 2.
		game.renderer.javaWriteRMS("DownloadSuccess", new byte[] { 1 }, 1);
		File internal = new File(new String(game.renderer.getExternalStoragePrivateFileFilename(), UTF_8));
		internal.getParentFile().mkdirs();
		internal.createNewFile();
		assertEquals(2, game.renderer.doesExternalStoragePrivateFileExist());
		internal.delete();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Once storage is mounted and that file is gone, the check returns 1 and rewrites the
		// marker to 0.
		assertEquals(1, game.renderer.doesExternalStoragePrivateFileExist());
		assertEquals(0, game.renderer.javaReadRMS("DownloadSuccess")[0]);
		game.renderer.javaWriteRMS("DownloadSuccess", new byte[] { 2 }, 1);
		// Marker 2 also gives 1, and the size of the absent pack is -1.
		assertEquals(1, game.renderer.doesExternalStoragePrivateFileExist());
		assertEquals(-1, game.renderer.getExternalStoragePrivateFileSize());
	}
}
