/*
 * Immutable holder for an HTTP answer's status code and body text, built by Utils.processUrl.
 */
package com.mivorio.adclient.android.utils;

/**
 * The status code and body of an HTTP answer.
 */
public class HttpResponse {

	private final int returnCode;

	private final String body;

	public HttpResponse(int returnCode, String body) {
		this.returnCode = returnCode;
		this.body = body;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public String getBody() {
		return body;
	}
}
