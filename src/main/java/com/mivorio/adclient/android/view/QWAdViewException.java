/*
 * Checked exception holding only a message, so callers must catch or declare it.
 */
package com.mivorio.adclient.android.view;

/**
 * Thrown when the ad view's layout attributes are missing or invalid.
 */
public class QWAdViewException extends Exception {

	private static final long serialVersionUID = 1L;

	public QWAdViewException(String message) {
		super(message);
	}
}
