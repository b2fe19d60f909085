package com.main.ads.impl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The tests' ad server on 127.0.0.1: it answers each path with the body it was given (an empty one
 * by default), keeps every request, and becomes the library's ad server at /ads.
 */
public class AdServer {

	public final List<String> mRequests = new CopyOnWriteArrayList<String>();
	private final Map<String, byte[]> mBodies = new ConcurrentHashMap<String, byte[]>();
	private final HttpServer mServer;

	public AdServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			mRequests.add(exchange.getRequestURI().toString());
			byte[] body = mBodies.getOrDefault(exchange.getRequestURI().getPath(), new byte[0]);
			exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		mServer.start();
		System.setProperty(NativeAdsManagerImpl.SERVER_PROPERTY, url("/ads"));
	}

	public String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	public void serve(String path, byte[] body) {
		mBodies.put(path, body);
	}

	/** The ad server's answer, with ' for " and @ for this server's address */
	public void answer(String json) {
		serve("/ads", json.replace('\'', '"').replace("@", url("")).getBytes());
	}

	public int hits(String path) {
		return (int) mRequests.stream().filter(path::equals).count();
	}

	public void awaitHits(String path, int count) {
		idleUntil(() -> hits(path) >= count);
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Runs the main looper's due work until the condition holds; fails after 10 s */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
