package com.main.ads.polling;

import android.net.Uri;
import android.os.Environment;

import com.main.ads.easyhttp.EasyHttp;
import com.main.ads.impl.NativeAdInfo;
import com.main.ads.util.LogEx;

import java.io.File;

/**
 * Downloads the APKs of download ads.
 */
public class ApkManager {

	private static final String TAG = "ApkManager";
	private static final ApkManager sInstance = new ApkManager();

	public static ApkManager getInstance() {
		return sInstance;
	}

	/**
	 * On a new thread, report the ad's download URLs, then save the file at its mIntent into the
	 * Downloads folder, named by the URL's last path segment; a failure is logged
	 *
	 * @param info
	 *            the download ad
	 */
	public void downloadApk(final NativeAdInfo info) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (info.mDownloadEventUrls != null) {
						for (String url : info.mDownloadEventUrls) {
							PollingManager.getInstance().sendAdEvent(url);
						}
					}
					File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					dir.mkdirs();
					EasyHttp.downloadFile(info.mIntent, new File(dir, Uri.parse(info.mIntent).getLastPathSegment()));
				} catch (Exception e) {
					LogEx.getInstance().e(TAG, "downloadApk() catch Exception, url=" + info.mIntent + "; e=" + e);
				}
			}
		}, "adthread").start();
	}
}
