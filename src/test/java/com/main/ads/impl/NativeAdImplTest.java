/*
 * Tests NativeAdImpl against AdServer, a local HTTP server that records every request. The tests
 * cover loading and its query parameters, each error kind, show and click tracking, timed show
 * checkpoints, image display, APK download, the in-app landing page, and which views get click
 * listeners. Each test gets a fresh server from setUp. load() resets the captured result and
 * builds an ad with app1, channel ch1 and cover size 640x320. It then drives the main looper until
 * onAdLoaded or onError fires.
 */
package com.main.ads.impl;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.main.ads.base.AdErrorBase;
import com.main.ads.base.AdListenerBase;
import com.main.ads.base.NativeAdBase;
import com.main.svr.MActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NativeAdImplTest {

	/** One native ad: its interaction type, landing path and event tracks are filled in */
	private static final String AD = "{'ads':[{'id':'a1','creatives':[{'adm_type':0,'interaction_type':%d,"
			+ "'interaction':{'url':'@/%s'},'adm':{'native':{'title':{'text':'Title'},'description':'Body',"
			+ "'logo_url':'@/icon.png','image':{'url':'@/cover.png','width':640,'height':320}}},"
			+ "'event_tracks':[%s]}]}]}";

	private final Application mContext = RuntimeEnvironment.getApplication();
	private AdServer mServer;
	private NativeAdBase mLoaded;
	private AdErrorBase mError;
	/**
	 * Counts onAdClicked calls. It is never reset, since JUnit makes a new instance for each test
	 * method.
	 */
	private int mClicks;

	private final AdListenerBase mListener = new AdListenerBase() {
		@Override
		public void onAdLoaded(NativeAdBase ad) {
			mLoaded = ad;
		}

		@Override
		public void onAdClicked(NativeAdBase ad) {
			mClicks++;
		}

		@Override
		public void onError(NativeAdBase ad, AdErrorBase error) {
			mError = error;
		}
	};

	@Before
	public void setUp() throws Exception {
		// Creating AdServer also points SERVER_PROPERTY at its /ads path, so every load in the
		// test asks this server.
		mServer = new AdServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private NativeAdImpl load(String answer, String placementId) {
		mServer.answer(answer);
		// Cleared before each load, so a result left from an earlier load in the same test cannot
		// end the wait below.
		mLoaded = null;
		mError = null;
		NativeAdImpl ad = new NativeAdImpl(mContext, "app1", placementId);
		ad.setAdListener(mListener);
		ad.setChannel("ch1");
		ad.requestAdCoverImageSize(640, 320);
		ad.loadAd();
		// Waits at most 10 s, running the main looper's work so the listener's callback is
		// delivered.
		AdServer.idleUntil(() -> mLoaded != null || mError != null);
		return ad;
	}

	private static String track(int type, String path) {
		// For example, track(2, "/click") gives {'event_type':2,'notify_url':'@/click'}, and
		// answer() turns it into real quotes and this server's URL.
		return "{'event_type':" + type + ",'notify_url':'@" + path + "'}";
	}

	@Test
	public void loadAdReadsTheServersAd() {
		// Fills in interaction_type 0, landing path "landing" and an empty event_tracks list.
		NativeAdImpl ad = load(String.format(AD, 0, "landing", ""), "p1");

		assertSame(ad, mLoaded);
		assertEquals("Title", ad.getAdTitle());
		assertEquals("Body", ad.getAdBody());
		assertEquals(mServer.url("/icon.png"), ad.getAdIcon().getUrl());
		assertEquals(mServer.url("/cover.png"), ad.getAdCoverImage().getUrl());
		assertEquals(640, ad.getAdCoverImage().getWidth());
		assertFalse(ad.isVideoAd());
		Uri request = Uri.parse(mServer.mRequests.get(0));
		assertEquals("/ads", request.getPath());
		assertEquals("app1", request.getQueryParameter("app_id"));
		assertEquals("p1", request.getQueryParameter("placement_id"));
		// The request for a single ad is expected to carry count=1, together with the channel and
		// cover size that load() set.
		assertEquals("1", request.getQueryParameter("count"));
		assertEquals("ch1", request.getQueryParameter("channel"));
		assertEquals("640", request.getQueryParameter("width"));
		assertEquals("320", request.getQueryParameter("height"));
	}

	@Test
	public void loadAdReportsEachError() {
		// An empty placement ID must fail with PARAM_ERROR before any request reaches the server.
		load(String.format(AD, 0, "landing", ""), "");
		assertSame(AdErrorImpl.PARAM_ERROR, mError);
		assertTrue(mServer.mRequests.isEmpty());

		load("{'ads':[]}", "p1");
		assertSame(AdErrorImpl.NO_FILL, mError);

		// With the server stopped the connection fails, and the load must report this as
		// NETWORK_ERROR.
		mServer.stop();
		load(String.format(AD, 0, "landing", ""), "p1");
		assertSame(AdErrorImpl.NETWORK_ERROR, mError);
	}

	@Test
	public void showAndClickAreTracked() throws Exception {
		// Two show tracks of type 1 and one click track of type 2.
		NativeAdImpl ad = load(String.format(AD, 0, "landing", track(1, "/show1") + "," + track(1, "/show2") + "," + track(2, "/click")), "p1");
		View view = new View(mContext);
		ad.registerViewForInteraction(view);

		ad.adShowing(true);
		mServer.awaitHits("/show1", 1);
		mServer.awaitHits("/show2", 1);
		view.performClick();
		// The second click and the 300 ms wait below check that the click URL is sent only once.
		view.performClick();
		mServer.awaitHits("/click", 1);
		Thread.sleep(300);
		assertEquals(1, mServer.hits("/click"));
	}

	@Test
	public void laterCheckpointWaitsForItsDelayAndStopsWhenHidden() throws Exception {
		NativeAdInfo info = new NativeAdInfo();
		// Two checkpoints, at 0 and 1000 ms, each with its own URL.
		for (int time : new int[] {0, 1000}) {
			NativeAdInfo.ShowEvent event = new NativeAdInfo.ShowEvent();
			event.mShowTime = time;
			event.mShowPollingUrls = new ArrayList<String>(Arrays.asList(mServer.url("/at" + time)));
			info.mShowEventUrls.add(event);
		}
		NativeAdImpl ad = new NativeAdImpl(mContext, "app1", "p1", info);

		ad.adShowing(true);
		mServer.awaitHits("/at0", 1);
		// Advancing the main looper's clock 999 ms stops 1 ms short of the second checkpoint. The
		// sleep gives a request sent too early time to arrive before the hit count is checked.
		ShadowLooper.idleMainLooper(999, MILLISECONDS);
		Thread.sleep(300);
		assertEquals(0, mServer.hits("/at1000"));
		ShadowLooper.idleMainLooper(1, MILLISECONDS);
		mServer.awaitHits("/at1000", 1);

		// Hiding and then showing again restarts the timing from 0, so /at0 is sent a second time.
		ad.adShowing(false);
		ad.adShowing(true);
		mServer.awaitHits("/at0", 2);
		// Hiding before the 1000 ms delay elapses must cancel the pending checkpoint, so /at1000
		// keeps its single hit.
		ad.adShowing(false);
		ShadowLooper.idleMainLooper(1000, MILLISECONDS);
		Thread.sleep(300);
		assertEquals(1, mServer.hits("/at1000"));
	}

	@Test
	public void downloadAndDisplayImageShowsTheBitmap() throws Exception {
		// stubs/ad.png is read relative to the working directory, and the decoded bitmap is
		// expected to be 64 pixels wide.
		mServer.serve("/icon.png", Files.readAllBytes(Paths.get("stubs/ad.png")));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout layout = new FrameLayout(activity);
		ImageView image = new ImageView(activity);
		layout.addView(image);
		activity.setContentView(layout);
		ImageImpl icon = new ImageImpl();
		icon.url = mServer.url("/icon.png");

		// The image is passed in directly, so the ad's data is left empty.
		new NativeAdImpl(mContext, "app1", "p1", new NativeAdInfo()).downloadAndDisplayImage(icon, image);
		AdServer.idleUntil(() -> image.getDrawable() != null);
		assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void clickOnDownloadAdSavesTheApk() throws Exception {
		byte[] apk = {'P', 'K', 3, 4};
		mServer.serve("/app.apk", apk);
		// interaction_type 3 marks a download ad in the server's format, and the type-4 track is
		// expected when the download starts.
		NativeAdImpl ad = load(String.format(AD, 3, "app.apk", track(4, "/dl")), "p1");
		View view = new View(mContext);
		ad.registerViewForInteraction(view);

		view.performClick();
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "app.apk");
		// length() is 0 while the file does not exist, so this waits until every byte is written.
		AdServer.idleUntil(() -> file.length() == apk.length);
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		mServer.awaitHits("/dl", 1);
		// A download ad must not start any activity.
		assertNull(shadowOf(mContext).getNextStartedActivity());
	}

	@Test
	public void clickOpensTheLandingPageInTheApp() {
		NativeAdImpl ad = load(String.format(AD, 0, "landing", track(3, "/open")), "p1");
		FrameLayout container = new FrameLayout(mContext);
		container.addView(new TextView(mContext));
		ad.registerViewForInteraction(container);

		container.performClick();
		assertEquals(1, mClicks);
		// The click should start MActivity with the landing URL, the ad's texts and the type-3
		// open tracks as extras.
		Intent intent = shadowOf(mContext).getNextStartedActivity();
		assertEquals(MActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(mServer.url("/landing"), intent.getStringExtra("url"));
		assertEquals("Title", intent.getStringExtra("title"));
		assertEquals("Body", intent.getStringExtra("body"));
		assertEquals(Arrays.asList(mServer.url("/open")), intent.getStringArrayListExtra("openurls"));

		// Building MActivity from that intent checks that its WebView loads the landing URL, that
		// the title is set and that the open URL is sent.
		MActivity activity = Robolectric.buildActivity(MActivity.class, intent).setup().get();
		// MActivity's content view is the WebView alone, so it is the first child of the content
		// frame.
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(mServer.url("/landing"), shadowOf(webView).getLastLoadedUrl());
		assertEquals("Title", activity.getTitle());
		mServer.awaitHits("/open", 1);
	}

	@Test
	public void registrationFormsChooseTheViewsThatReportClicks() {
		NativeAdImpl ad = new NativeAdImpl(mContext, "app1", "p1", new NativeAdInfo());
		ad.setAdListener(mListener);
		FrameLayout container = new FrameLayout(mContext);
		Button button = new Button(mContext);
		TextView text = new TextView(mContext);
		container.addView(button);
		container.addView(text);

		// Registering the container alone is expected to give listeners to it and to its Button,
		// but not to the plain TextView.
		ad.registerViewForInteraction(container);
		assertTrue(container.hasOnClickListeners());
		assertTrue(button.hasOnClickListeners());
		assertFalse(text.hasOnClickListeners());

		// Registering with explicit views replaces the earlier registration, so only text reports
		// clicks afterwards.
		ad.registerViewForInteraction(container, text);
		assertFalse(container.hasOnClickListeners());
		assertFalse(button.hasOnClickListeners());
		text.performClick();
		assertEquals(1, mClicks);

		// After unregisterView neither view reports clicks, so mClicks stays at 1.
		ad.unregisterView();
		text.performClick();
		container.performClick();
		assertEquals(1, mClicks);
	}
}
