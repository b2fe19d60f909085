package com.main.ads.base;

/**
 * An image of an ad: its address and size (0 when unknown).
 */
public interface ImageBase {

	String getUrl();

	int getWidth();

	int getHeight();
}
