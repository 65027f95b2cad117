package com.elvator.hurricanes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Serves the station stand-in (stubs/station) on the loopback port that R.string.json_url names,
 * with optional replacements of single files, and waits for the app while Robolectric's clock runs.
 */
public class Station implements AutoCloseable {
	public static final int PORT = 8765;
	/**
	 * Keys are request paths such as "/config.json". The value is served as the body in place of
	 * the file.
	 */
	public final Map<String, String> replaced = new HashMap<String, String>();
	/** Paths answered only once their latch is counted down; after 5 s without it, not found. */
	public final Map<String, CountDownLatch> held = new ConcurrentHashMap<String, CountDownLatch>();
	private final HttpServer server;

	public Station() throws Exception {
		// The port is fixed to match the URL the app loads. A server left open would keep the next
		// test from binding it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File("stubs/station" + path);
			boolean lapsed;
			try {
				// A held path blocks this server thread until its latch is counted down. After 5 s
				// it lapses and answers 404.
				lapsed = held.containsKey(path) && !held.get(path).await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			// Order is lapsed 404, then a replacement, then a file under stubs/station, else 404.
			byte[] body = lapsed ? null : replaced.containsKey(path) ? replaced.get(path).getBytes(StandardCharsets.UTF_8)
					: file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			if (path.endsWith(".png")) {
				exchange.getResponseHeaders().set("Content-Type", "image/png");
			}
			// A length of -1 sends headers only, with no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	@Override
	public void close() {
		// A delay of 0 frees the port at once for the next test.
		server.stop(0);
	}

	/** Starts the app as a launcher tap would, with its manifest's permissions granted. */
	public static ActivityController<MainActivity> launch() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** Launches the app and waits for its first screen after the splash. */
	public static MainActivity launched() throws InterruptedException {
		return waitForScreen(launch().get());
	}

	/** Waits until the activity shows its screen after the splash. */
	public static MainActivity waitForScreen(MainActivity activity) throws InterruptedException {
		waitFor(() -> activity.findViewById(R.id.main).getVisibility() == View.VISIBLE);
		return activity;
	}

	/** Runs the main looper, advancing the clock, until the condition holds or 30 s have passed. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 300 steps of 100 ms make the 30 s of clock.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			run(100);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** Runs the main looper for the given milliseconds of Robolectric's clock. */
	public static void run(long millis) throws InterruptedException {
		// Runs in whole 100 ms steps, so run(150) advances 200 ms.
		for (long ms = 0; ms < millis; ms += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The clock is Robolectric's, but loads run on real threads. The short real sleep lets
			// them progress between steps.
			Thread.sleep(20);
		}
	}
}
