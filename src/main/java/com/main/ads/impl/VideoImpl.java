package com.main.ads.impl;

import com.main.ads.base.VideoBase;

/**
 * The video of a video ad, with its cover image.
 */
public class VideoImpl implements VideoBase {

	public String mUrl;
	public String mCoverImgUrl;
	public int mWidth;
	public int mHeight;

	@Override
	public String getUrl() {
		return mUrl;
	}
}
