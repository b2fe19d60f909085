package com.main.ads.base;

/**
 * What an app hears of one native ad.
 */
public interface AdListenerBase {

	void onAdLoaded(NativeAdBase ad);

	void onAdClicked(NativeAdBase ad);

	void onError(NativeAdBase ad, AdErrorBase error);
}
