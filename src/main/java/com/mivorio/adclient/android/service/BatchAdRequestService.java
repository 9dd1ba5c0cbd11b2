/*
 * Wraps a SingleAdRequestService with a DBHelper cache. getAd is synchronized, so concurrent
 * callers go through cleanup, lookup, any batch fetch and the impression update one at a time.
 * Each fetch asks for the batch size set beforehand.
 */
package com.mivorio.adclient.android.service;

import android.app.Activity;

import com.mivorio.adclient.android.data.Ad;
import com.mivorio.adclient.android.data.AdResponse;
import com.mivorio.adclient.android.data.Status;
import com.mivorio.adclient.android.db.DBHelper;
import com.mivorio.adclient.android.requestparams.AdRequestParams;
import com.mivorio.adclient.android.requestparams.MediaType;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches ads from the ad server in batches, caches them and serves them from the cache.
 */
public class BatchAdRequestService implements AdRequestService {

	private final DBHelper dbHelper;

	private final SingleAdRequestService server = new SingleAdRequestService();

	private int batchSize;

	public BatchAdRequestService(Activity activity) {
		dbHelper = new DBHelper(activity);
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	/**
	 * Serves the newest unexpired cached ad that matches the params, fetching a batch first when
	 * none matches. Each serve counts one impression against the ad's allowance; an ad whose
	 * allowance is used up leaves the cache.
	 */
	public synchronized AdResponse getAd(AdRequestParams params) {
		dbHelper.deleteExpiredAds();
		List<MediaType> types;
		synchronized (params.getMediaTypes()) {
			// Copying the keys under the map's lock gives a snapshot that other threads can't
			// change during the lookups.
			types = new ArrayList<MediaType>(params.getMediaTypes().keySet());
		}
		AdResponse response = dbHelper.getAd(types, params.getPlacement(), params.getSection());
		if (response == null) {
			AdResponse batch = server.requestAds(params, batchSize);
			// A failed fetch is returned as it is, and nothing is cached.
			if (!batch.getStatus().isSuccess()) {
				return batch;
			}
			for (Ad ad : batch.getAds()) {
				dbHelper.insertAd(ad, batch.getBatchId(), params.getPlacement(), params.getSection());
			}
			// The lookup runs again after inserting, so even a fresh ad is served through the
			// cache. A batch with no matching ad gives a failure that carries the batch id.
			response = dbHelper.getAd(types, params.getPlacement(), params.getSection());
			if (response == null) {
				return new AdResponse(null, Status.getFailure("No ad in the batch"), batch.getBatchId());
			}
		}
		Ad ad = response.getAd(0);
		// Example: an ad with 3 impressions left is stored back with 2; one with 1 drops to 0 and
		// is deleted, so it is not served again.
		ad.setImpressionCount(ad.getImpressions() - 1);
		if (ad.getImpressions() > 0) {
			dbHelper.updateAd(ad, response.getBatchId(), params.getPlacement(), params.getSection());
		} else {
			dbHelper.deleteAd(ad);
		}
		return response;
	}

	/**
	 * @return every cached ad, one response each
	 */
	public List<AdResponse> getAllAds() {
		// Each cached ad comes back in its own response.
		return dbHelper.getAllAds();
	}
}
