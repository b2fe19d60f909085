package com.main.ads.base;

/**
 * Why an ad could not be loaded.
 */
public interface AdErrorBase {

	int getErrorCode();

	String getErrorMessage();
}
