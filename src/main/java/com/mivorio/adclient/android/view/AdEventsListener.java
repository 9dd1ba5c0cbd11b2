/*
 * Callbacks for an ad view's life cycle: a request starting, succeeding with its ad or failing
 * with a Status, an ad being shown and an ad being clicked. EventDispatcher delivers them and logs
 * any exception a method throws.
 */
package com.mivorio.adclient.android.view;

import com.mivorio.adclient.android.data.Ad;
import com.mivorio.adclient.android.data.Status;
import com.mivorio.adclient.android.requestparams.AdRequestParams;

/**
 * Implemented by an app that wants to hear the ad view's events. A layout names the class in
 * adEventsListenerClass; it then needs a public no-argument constructor.
 */
public interface AdEventsListener {

	void onAdRequest(AdRequestParams params);

	void onAdRequestSuccessful(AdRequestParams params, Ad ad);

	void onAdRequestFailed(AdRequestParams params, Status status);

	void onDisplayAd(Ad ad);

	void onAdClick(Ad ad);
}
