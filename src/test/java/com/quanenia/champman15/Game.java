package com.quanenia.champman15;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Tests' helper: DemoActivity launched from its launcher intent as Robolectric starts it, the
 * engine stand-in's lines since then, and an HTTP server on this machine. Facebook's https
 * addresses are pointed at that server, through Android's own HTTP client, so that nothing leaves
 * the machine.
 */
class Game
{
	static final HttpServer server;
	private static final File LOG = new File("" + System.getenv("CHAMPMAN15_LOG"));

	static
	{
		try
		{
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler()
		{
			@Override
			protected URLConnection openConnection(URL address) throws IOException
			{
				return new URL(null, url(address.getFile()), new com.android.okhttp.HttpHandler()).openConnection();
			}
		});
	}

	static String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static void serve(String path, HttpHandler handler)
	{
		try
		{
			server.removeContext(path);
		}
		catch (IllegalArgumentException e)
		{
		}
		server.createContext(path, handler);
	}

	final long logStart;
	final ActivityController<DemoActivity> controller;
	final DemoActivity activity;
	final DemoRenderer renderer;

	Game()
	{
		this(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.quanenia.champman15"));
	}

	Game(Intent launcher)
	{
		logStart = LOG.length();
		controller = Robolectric.buildActivity(DemoActivity.class, launcher).setup();
		activity = controller.get();
		renderer = ((DemoGLSurfaceView) activity.mGLView).mRenderer;
	}

	/** The GL thread's part: surface created and changed, then frames. */
	void surface(int w, int h)
	{
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, w, h);
	}

	void frames(int count)
	{
		for (int i = 0; i < count; ++i)
			renderer.onDrawFrame(null);
	}

	/** What reached native code since launch, a line each. */
	List<String> engine()
	{
		try
		{
			byte[] all = Files.readAllBytes(LOG.toPath());
			String text = new String(all, (int) logStart, all.length - (int) logStart, StandardCharsets.UTF_8);
			return Arrays.asList(text.split("\n"));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	boolean saw(String line)
	{
		return engine().contains(line);
	}

	/** Waits up to ten seconds for a line, running the main looper's tasks meanwhile. */
	void await(String line)
	{
		until(() -> saw(line));
	}

	static void until(BooleanSupplier condition)
	{
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; )
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
			}
		}
		fail("timed out");
	}
}
