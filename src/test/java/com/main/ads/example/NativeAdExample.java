/*
 * Runs an app's whole flow under Robolectric. It builds an activity with title, body, icon and
 * cover views and loads one NativeAdImpl. It then fills the views from the ad, registers the
 * layout for clicks, marks the ad shown, and clicks it to print the activity the click started.
 * runMainLoop drives the main looper between these steps, so work posted to the main thread, such
 * as the load result and the decoded images, actually runs.
 */
package com.main.ads.example;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.main.ads.base.AdErrorBase;
import com.main.ads.base.AdListenerBase;
import com.main.ads.base.NativeAdBase;
import com.main.ads.impl.NativeAdImpl;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An app that shows a native ad, run under Robolectric against the stand-in ad server of stubs/:
 * mvn -q test -Dtest=NativeAdExample
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdExample {

	/**
	 * Set by onAdLoaded. On an error it stays null, runMainLoop gives up after its 2 s limit, and
	 * assertNotNull then fails.
	 */
	private NativeAdBase mLoaded;

	@Test
	public void showNativeAd() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout adView = new LinearLayout(activity);
		TextView title = new TextView(activity);
		TextView body = new TextView(activity);
		ImageView icon = new ImageView(activity);
		ImageView cover = new ImageView(activity);
		adView.addView(title);
		adView.addView(body);
		adView.addView(icon);
		adView.addView(cover);
		activity.setContentView(adView);

		NativeAdImpl nativeAd = new NativeAdImpl(activity, "example-app", "example-placement");
		nativeAd.setAdListener(new AdListenerBase() {
			@Override
			public void onAdLoaded(NativeAdBase ad) {
				mLoaded = ad;
			}

			@Override
			public void onAdClicked(NativeAdBase ad) {
				System.out.println("clicked: " + ad.getAdTitle());
			}

			@Override
			public void onError(NativeAdBase ad, AdErrorBase error) {
				System.out.println("error " + error.getErrorCode() + ": " + error.getErrorMessage()
						+ " (is the stand-in in stubs/ running?)");
			}
		});
		nativeAd.loadAd();
		runMainLoop(() -> mLoaded != null);
		assertNotNull("no ad loaded", mLoaded);

		title.setText(nativeAd.getAdTitle());
		body.setText(nativeAd.getAdBody());
		nativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), icon);
		nativeAd.downloadAndDisplayImage(nativeAd.getAdCoverImage(), cover);
		nativeAd.registerViewForInteraction(adView);
		nativeAd.adShowing(true);
		// Waits until both images have drawables, because the lines below read their sizes.
		runMainLoop(() -> icon.getDrawable() != null && cover.getDrawable() != null);
		System.out.println("title: " + title.getText());
		System.out.println("body: " + body.getText());
		System.out.println("icon: " + icon.getDrawable().getIntrinsicWidth() + "x" + icon.getDrawable().getIntrinsicHeight()
				+ " from " + nativeAd.getAdIcon().getUrl());
		System.out.println("cover: " + cover.getDrawable().getIntrinsicWidth() + "x" + cover.getDrawable().getIntrinsicHeight()
				+ " from " + nativeAd.getAdCoverImage().getUrl());

		adView.performClick();
		// Robolectric records each startActivity call, and this returns the intent the click
		// passed to it, or null if no activity was started.
		Intent started = shadowOf(activity).getNextStartedActivity();
		System.out.println("the click started " + started.getComponent().getClassName() + " for " + started.getStringExtra("url"));
		// Lets the show and click hits reach the stand-in before the ad is destroyed.
		runMainLoop(() -> false);
		nativeAd.destroy();
	}

	/** Runs the main thread's work, as an app's main loop would, until done or for 2 s at most */
	private static void runMainLoop(BooleanSupplier done) {
		// 200 rounds with a 10 ms sleep each make the 2 s limit. Each round first runs whatever
		// the main looper has due, and an interrupt ends the wait early.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
