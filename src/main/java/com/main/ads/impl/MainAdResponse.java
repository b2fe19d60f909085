/*
 * Turns the ad server's JSON answer into a tree of plain objects: parse walks the ads array,
 * parseCreative reads each creative, and parseNative reads its native part. Absent strings become
 * null through NativeAdInfo.readString, absent numbers become 0 through optInt, and absent arrays
 * just skip their loop. Absent nested objects leave their fields null, so every reader of the tree
 * must check each level before going deeper.
 */
package com.main.ads.impl;

import static com.main.ads.impl.NativeAdInfo.readString;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad server's answer.
 * <p>
 * Its JSON keys are the field names without the m, in snake_case. A missing object stays null and a
 * missing list stays empty.
 */
public class MainAdResponse {

	public ArrayList<AdData> mAds = new ArrayList<AdData>();

	public static class AdData {
		public String mId;
		public ArrayList<Creative> mCreatives = new ArrayList<Creative>();
	}

	public static class Creative {
		/** 0 or 3: native, 1: HTML */
		public int mAdmType;
		/** 3: download, 7: video, else open the link */
		public int mInteractionType;
		public String mPackageName;
		public Interaction mInteraction;
		public Adm mAdm;
		public ArrayList<EventTrack> mEventTracks = new ArrayList<EventTrack>();
	}

	public static class Interaction {
		public String mUrl;
	}

	public static class Adm {
		/** The page of an HTML ad */
		public String mSource;
		public Native mNative;
	}

	public static class Native {
		public Title mTitle;
		public String mDescription;
		public String mLogoUrl;
		public Image mImage;
		public Video mVideo;
	}

	public static class Title {
		public String mText;
	}

	public static class Image {
		public String mUrl;
		public int mWidth;
		public int mHeight;
	}

	public static class Video {
		public String mVideoUrl;
		public String mCoverImgUrl;
	}

	public static class EventTrack {
		/** 1: show, 2: click, 3: open, 4: download start, 5: installed, 6: started */
		public int mEventType;
		public String mNotifyUrl;
	}

	/**
	 * Parse the ad server's answer
	 *
	 * @param answer
	 *            the JSON text of the answer
	 * @return the answer's ads
	 */
	public static MainAdResponse parse(final String answer) throws JSONException {
		MainAdResponse response = new MainAdResponse();
		JSONArray ads = new JSONObject(answer).optJSONArray("ads");
		// A missing "ads" key, or one that is not an array, makes ads null, and the answer then
		// has no ads; an element that is not an object makes getJSONObject throw JSONException.
		for (int i = 0; ads != null && i < ads.length(); i++) {
			JSONObject ad = ads.getJSONObject(i);
			AdData adData = new AdData();
			// readString returns null both when "id" is absent and when it is JSON null.
			adData.mId = readString(ad, "id");
			JSONArray creatives = ad.optJSONArray("creatives");
			for (int j = 0; creatives != null && j < creatives.length(); j++) {
				adData.mCreatives.add(parseCreative(creatives.getJSONObject(j)));
			}
			response.mAds.add(adData);
		}
		return response;
	}

	private static Creative parseCreative(final JSONObject json) throws JSONException {
		Creative creative = new Creative();
		// A missing adm_type or interaction_type reads as 0, which the field comments count as a
		// native creative that opens its link.
		creative.mAdmType = json.optInt("adm_type");
		creative.mInteractionType = json.optInt("interaction_type");
		creative.mPackageName = readString(json, "package_name");
		JSONObject interaction = json.optJSONObject("interaction");
		// Interaction and Adm are built only when their objects exist, so mInteraction and mAdm
		// stay null otherwise.
		if (interaction != null) {
			creative.mInteraction = new Interaction();
			creative.mInteraction.mUrl = readString(interaction, "url");
		}
		JSONObject adm = json.optJSONObject("adm");
		if (adm != null) {
			creative.mAdm = new Adm();
			creative.mAdm.mSource = readString(adm, "source");
			JSONObject nativeJson = adm.optJSONObject("native");
			if (nativeJson != null) {
				creative.mAdm.mNative = parseNative(nativeJson);
			}
		}
		JSONArray tracks = json.optJSONArray("event_tracks");
		for (int i = 0; tracks != null && i < tracks.length(); i++) {
			EventTrack track = new EventTrack();
			// A track without event_type reads as 0, which is none of the types the field comment
			// lists.
			track.mEventType = tracks.getJSONObject(i).optInt("event_type");
			track.mNotifyUrl = readString(tracks.getJSONObject(i), "notify_url");
			creative.mEventTracks.add(track);
		}
		return creative;
	}

	/**
	 * For example, {'title':{'text':'Title'},'description':'Body'} gives mTitle.mText "Title" and
	 * mDescription "Body", and leaves mLogoUrl, mImage and mVideo null.
	 */
	private static Native parseNative(final JSONObject json) throws JSONException {
		Native nativeAd = new Native();
		JSONObject title = json.optJSONObject("title");
		if (title != null) {
			nativeAd.mTitle = new Title();
			nativeAd.mTitle.mText = readString(title, "text");
		}
		nativeAd.mDescription = readString(json, "description");
		nativeAd.mLogoUrl = readString(json, "logo_url");
		JSONObject image = json.optJSONObject("image");
		if (image != null) {
			nativeAd.mImage = new Image();
			nativeAd.mImage.mUrl = readString(image, "url");
			// A missing width or height reads as 0, which ImageBase treats as an unknown size.
			nativeAd.mImage.mWidth = image.optInt("width");
			nativeAd.mImage.mHeight = image.optInt("height");
		}
		// The image and the video are read independently, so a native part may carry both, one or
		// neither.
		JSONObject video = json.optJSONObject("video");
		if (video != null) {
			nativeAd.mVideo = new Video();
			nativeAd.mVideo.mVideoUrl = readString(video, "video_url");
			nativeAd.mVideo.mCoverImgUrl = readString(video, "cover_img_url");
		}
		return nativeAd;
	}
}
