package com.main.svr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.main.ads.impl.NativeAdInfo;
import com.main.ads.polling.ApkManager;
import com.main.ads.polling.PollingManager;

import java.util.ArrayList;

/**
 * The in-app landing page of an ad.
 * <p>
 * Extras: url, the page; title; openurls, sent when the page opens; downloadurls, reported when
 * the page starts a download. installurls and activeurls are passed along unread.
 */
public class MActivity extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		setTitle(intent.getStringExtra("title"));

		WebView webView = new WebView(this);
		// Links open inside this page.
		webView.setWebViewClient(new WebViewClient());
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				NativeAdInfo info = new NativeAdInfo();
				info.mIntent = url;
				info.mDownloadEventUrls = intent.getStringArrayListExtra("downloadurls");
				ApkManager.getInstance().downloadApk(info);
			}
		});
		setContentView(webView);
		webView.loadUrl(intent.getStringExtra("url"));

		ArrayList<String> openUrls = intent.getStringArrayListExtra("openurls");
		if (openUrls != null) {
			for (String url : openUrls) {
				PollingManager.getInstance().sendAdEvent(url);
			}
		}
	}
}
