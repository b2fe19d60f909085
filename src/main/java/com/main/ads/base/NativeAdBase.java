/*
 * Declares what an app does with one native ad: set its listener, load it, read its texts, images
 * and video, register views for clicks, report when it is shown, and destroy it.
 */
package com.main.ads.base;

import android.view.View;
import android.widget.ImageView;

/**
 * A native ad that an app loads, shows and reports.
 */
public interface NativeAdBase {

	Object getObject();

	void setAdListener(AdListenerBase listener);

	void requestAdCoverImageSize(int rwidth, int rheight);

	String getAdSocialContext();

	String getAdCallToAction();

	String getAdTitle();

	String getAdBody();

	ImageBase getAdIcon();

	ImageBase getAdCoverImage();

	boolean isVideoAd();

	VideoBase getVideoRes();

	void registerViewForInteraction(View view);

	/**
	 * The views listed after the first are the ones that take clicks.
	 */
	void registerViewForInteraction(View view, View... views);

	void addTestDevice(String deviceHash);

	void unregisterView();

	void downloadAndDisplayImage(ImageBase image, ImageView imageView);

	void adShowing(boolean isShow);

	void loadAd();

	void destroy();

	String getPlacementId();

	String getProviderName();
}
