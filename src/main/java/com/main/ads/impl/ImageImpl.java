/*
 * Holds an ad image's URL and pixel size in public fields; the getters return them as set, 0 until
 * assigned.
 */
package com.main.ads.impl;

import com.main.ads.base.ImageBase;

/**
 * An image of an ad.
 */
public class ImageImpl implements ImageBase {

	public String url;
	public int width;
	public int height;

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}
}
