package com.main.ads.base;

/**
 * What a NativeAdsManagerImpl reports when its request ends.
 */
public interface AdsManagerListenerBase {

	void onAdsLoaded();

	void onAdError(AdErrorBase error);
}
