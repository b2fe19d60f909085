package com.main.ads.easyhttp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.main.ads.util.LogEx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GETs. Each call blocks, so callers run it off the main thread.
 */
public class EasyHttp {

	private static final String TAG = "EasyHttp";
	private static final int TIMEOUT_MS = 15000;

	/**
	 * GET a URL
	 *
	 * @param url
	 *            address to get
	 * @return the body as UTF-8 text
	 * @throws IOException
	 *             when the request fails or the answer is not a 2xx
	 */
	public static String get(final String url) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		download(url, body);
		return body.toString("UTF-8");
	}

	/**
	 * GET a URL into a file
	 *
	 * @param url
	 *            address to get
	 * @param file
	 *            file to write, replaced if it exists
	 */
	public static void downloadFile(final String url, final File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			download(url, out);
		}
	}

	/**
	 * GET an image
	 *
	 * @param url
	 *            address of the image
	 * @param options
	 *            decoding options, or null
	 * @return the decoded image, or null when the request or the decoding fails
	 */
	public static Bitmap downloadBitmap(final String url, final BitmapFactory.Options options) {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			download(url, body);
			return BitmapFactory.decodeByteArray(body.toByteArray(), 0, body.size(), options);
		} catch (Exception e) {
			LogEx.getInstance().e(TAG, "downloadBitmap() catch Exception:" + e);
			return null;
		}
	}

	private static void download(final String url, final OutputStream out) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
		} finally {
			connection.disconnect();
		}
	}
}
