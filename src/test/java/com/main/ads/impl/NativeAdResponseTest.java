/*
 * Exercises how NativeAdResponse converts a parsed MainAdResponse into NativeAdInfo entries, and
 * how it writes those entries to JSON and reads them back. The helpers build ad JSON with single
 * quotes, which trans swaps for double quotes before parsing. The first test checks how ad type,
 * interaction type and package name are mapped for each kind of creative. The second test
 * serializes a converted response, parses the text again and compares every public field by
 * reflection.
 */
package com.main.ads.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the application context used in the round-trip test, while the first test
 * builds NativeAdImpl with a null context.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdResponseTest {

	private static final String NATIVE = "{'native':{'title':{'text':'T'},'description':'D','logo_url':'http://ads.test/icon',"
			+ "'image':{'url':'http://ads.test/cover','width':640,'height':320}}}";
	/**
	 * A video body has no image entry, so any cover image for a video ad must come from
	 * cover_img_url.
	 */
	private static final String VIDEO = "{'native':{'title':{'text':'V'},'logo_url':'http://ads.test/icon',"
			+ "'video':{'video_url':'http://ads.test/video','cover_img_url':'http://ads.test/vcover'}}}";

	/** An ad with one creative; ' stands for " */
	private static String ad(String id, int admType, int interactionType, String adm, String tracks) {
		// The tracks text is pasted inside the brackets as given, so it must be empty or a
		// comma-separated list with no trailing comma. The package name and the interaction url
		// both follow from the id, so id download gives com.example.download.
		return "{'id':'" + id + "','creatives':[{'adm_type':" + admType + ",'interaction_type':" + interactionType
				+ ",'package_name':'com.example." + id + "','interaction':{'url':'http://ads.test/" + id + "'},"
				+ "'adm':" + adm + ",'event_tracks':[" + tracks + "]}]}";
	}

	private static NativeAdResponse trans(String... ads) throws Exception {
		NativeAdResponse response = new NativeAdResponse();
		// Quotes are swapped only after joining, so the adm and tracks fragments can use single
		// quotes as well.
		response.transFromMainAdResponse(MainAdResponse.parse(("{'ads':[" + String.join(",", ads) + "]}").replace('\'', '"')));
		return response;
	}

	@Test
	public void transFromMainAdResponseHandlesEachKindOfAd() throws Exception {
		NativeAdResponse response = trans(ad("native", 0, 0, NATIVE, ""), ad("video", 3, 7, VIDEO, ""),
				ad("download", 0, 3, NATIVE, ""), ad("html", 1, 0, "{'source':'<p>html</p>'}", ""),
				ad("unknown", 2, 0, NATIVE, ""), ad("nonative", 0, 0, "{'source':null}", ""), ad("htmlnoadm", 1, 0, "null", ""));

		// count reports all seven ads, while two of the last three produce no NativeAdInfo.
		assertEquals(7, response.count);
		assertEquals(5, response.nativeAdInfos.size());
		NativeAdInfo nativeAd = response.nativeAdInfos.get(0);
		assertEquals(0, nativeAd.mAdType);
		assertEquals(0, nativeAd.mInteractionType);
		assertEquals("http://ads.test/native", nativeAd.mIntent);
		assertEquals("T", nativeAd.mAdTitle);
		assertEquals("http://ads.test/icon", nativeAd.mAdIcon.url);
		assertEquals(320, nativeAd.mAdCoverImage.height);
		assertNull(nativeAd.mDwldApkPkg);

		NativeAdInfo video = response.nativeAdInfos.get(1);
		// Neither type is copied as is: adm type 3 with interaction 7 becomes ad type 2 with
		// interaction type 2.
		assertEquals(2, video.mAdType);
		assertEquals(2, video.mInteractionType);
		assertEquals("http://ads.test/video", video.mVideo.mUrl);
		assertEquals("http://ads.test/vcover", new NativeAdImpl(null, "app1", "p1", video).getAdCoverImage().getUrl());

		NativeAdInfo download = response.nativeAdInfos.get(2);
		// Interaction 3 becomes interaction type 1 and carries the package name, which the plain
		// native ad left null.
		assertEquals(1, download.mInteractionType);
		assertEquals("com.example.download", download.mDwldApkPkg);

		NativeAdInfo html = response.nativeAdInfos.get(3);
		assertEquals(1, html.mAdType);
		assertEquals("<p>html</p>", html.mIntent);
		assertNull(html.mAdTitle);
		assertEquals(1, response.nativeAdInfos.get(4).mAdType);
		assertNull(response.nativeAdInfos.get(4).mIntent);
	}

	@Test
	public void writtenAdsReadBackTheSame() throws Exception {
		String allTracks = "";
		for (int type = 1; type <= 6; type++) {
			// Each entry ends in a comma, so the extra type 1 entry that follows closes the list.
			// The video ad then holds two type 1 tracks.
			allTracks += "{'event_type':" + type + ",'notify_url':'http://ads.test/e" + type + "'},";
		}
		NativeAdResponse response = trans(ad("video", 0, 7, VIDEO, allTracks + "{'event_type':1,'notify_url':'http://ads.test/s2'}"),
				ad("download", 0, 3, NATIVE, "{'event_type':4,'notify_url':'http://ads.test/dl'}"));
		// These values do not come from parsing, so they check that writeToJSON and readFromJSON
		// carry fields set later.
		response.nativeAdInfos.get(0).mAdSocialContext = "social";
		response.nativeAdInfos.get(0).mAdCallToAction = "Install";
		// Index 1 exists only because the video ad was given two type 1 tracks.
		response.nativeAdInfos.get(0).mShowEventUrls.get(1).mShowTime = 1000;
		response.nativeAdInfos.get(0).mVideo.mWidth = 640;
		JSONObject json = new JSONObject();
		response.writeToJSON(json);

		NativeAdResponse restored = new NativeAdResponse();
		// Parsing the text again checks the written form itself, not the same JSONObject instance.
		restored.readFromJSON(new JSONObject(json.toString()));
		assertEquals(2, restored.count);
		assertNotNull(restored.nativeAdInfos.get(0).mActiveEventUrls);
		assertNull(restored.nativeAdInfos.get(1).mOpenEventUrls);
		assertSameValues(response.nativeAdInfos, restored.nativeAdInfos);
		NativeAdImpl ad = new NativeAdImpl(RuntimeEnvironment.getApplication(), "app1", "p1", restored.nativeAdInfos.get(0));
		assertEquals("V", ad.getAdTitle());
		assertEquals("http://ads.test/vcover", ad.getAdCoverImage().getUrl());
		// The cover width comes from the video width set above.
		assertEquals(640, ad.getAdCoverImage().getWidth());
	}

	/** Compares every public field, through lists and nested objects */
	private static void assertSameValues(Object expected, Object actual) throws Exception {
		// When expected is null, actual must be null too. Strings and numbers are compared by
		// equals.
		if (expected == null || expected instanceof String || expected instanceof Number) {
			assertEquals(expected, actual);
		} else if (expected instanceof List) {
			// The sizes are compared first, so a shorter actual list fails here and never reaches
			// get.
			assertEquals(((List<?>) expected).size(), ((List<?>) actual).size());
			for (int i = 0; i < ((List<?>) expected).size(); i++) {
				assertSameValues(((List<?>) expected).get(i), ((List<?>) actual).get(i));
			}
		} else {
			assertEquals(expected.getClass(), actual.getClass());
			// getFields returns public fields only, including inherited ones, so private state is
			// not compared.
			for (Field field : expected.getClass().getFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					assertSameValues(field.get(expected), field.get(actual));
				}
			}
		}
	}
}
