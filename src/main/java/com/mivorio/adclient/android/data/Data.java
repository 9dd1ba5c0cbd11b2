/*
 * Immutable holder of a content url and its size; the constructor takes the url first, then
 * height, then width.
 */
package com.mivorio.adclient.android.data;

/**
 * Objects of this class represent the content an ad leads to, such as the page an expandable ad
 * opens. Consists of dimensions along with the content url.
 */
public class Data {

	private String url;

	private int height;

	private int width;

	public Data(String url, int height, int width) {
		this.url = url;
		this.height = height;
		this.width = width;
	}

	public String getUrl() {
		return url;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}
}
