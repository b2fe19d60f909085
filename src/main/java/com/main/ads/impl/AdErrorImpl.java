package com.main.ads.impl;

import com.main.ads.base.AdErrorBase;

/**
 * The errors that a load reports.
 */
public class AdErrorImpl implements AdErrorBase {

	/** The request failed or its answer could not be read */
	public static final AdErrorImpl NETWORK_ERROR = new AdErrorImpl(1000, "Network error");
	/** The answer held no usable ad */
	public static final AdErrorImpl NO_FILL = new AdErrorImpl(1001, "No fill");
	/** The ad was asked for with an invalid parameter */
	public static final AdErrorImpl PARAM_ERROR = new AdErrorImpl(1002, "Invalid parameter");

	private final int mErrorCode;
	private final String mErrorMessage;

	private AdErrorImpl(final int errorCode, final String errorMessage) {
		mErrorCode = errorCode;
		mErrorMessage = errorMessage;
	}

	@Override
	public int getErrorCode() {
		return mErrorCode;
	}

	@Override
	public String getErrorMessage() {
		return mErrorMessage;
	}
}
