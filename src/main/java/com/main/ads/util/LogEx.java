package com.main.ads.util;

import android.util.Log;

/**
 * The ads library's log, over android.util.Log.
 */
public class LogEx {

	private static final LogEx sInstance = new LogEx();

	public static LogEx getInstance() {
		return sInstance;
	}

	/**
	 * Log an error
	 *
	 * @param tag
	 *            the class that logs
	 * @param message
	 *            what went wrong
	 */
	public void e(final String tag, final String message) {
		Log.e(tag, message);
	}
}
