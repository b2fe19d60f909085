package com.main.ads.impl;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.main.ads.base.AdErrorBase;
import com.main.ads.base.AdsManagerListenerBase;
import com.main.ads.base.NativeAdBase;
import com.main.ads.easyhttp.EasyHttp;
import com.main.ads.util.LogEx;

import java.util.ArrayList;

/**
 * Loads native ads from the ad server.
 * <p>
 * The server's address is the system property com.main.ads.server; by default it is the stand-in
 * server of stubs/ on this machine.
 */
public class NativeAdsManagerImpl {

	private static final String TAG = "NativeAdsManagerImpl";
	public static final String SERVER_PROPERTY = "com.main.ads.server";
	private static final String DEFAULT_SERVER = "http://127.0.0.1:8080/ads.json";

	private final Context mContext;
	private final String mAppId;
	private final String mPlacementId;
	private final int mCount;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private String mChannel;
	private int mRWidth = -1;
	private int mRHeight = -1;
	private AdsManagerListenerBase mListener;
	private ArrayList<NativeAdImpl> mNativeAds = new ArrayList<NativeAdImpl>();

	public NativeAdsManagerImpl(final Context context, final String appId, final String placementId, final int count) {
		mContext = context;
		mAppId = appId;
		mPlacementId = placementId;
		mCount = count;
	}

	public void setChannel(final String channel) {
		mChannel = channel;
	}

	/**
	 * Request the desired cover image size; -1 means none
	 */
	public void requestAdsCoverImageSize(final int rwidth, final int rheight) {
		mRWidth = rwidth;
		mRHeight = rheight;
	}

	public void setListener(final AdsManagerListenerBase listener) {
		mListener = listener;
	}

	/**
	 * Ask the ad server for ads on a new thread. The listener hears on the main thread:
	 * onAdsLoaded(), or onAdError() with NETWORK_ERROR when the request or its answer fails and
	 * NO_FILL when the answer gives no ad.
	 */
	public void loadAds() {
		Uri.Builder request = Uri.parse(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER)).buildUpon()
				.appendQueryParameter("app_id", mAppId)
				.appendQueryParameter("placement_id", mPlacementId)
				.appendQueryParameter("count", String.valueOf(mCount));
		if (mChannel != null) {
			request.appendQueryParameter("channel", mChannel);
		}
		final String url = request.appendQueryParameter("width", String.valueOf(mRWidth))
				.appendQueryParameter("height", String.valueOf(mRHeight)).build().toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<NativeAdImpl> ads = new ArrayList<NativeAdImpl>();
				AdErrorBase error = null;
				try {
					NativeAdResponse response = new NativeAdResponse();
					response.transFromMainAdResponse(MainAdResponse.parse(EasyHttp.get(url)));
					for (NativeAdInfo info : response.nativeAdInfos) {
						ads.add(new NativeAdImpl(mContext, mAppId, mPlacementId, info));
					}
					if (ads.isEmpty()) {
						error = AdErrorImpl.NO_FILL;
					}
				} catch (Exception e) {
					LogEx.getInstance().e(TAG, "loadAds() catch Exception, url=" + url + "; e=" + e);
					error = AdErrorImpl.NETWORK_ERROR;
				}
				final AdErrorBase result = error;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// After destroy() there is no listener, and the late answer is dropped.
						if (mListener != null) {
							mNativeAds.addAll(ads);
							if (result == null) {
								mListener.onAdsLoaded();
							} else {
								mListener.onAdError(result);
							}
						}
					}
				});
			}
		}, "adthread").start();
	}

	/**
	 * Hand out the next loaded ad
	 *
	 * @return the next ad, or null when none is left
	 */
	public NativeAdBase nextNativeAd() {
		return mNativeAds.isEmpty() ? null : mNativeAds.remove(0);
	}

	/**
	 * Drop the loaded ads and the listener
	 */
	public void destroy() {
		mNativeAds.clear();
		mListener = null;
	}
}
