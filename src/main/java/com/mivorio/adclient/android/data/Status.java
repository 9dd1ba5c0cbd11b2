/*
 * Immutable outcome of a request. The private constructor leaves two ways to get one: the single
 * shared success instance, whose message is "success", or a new failure per call that carries the
 * given message.
 */
package com.mivorio.adclient.android.data;

/**
 * The outcome of an ad request: success, or a failure with the server's or the connection's
 * message.
 */
public class Status {

	private static final Status SUCCESS = new Status(true, "success");

	private final boolean success;

	private final String message;

	private Status(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public static Status getSuccess() {
		return SUCCESS;
	}

	public static Status getFailure(String message) {
		return new Status(false, message);
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
