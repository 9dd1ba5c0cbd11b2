package com.mivorio.adclient.android.service;

import com.mivorio.adclient.android.data.AdResponse;
import com.mivorio.adclient.android.requestparams.AdRequestParams;

/**
 * A source of ads for the ad view.
 */
public interface AdRequestService {

	/**
	 * Gets the next ad for the given parameters.
	 * 
	 * @param params the request parameters
	 * @return the response; it holds no ad and a failed status when none could be had
	 */
	AdResponse getAd(AdRequestParams params);
}
