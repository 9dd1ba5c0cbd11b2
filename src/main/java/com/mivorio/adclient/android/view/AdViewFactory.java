/*
 * Picks the view class for an ad by comparing its ad type with the named strings of the
 * interstitial and expandable media types. Any other type, including null, gets an AdWebView,
 * since equals is called on the constant. Every view receives the dispatcher and the owning
 * QWAdView.
 */
package com.mivorio.adclient.android.view;

import android.content.Context;
import android.view.View;

import com.mivorio.adclient.android.data.Ad;
import com.mivorio.adclient.android.requestparams.MediaType;

/**
 * Builds the view that shows an ad, by the ad's type.
 */
public class AdViewFactory {

	public static View getAdView(Context context, Ad ad, EventDispatcher dispatcher, QWAdView adView) {
		String type = ad.getAdType();
		if (MediaType.interstitial.toNamedString().equals(type)) {
			return new AdInterstitialView(context, ad, dispatcher, adView);
		} else if (MediaType.expandable.toNamedString().equals(type)) {
			return new AdExpandableView(context, ad, dispatcher, adView, true);
		}
		return new AdWebView(context, ad, dispatcher, adView);
	}
}
