package com.main.ads.impl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data of one native ad.
 * <p>
 * Its JSON form, written by writeToJSON and read by CREATOR, names each field without its m.
 */
public class NativeAdInfo {

	public String mAdId;
	/** 0: native, 1: HTML, 2: video */
	public int mAdType;
	/** 0: open mIntent, 1: download the APK at mIntent, 2: video */
	public int mInteractionType;
	public String mDwldApkPkg;
	public String mIntent;
	public String mAdTitle;
	public String mAdBody;
	public String mAdSocialContext;
	public String mAdCallToAction;
	public ImageImpl mAdIcon;
	public ImageImpl mAdCoverImage;
	public VideoImpl mVideo;
	public ArrayList<ShowEvent> mShowEventUrls = new ArrayList<ShowEvent>();
	public ArrayList<String> mClickEventUrls = new ArrayList<String>();
	public ArrayList<String> mOpenEventUrls;
	public ArrayList<String> mDownloadEventUrls;
	public ArrayList<String> mInstallEventUrls;
	public ArrayList<String> mActiveEventUrls;

	public static final Creator CREATOR = new Creator();

	/**
	 * URLs to send once the ad has been shown for mShowTime milliseconds.
	 */
	public static class ShowEvent {
		public int mShowTime;
		public ArrayList<String> mShowPollingUrls;
	}

	/**
	 * Builds a NativeAdInfo again from its JSON form.
	 */
	public static class Creator {
		public NativeAdInfo createFromJSON(JSONObject json) throws JSONException {
			NativeAdInfo info = new NativeAdInfo();
			info.mAdId = readString(json, "adId");
			info.mAdType = json.getInt("adType");
			info.mInteractionType = json.getInt("interactionType");
			info.mDwldApkPkg = readString(json, "dwldApkPkg");
			info.mIntent = readString(json, "intent");
			info.mAdTitle = readString(json, "adTitle");
			info.mAdBody = readString(json, "adBody");
			info.mAdSocialContext = readString(json, "adSocialContext");
			info.mAdCallToAction = readString(json, "adCallToAction");
			info.mAdIcon = readImage(json.optJSONObject("adIcon"));
			info.mAdCoverImage = readImage(json.optJSONObject("adCoverImage"));
			JSONObject video = json.optJSONObject("video");
			if (video != null) {
				info.mVideo = new VideoImpl();
				info.mVideo.mUrl = readString(video, "url");
				info.mVideo.mCoverImgUrl = readString(video, "coverImgUrl");
				info.mVideo.mWidth = video.getInt("width");
				info.mVideo.mHeight = video.getInt("height");
			}
			JSONArray showEvents = json.getJSONArray("showEventUrls");
			for (int i = 0; i < showEvents.length(); i++) {
				ShowEvent event = new ShowEvent();
				event.mShowTime = showEvents.getJSONObject(i).getInt("showTime");
				event.mShowPollingUrls = readList(showEvents.getJSONObject(i), "showPollingUrls");
				info.mShowEventUrls.add(event);
			}
			info.mClickEventUrls = readList(json, "clickEventUrls");
			info.mOpenEventUrls = readList(json, "openEventUrls");
			info.mDownloadEventUrls = readList(json, "downloadEventUrls");
			info.mInstallEventUrls = readList(json, "installEventUrls");
			info.mActiveEventUrls = readList(json, "activeEventUrls");
			return info;
		}
	}

	/**
	 * Get the first show checkpoint after a time
	 *
	 * @param time
	 *            milliseconds since display started, or -1 for the first checkpoint
	 * @return the smallest show time after time, or -1 when there is none
	 */
	public int getNextShowCheckTime(int time) {
		int next = -1;
		for (ShowEvent event : mShowEventUrls) {
			if (event.mShowTime > time && (next < 0 || event.mShowTime < next)) {
				next = event.mShowTime;
			}
		}
		return next;
	}

	/**
	 * Get the URLs to send at a show checkpoint
	 *
	 * @param time
	 *            the checkpoint, in milliseconds since display started
	 * @return the URLs of every show event at that time
	 */
	public ArrayList<String> getShowPollingUrls(int time) {
		ArrayList<String> urls = new ArrayList<String>();
		for (ShowEvent event : mShowEventUrls) {
			if (event.mShowTime == time && event.mShowPollingUrls != null) {
				urls.addAll(event.mShowPollingUrls);
			}
		}
		return urls;
	}

	/**
	 * Write to the JSON object; null fields are left out
	 *
	 * @param json JSON object to write to
	 */
	public void writeToJSON(JSONObject json) throws JSONException {
		json.put("adId", mAdId);
		json.put("adType", mAdType);
		json.put("interactionType", mInteractionType);
		json.put("dwldApkPkg", mDwldApkPkg);
		json.put("intent", mIntent);
		json.put("adTitle", mAdTitle);
		json.put("adBody", mAdBody);
		json.put("adSocialContext", mAdSocialContext);
		json.put("adCallToAction", mAdCallToAction);
		json.put("adIcon", writeImage(mAdIcon));
		json.put("adCoverImage", writeImage(mAdCoverImage));
		if (mVideo != null) {
			JSONObject video = new JSONObject();
			video.put("url", mVideo.mUrl);
			video.put("coverImgUrl", mVideo.mCoverImgUrl);
			video.put("width", mVideo.mWidth);
			video.put("height", mVideo.mHeight);
			json.put("video", video);
		}
		JSONArray showEvents = new JSONArray();
		for (ShowEvent event : mShowEventUrls) {
			JSONObject showEvent = new JSONObject();
			showEvent.put("showTime", event.mShowTime);
			showEvent.put("showPollingUrls", writeList(event.mShowPollingUrls));
			showEvents.put(showEvent);
		}
		json.put("showEventUrls", showEvents);
		json.put("clickEventUrls", writeList(mClickEventUrls));
		json.put("openEventUrls", writeList(mOpenEventUrls));
		json.put("downloadEventUrls", writeList(mDownloadEventUrls));
		json.put("installEventUrls", writeList(mInstallEventUrls));
		json.put("activeEventUrls", writeList(mActiveEventUrls));
	}

	private static JSONObject writeImage(ImageImpl image) throws JSONException {
		if (image == null) {
			return null;
		}
		JSONObject json = new JSONObject();
		json.put("url", image.url);
		json.put("width", image.width);
		json.put("height", image.height);
		return json;
	}

	private static ImageImpl readImage(JSONObject json) throws JSONException {
		if (json == null) {
			return null;
		}
		ImageImpl image = new ImageImpl();
		image.url = readString(json, "url");
		image.width = json.getInt("width");
		image.height = json.getInt("height");
		return image;
	}

	private static JSONArray writeList(ArrayList<String> list) {
		return (list != null) ? new JSONArray(list) : null;
	}

	private static ArrayList<String> readList(JSONObject json, String key) throws JSONException {
		JSONArray array = json.optJSONArray(key);
		if (array == null) {
			return null;
		}
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}

	/** A string value, or null when the key is absent or null */
	static String readString(JSONObject json, String key) throws JSONException {
		return json.isNull(key) ? null : json.getString(key);
	}
}
