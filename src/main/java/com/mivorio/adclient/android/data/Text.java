/*
 * Immutable pair of body text and headline; the constructor takes the body first, then the
 * headline.
 */
package com.mivorio.adclient.android.data;

/**
 * Objects of this class represent the text content of a text ad.
 */
public class Text {

	private String bodyText;

	private String headline;

	public Text(String bodyText, String headline) {
		this.bodyText = bodyText;
		this.headline = headline;
	}

	public String getBodyText() {
		return bodyText;
	}

	public String getHeadline() {
		return headline;
	}
}
