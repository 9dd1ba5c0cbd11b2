/*
 * One-method callback, so a lambda can implement it.
 */
package com.mivorio.adclient.android.view;

/**
 * Hears the skip button of an interstitial.
 */
public interface SkipListener {

	void onSkip();
}
