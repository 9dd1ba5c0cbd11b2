/*
 * Fetches ads from the ad server over HTTP GET and turns the JSON answer into an AdResponse. getAd
 * asks for one ad per media type through requestAds. requestAds builds the url from AdApiConfig's
 * API url, the getAds? path and the params' query string. It sends the request with the device's
 * User-Agent through Utils.processUrl and maps each entry of the answer's ads array to an Ad with
 * parseAd. Every failure comes back as an AdResponse with a failure Status instead of an
 * exception.
 */
package com.mivorio.adclient.android.service;

import android.util.Log;

import com.mivorio.adclient.android.AdApiConfig;
import com.mivorio.adclient.android.AdApiConstants;
import com.mivorio.adclient.android.data.Ad;
import com.mivorio.adclient.android.data.AdResponse;
import com.mivorio.adclient.android.data.Data;
import com.mivorio.adclient.android.data.Image;
import com.mivorio.adclient.android.data.Status;
import com.mivorio.adclient.android.data.Text;
import com.mivorio.adclient.android.requestparams.AdRequestParams;
import com.mivorio.adclient.android.utils.HttpResponse;
import com.mivorio.adclient.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the ad server for ads each time one is needed.
 */
public class SingleAdRequestService implements AdRequestService {

	/** The ad request, appended to the API url. */
	private static final String AD_REQUEST = "getAds?";

	/**
	 * Asks for one ad of each requested media type.
	 */
	public AdResponse getAd(AdRequestParams params) {
		// The value 1 is passed to getQueryString as maxCount, so each media type is asked for at
		// most once.
		return requestAds(params, 1);
	}

	/**
	 * Asks the ad server for ads and parses its answer. A failed connection or an error answer
	 * gives a response with no ad and a failed status.
	 * 
	 * @param params the request parameters
	 * @param maxCount the most ads asked for of each media type
	 * @return the response
	 */
	AdResponse requestAds(AdRequestParams params, int maxCount) {
		String url = AdApiConfig.getAPIUrl() + AD_REQUEST + params.getQueryString(maxCount);
		HttpResponse response = Utils.processUrl(url, params.getDeviceContext().getUserAgent());
		// Null means processUrl hit an IOException; HTTP error codes still arrive here as a
		// response.
		if (response == null) {
			return new AdResponse(null, Status.getFailure("No connection to the ad server"), null);
		}
		try {
			// The body is parsed before the status check so that an error answer's JSON message
			// can be reported. An empty or non-JSON body throws JSONException and lands in the
			// catch, which still reports the HTTP code.
			JSONObject answer = new JSONObject(response.getBody());
			if (response.getReturnCode() != 200) {
				// When the error JSON has no message, the status falls back to "HTTP " and the
				// code, for example "HTTP 503".
				return new AdResponse(null, Status.getFailure(answer.optString("message", "HTTP " + response.getReturnCode())), null);
			}
			AdResponse adResponse = new AdResponse(null, Status.getSuccess(), answer.optString("batchId", null));
			// getJSONArray throws when ads is missing, so a 200 answer without that array counts
			// as invalid. An empty array gives a successful response with no ads.
			JSONArray ads = answer.getJSONArray("ads");
			for (int i = 0; i < ads.length(); i++) {
				// One malformed ad aborts the whole parse, because parseAd's JSONException is not
				// caught per ad.
				adResponse.addAd(parseAd(ads.getJSONObject(i)));
			}
			return adResponse;
		} catch (JSONException e) {
			Log.e(AdApiConstants.SDK, "Invalid answer from " + url, e);
			return new AdResponse(null, Status.getFailure("Invalid answer from the ad server (HTTP " + response.getReturnCode() + ")"), null);
		}
	}

	/**
	 * id, adType, clickUrl, impressions and expires are required and throw when missing. adText,
	 * actionText, bot, externallyHosted and the image, data and text objects are optional, and the
	 * two flags default to false.
	 */
	private static Ad parseAd(JSONObject json) throws JSONException {
		Ad ad = new Ad();
		ad.setId(json.getString("id"));
		ad.setAdType(json.getString("adType"));
		ad.setClickUrl(json.getString("clickUrl"));
		ad.setAdText(json.optString("adText", null));
		ad.setActionText(json.optString("actionText", null));
		ad.setBot(json.optBoolean("bot"));
		ad.setExternallyHosted(json.optBoolean("externallyHosted"));
		ad.setImpressionCount(json.getInt("impressions"));
		ad.setExpiry(json.getLong("expires"));
		JSONObject image = json.optJSONObject("image");
		if (image != null) {
			// Inside image, url, width and height are required; a missing alt becomes an empty
			// string.
			ad.setImage(new Image(image.getString("url"), image.getInt("width"), image.getInt("height"), image.optString("alt", "")));
		}
		JSONObject data = json.optJSONObject("data");
		if (data != null) {
			// Data's constructor takes height before width, the reverse of Image's.
			ad.setData(new Data(data.getString("url"), data.getInt("height"), data.getInt("width")));
		}
		JSONObject text = json.optJSONObject("text");
		if (text != null) {
			ad.setText(new Text(text.getString("body"), text.getString("headline")));
		}
		List<String> pixels = new ArrayList<String>();
		JSONArray trackingPixels = json.optJSONArray("trackingPixels");
		// A missing trackingPixels array leaves an empty list, never null.
		for (int i = 0; trackingPixels != null && i < trackingPixels.length(); i++) {
			pixels.add(trackingPixels.getString(i));
		}
		ad.setTrackingPixels(pixels);
		return ad;
	}
}
