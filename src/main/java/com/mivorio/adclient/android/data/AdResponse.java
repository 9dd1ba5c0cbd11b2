/*
 * Bundles a status and batch id with a growable list of ads. The constructor seeds the list with
 * at most one ad and addAd appends more, so a failed answer is built with a null ad and ends up
 * with an empty list.
 */
package com.mivorio.adclient.android.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads of one answer of the ad server, with its status and batch id.
 */
public class AdResponse {

	private final List<Ad> ads = new ArrayList<Ad>();

	private final Status status;

	private final String batchId;

	/**
	 * @param ad the first ad, or null when the answer holds none
	 * @param status the answer's status
	 * @param batchId the batch the ads belong to
	 */
	public AdResponse(Ad ad, Status status, String batchId) {
		if (ad != null) {
			ads.add(ad);
		}
		this.status = status;
		this.batchId = batchId;
	}

	public void addAd(Ad ad) {
		ads.add(ad);
	}

	public List<Ad> getAds() {
		return ads;
	}

	/**
	 * @return the i-th ad, or null when there is none
	 */
	public Ad getAd(int i) {
		// Asking for index 0 on an empty list gives null rather than throwing, which is how
		// callers take the first ad.
		return i < ads.size() ? ads.get(i) : null;
	}

	public Status getStatus() {
		return status;
	}

	public String getBatchId() {
		return batchId;
	}
}
