package com.main.ads.base;

/**
 * The video of a video ad.
 */
public interface VideoBase {

	String getUrl();
}
