package com.main.ads.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.main.ads.base.AdErrorBase;
import com.main.ads.base.AdListenerBase;
import com.main.ads.base.AdsManagerListenerBase;
import com.main.ads.base.ImageBase;
import com.main.ads.base.NativeAdBase;
import com.main.ads.base.VideoBase;
import com.main.ads.easyhttp.EasyHttp;
import com.main.ads.polling.ApkManager;
import com.main.ads.polling.PollingManager;
import com.main.ads.util.LogEx;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * NativeAd manage
 * <p>
 * This class implements NativeAdBase, AdsManagerListenerBase
 */
public class NativeAdImpl implements NativeAdBase, View.OnClickListener, AdsManagerListenerBase {

	private static final String TAG = "NativeAdImpl";
	private static final String PROVIDER_NAME = "main";

	private Context mContext;
	private String mPlacementId;
	private String mAppId;

	private NativeAdsManagerImpl mNativeAdsManagerImpl = null;
	private HashSet<View> mViewForInteractionSet = new HashSet<View>();
	private NativeAdInfo mNativeAdInfo = null;
	private AdListenerBase mListener;

	private boolean mIsShowing = false;
	private boolean mIsClicked = false;
	private PollingShowEventHandler mDelayPollingHandler = null;

	private int mRWidth = -1;
	private int mRHeight = -1;
	
	private String mChannel;

	/**
	 * Polling event handler.
	 *
	 * It send some event report for polling.
	 */
	private class PollingShowEventHandler extends Handler{
		/**
		 * Runs on the Looper of the thread that first called adShowing(true). arg1 is the show
		 * checkpoint, in milliseconds since display started, whose URLs are due now.
		 */
		@Override
		public void handleMessage(Message msg) {
			if (mNativeAdInfo!=null) {
				try {
					int time = msg.arg1;
					// Each URL due at this checkpoint is sent once; null or empty entries are
					// skipped.
					ArrayList<String> urls = mNativeAdInfo.getShowPollingUrls(time);
					if (urls!=null && urls.size()>0) {
						for(String url : urls) {
							if (url!=null && url.length()>0) {
								PollingManager.getInstance().sendAdEvent(url);
							}
						}
					}

					// The delay is measured from this checkpoint, not from the start of display.
					// For example, with checkpoints at 0 and 1000 ms, the message for 0 fires at
					// once and schedules 1000 with a 1000 ms delay.
					int nexttime = mNativeAdInfo.getNextShowCheckTime(time);
					if (nexttime>=0) {
						int delay = nexttime - time;
						if (delay>=0) {
							Message m = this.obtainMessage(0,nexttime, 0);
							this.sendMessageDelayed(m, delay);
						}
					}
				}catch(Exception e) {
					// An exception here stops the chain, so no later checkpoint is scheduled for
					// this display.
					LogEx.getInstance().e(TAG, "deal msg catch Exception:"+e);
				}
			}
		}
	}

	public NativeAdImpl(final Context context, final String appid, final String placementId) {
		mContext = context;
		mPlacementId = placementId;
		mAppId = appid;
	}

	public NativeAdImpl(final Context context, final String appid, final String placementId, final NativeAdInfo nativeAdInfo) {
		mContext = context;
		mPlacementId = placementId;
		mAppId = appid;
		mNativeAdInfo = nativeAdInfo;
	}

	public NativeAdImpl(final NativeAdImpl other) {
		// Copies only context, ids and ad data. Listener, manager, channel, size and view state
		// start at their defaults.
		clone(other);
	}

	/**
	 * Copy the fields of another ad into this one.
	 *
	 * @param other
	 *            copy object
	 */
	public void clone(final NativeAdImpl other) {
		mContext = other.mContext;
		mPlacementId = other.mPlacementId;
		mAppId = other.mAppId;
		mNativeAdInfo = other.mNativeAdInfo;
	}
	
	@Override
	public Object getObject() {
		return this;
	}

	/**
	 * Set the ad listener for this ad
	 * 
	 * @param listener
	 */
	@Override
	public void setAdListener(final AdListenerBase listener) {
		mListener = listener;
	}

	/**
	 * Request the desired cover image size
	 * 
	 * @param rwidth
	 *            desired image width
	 * @param rheight
	 *            desired image height
	 */
	@Override
	public void requestAdCoverImageSize(final int rwidth, final int rheight) {
		// Kept so that loadAd() can pass the size to a manager created later; -1 means no size was
		// requested.
		mRWidth = rwidth;
		mRHeight = rheight;
		if (mNativeAdsManagerImpl!=null) {
			mNativeAdsManagerImpl.requestAdsCoverImageSize(rwidth, rheight);
		}
	}

	/**
	 * A description of the ad
	 * 
	 * @return
	 */
	@Override
	public String getAdSocialContext() {
		return (mNativeAdInfo != null) ? mNativeAdInfo.mAdSocialContext : null;
	}

	/**
	 * An implicit call to action for the ad e.g. "Install Now!"
	 * 
	 * @return
	 */
	@Override
	public String getAdCallToAction() {
		return (mNativeAdInfo != null) ? mNativeAdInfo.mAdCallToAction : null;
	}

	/**
	 * The title of the ad
	 * 
	 * @return
	 */
	@Override
	public String getAdTitle() {
		return (mNativeAdInfo != null) ? mNativeAdInfo.mAdTitle : null;
	}

	/**
	 * The body text of the ad
	 * 
	 * @return
	 */
	@Override
	public String getAdBody() {
		return (mNativeAdInfo != null) ? mNativeAdInfo.mAdBody : null;
	}

	/**
	 * The icon of the ad
	 * 
	 * @return
	 */
	@Override
	public ImageBase getAdIcon() {
		return (mNativeAdInfo != null) ? mNativeAdInfo.mAdIcon : null;
	}

	/**
	 * The cover image of the ad
	 *
	 * @return
	 */
	@Override
	public ImageBase getAdCoverImage() {
		// A video's cover takes precedence over the plain cover image, and a new ImageImpl is
		// built on every call.
		ImageImpl img = null;
		if (mNativeAdInfo == null) {
			img = null;
		} else if (mNativeAdInfo.mVideo!=null) {
			img = new ImageImpl();
			img.url = mNativeAdInfo.mVideo.mCoverImgUrl;
			img.width = mNativeAdInfo.mVideo.mWidth;
			img.height = mNativeAdInfo.mVideo.mHeight;
		} else {
			img = mNativeAdInfo.mAdCoverImage;
		}
		return img;
	}

	/**
	 * Check if component ad is a video ad
	 * 
	 * @return true:is video ad
	 */
	@Override
	public boolean isVideoAd() {
		return (mNativeAdInfo != null) && (mNativeAdInfo.mVideo != null);
	}

	/**
	 * If Video ad, get video resource
	 * 
	 * @return video resource
	 */
	@Override
	public VideoBase getVideoRes() {
		return (mNativeAdInfo != null) ? mNativeAdInfo.mVideo : null;
	}

	/**
	 * Registers ad view for user interaction. It is necessary to call this
	 * method to register your ad Views. Only register Views that should be
	 * clickable.
	 * 
	 * 
	 * @param view
	 *            - container view that wraps all ad Views
	 */
	@Override
	public void registerViewForInteraction(final View view) {
		if (view != null) {
			// Drops listeners from any earlier registration so that old views no longer report
			// clicks for this ad.
			unregisterView();
			// Made clickable first so that findViews() includes the container itself along with
			// its clickable descendants.
			view.setClickable(true);
			findViews(mViewForInteractionSet, view);
			for (View child : mViewForInteractionSet) {
				child.setOnClickListener(this);
			}
		}
	}

	/**
	 * Registers ad view for user interaction. It is necessary to call this
	 * method to register your ad Views. Only register Views that should be
	 * clickable.
	 * 
	 * @param view
	 *            - container view that wraps all ad Views
	 * @param views
	 *            - list of clickable views
	 */
	@Override
	public void registerViewForInteraction(final View view, final View... views) {
		// Unlike the single-argument form, the container gets no listener here; only the listed
		// views do.
		if (view != null) {
			unregisterView();
			for (View child : views) {
				child.setOnClickListener(this);
				mViewForInteractionSet.add(child);
			}
		}
	}

	/**
	 * adapter to add interface, do nothing here
	 */
	@Override
	public void addTestDevice(final String deviceHash) {
	}

	/**
	 * Unregisters ad View after user interaction
	 */
	@Override
	public void unregisterView() {
		for (View view : mViewForInteractionSet) {
			view.setOnClickListener(null);
		}
		mViewForInteractionSet.clear();
	}

	/**
	 * Helper function for downloading and displaying NativeAd's icon and cover
	 * image. The image is downloaded on a worker thread and then set to the
	 * View that passed as parameter
	 * 
	 * @param image
	 *            - image to download
	 * @param imageView
	 *            - image view to display downloaded image
	 */
	@Override
	public void downloadAndDisplayImage(final ImageBase image, final ImageView imageView) {
		if (imageView != null && image != null) {
			try {
				String url = image.getUrl();
				if (url!=null) {
					url = url.trim();
					final String imgurl = url;
					// Starts one new thread per call, and the download runs off the caller's
					// thread.
					Thread workthread = new Thread(new Runnable() {
						@Override
						public void run() {
							Bitmap bmp = EasyHttp.downloadBitmap(imgurl, null);
							// A view with no parent is skipped, so a view detached during the
							// download is not updated.
							if (bmp!=null && imageView.getParent()!=null) {
								// The bitmap is set through post() so that the view is only
								// changed on its UI thread.
								imageView.post(new Runnable() {
									@Override
									public void run() {
										imageView.setImageBitmap(bmp);
									}								
								});
							}
						}
					}, "adthread");
					workthread.start();
				}
			} catch (Exception e) {
				LogEx.getInstance().e(TAG, "downloadAndDisplayImage() catch Exception:" + e);
			}
		}
	}

	/**
	 * Manual notification of ads status
	 * 
	 * @param isShow
	 */
	@Override
	public void adShowing(boolean isShow) {
		if (mNativeAdInfo!=null) {
			if (isShow) {
				// Only the change from hidden to showing starts the schedule, so repeated true
				// calls do not send duplicate events.
				if (mIsShowing==false) {
					mIsShowing = isShow;
					// Passing -1 asks for the first checkpoint. Its value is used directly as the
					// delay because the elapsed time is counted from now.
					int time = mNativeAdInfo.getNextShowCheckTime(-1);
					if (time>=0) {
						if (mDelayPollingHandler==null) {
							mDelayPollingHandler = new PollingShowEventHandler();
						}
						Message msg = mDelayPollingHandler.obtainMessage(0, time, 0);
						mDelayPollingHandler.sendMessageDelayed(msg, time);
					}
				}
			} else {
				// Hiding removes the pending checkpoint, so the next show starts again from the
				// first checkpoint.
				if (mIsShowing==true) {
					mIsShowing = isShow;
					if (mDelayPollingHandler!=null) {
						mDelayPollingHandler.removeMessages(0);
					}
				}
			}
		}
	}

	public void setChannel(String channelId) {
		mChannel = channelId;
	}

	/**
	 * Start loading a NativeAd
	 */
	@Override
	public void loadAd() {
		if (mPlacementId != null && mPlacementId.length() > 0) {
			// The manager is asked for exactly one ad. The size and channel are set before
			// loadAds() so that the request carries them.
			mNativeAdsManagerImpl = new NativeAdsManagerImpl(mContext, mAppId, mPlacementId, 1);

			mNativeAdsManagerImpl.setChannel(mChannel);
			mNativeAdsManagerImpl.requestAdsCoverImageSize(mRWidth, mRHeight);
			mNativeAdsManagerImpl.setListener(this);
			mNativeAdsManagerImpl.loadAds();
		} else {
			LogEx.getInstance().e(TAG, "loadAd(), param invalided! id=" + mPlacementId);
			try {
				if (mListener!=null) {
					// A null or empty placement id is reported through onError instead of starting
					// a load.
					mListener.onError(this, AdErrorImpl.PARAM_ERROR);
				}
			} catch (Exception e) {
				LogEx.getInstance().e(TAG, "Listener.onError() catch Exception:"+e);
			}
		}
	}

	/**
	 * Destroy this NativeAd
	 */
	@Override
	public void destroy() {
		// Once mNativeAdInfo is null, onClick() and adShowing() do nothing until new ad data is
		// cloned in.
		if (mNativeAdsManagerImpl != null) {
			mNativeAdsManagerImpl.destroy();
			mNativeAdsManagerImpl = null;
		}
		if(mDelayPollingHandler!=null){
			mDelayPollingHandler.removeMessages(0);
			mDelayPollingHandler = null;
		}
		mNativeAdInfo = null;
		mViewForInteractionSet.clear();
		mListener = null;
		mIsShowing = false;
		mIsClicked = false;
	}

	/**
	 * Get NativeAd's placement ID
	 * 
	 * @return NativeAd's placement ID
	 */
	@Override
	public String getPlacementId() {
		return mPlacementId;
	}

	/**
	 * event
	 * 
	 * @param v
	 */
	@Override
	public void onClick(final View v) {
		if (mNativeAdInfo != null) {
			try {
				if (mListener != null) {
					// The steps run in this order. An exception in the listener or in
					// executeIntent() skips the click tracking.
					mListener.onAdClicked(this);
				}

				executeIntent();

				pollingClickEvent();
			} catch (Exception e) {
				LogEx.getInstance().e(TAG, "onClick() catch Exception:" + e);
			}
		}
	}

	/**
	 * do click intent
	 */
	private void executeIntent() {
		Intent intent = null;
		Intent intentTmp = null;
		try {
			if (mNativeAdInfo.mIntent!=null && mNativeAdInfo.mIntent.length()>0) {
				// For interaction type 1 the click only hands the ad to the APK downloader, and no
				// activity is started.
				if (mNativeAdInfo.mInteractionType==1) {
					ApkManager.getInstance().downloadApk(mNativeAdInfo);
					return;
				}
				try {
					intentTmp = new Intent();
					// The in-app activity is tried first, with the tracking URL lists as extras;
					// empty lists are left out.
					intentTmp.setClassName(mContext.getPackageName(), "com.main.svr.MActivity");
					intentTmp.setAction(Intent.ACTION_VIEW);
					intentTmp.putExtra("url", mNativeAdInfo.mIntent);
					intentTmp.putExtra("title", mNativeAdInfo.mAdTitle);
					intentTmp.putExtra("body", mNativeAdInfo.mAdBody);
					if (mNativeAdInfo.mDownloadEventUrls!=null && mNativeAdInfo.mDownloadEventUrls.size()>0) {
						intentTmp.putStringArrayListExtra("downloadurls", mNativeAdInfo.mDownloadEventUrls);
					}
					if (mNativeAdInfo.mInstallEventUrls!=null && mNativeAdInfo.mInstallEventUrls.size()>0) {
						intentTmp.putStringArrayListExtra("installurls", mNativeAdInfo.mInstallEventUrls);
					}
					if (mNativeAdInfo.mActiveEventUrls!=null && mNativeAdInfo.mActiveEventUrls.size()>0) {
						intentTmp.putStringArrayListExtra("activeurls", mNativeAdInfo.mActiveEventUrls);
					}
					if (mNativeAdInfo.mOpenEventUrls!=null && mNativeAdInfo.mOpenEventUrls.size()>0) {
						intentTmp.putStringArrayListExtra("openurls", mNativeAdInfo.mOpenEventUrls);
					}
					// Needed because mContext may not be an Activity.
					intentTmp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intentTmp);
				}catch (Exception e) {
					// fall back to launching the ad link itself
					try {
						// Clearing component and selector and adding BROWSABLE keeps the parsed
						// link from naming a specific target, so it only resolves to browsable
						// activities.
						intent = Intent.parseUri(mNativeAdInfo.mIntent, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					} catch (Exception e1) {
						// the link cannot be opened, ignore
					}
				}
			}
		} catch (Exception e) {
			LogEx.getInstance().e(TAG, "executeIntent() catch Exception, intent=" + intent + "; e=" + e);
		}
	}

	/**
	 * Polling click event
	 */
	private void pollingClickEvent() {
		// Click URLs are sent only on the first click. The flag is reset only by destroy().
		if (mIsClicked==false) {
			mIsClicked = true;

			try {
				if (mNativeAdInfo!=null && mNativeAdInfo.mClickEventUrls.size()>0) {
					for (String url : mNativeAdInfo.mClickEventUrls) {
						PollingManager.getInstance().sendAdEvent(url);
					}
				}
			}catch (Exception e) {
				LogEx.getInstance().e(TAG, "pollingClickEvent() catch Exception:"+e);
			}
		}
	}

	/**
	 * Called when the manager has loaded the ad
	 *
	 */
	@Override
	public void onAdsLoaded() {
		try {
			// The listener receives this object rather than the manager's copy, so the caller's
			// reference holds the loaded data. Any exception, such as a missing next ad, is logged
			// and onAdLoaded is not called.
			NativeAdImpl nativeAd = (NativeAdImpl) mNativeAdsManagerImpl.nextNativeAd();
			clone(nativeAd);
			if (mListener != null) {
				mListener.onAdLoaded(this);
			}
		} catch (Exception e) {
			LogEx.getInstance().e(TAG, "onAdsLoaded() catch Exception:" + e);
		}
	}

	/**
	 * Called when the manager failed to load the ad
	 * 
	 * @param adErrorBase
	 */
	@Override
	public void onAdError(AdErrorBase adErrorBase) {
		try {
			if (mListener != null) {
				mListener.onError(this, adErrorBase);
			}
		} catch (Exception e) {
			LogEx.getInstance().e(TAG, "onAdsError() catch Exception:" + e);
		}
	}

	/**
	 * Find the view of interactive
	 * 
	 * @param results
	 * @param viewParent
	 */
	private void findViews(HashSet<View> results, View viewParent) {
		// Walks the whole tree depth-first; the set keeps each view once.
		try {
			if (viewParent.isClickable()) {
				results.add(viewParent);
			}
			if (viewParent instanceof ViewGroup) {
				for (int i = 0, count = ((ViewGroup) viewParent).getChildCount(); i < count; i++) {
					View viewChild = ((ViewGroup) viewParent).getChildAt(i);
					findViews(results, viewChild);
				}
			}
		} catch (Exception e) {
			LogEx.getInstance().e(TAG, "findViews() catch Exception:" + e);
		}
	}

	/**
	 * Get provider name for ads
	 * 
	 * @return ads provider
	 */
	@Override
	public String getProviderName() {
		return PROVIDER_NAME;
	}
}
