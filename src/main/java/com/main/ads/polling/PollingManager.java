package com.main.ads.polling;

import com.main.ads.easyhttp.EasyHttp;
import com.main.ads.util.LogEx;

/**
 * Sends the ads' tracking URLs.
 */
public class PollingManager {

	private static final String TAG = "PollingManager";
	private static final PollingManager sInstance = new PollingManager();

	public static PollingManager getInstance() {
		return sInstance;
	}

	/**
	 * Send a tracking URL by a GET on a new thread; a failure is logged
	 *
	 * @param url
	 *            tracking URL
	 */
	public void sendAdEvent(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					EasyHttp.get(url);
				} catch (Exception e) {
					LogEx.getInstance().e(TAG, "sendAdEvent() catch Exception, url=" + url + "; e=" + e);
				}
			}
		}, "adthread").start();
	}
}
