/*
 * Exercises the ad request services against the test server from ActivityTestCase. It covers a
 * single request parsed into Ad objects, failures reported through the response status, a batch
 * service that fetches once and serves cached ads, and application registration. setUp gives every
 * test fresh AdRequestParams with publisher, site, bottom placement and test mode set. Each test
 * adds its own media types, so a test that adds none sees the request refused.
 */
package com.mivorio.adclient.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivorio.adclient.android.ActivityTestCase;
import com.mivorio.adclient.android.AdApiConfig;
import com.mivorio.adclient.android.AdApiRegistration;
import com.mivorio.adclient.android.DeviceContext;
import com.mivorio.adclient.android.data.Ad;
import com.mivorio.adclient.android.data.AdResponse;
import com.mivorio.adclient.android.requestparams.AdRequestParams;
import com.mivorio.adclient.android.requestparams.MediaType;
import com.mivorio.adclient.android.requestparams.Placement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdRequestServicesTest extends ActivityTestCase {

	private AdRequestParams params;

	@Before
	public void setUp() {
		params = new AdRequestParams(new DeviceContext(activity));
		params.setPubId("pub");
		params.setSiteId("site");
		params.setPlacement(Placement.bottom);
		// The "[test] " prefix expected in the first test's alt text depends on this flag being
		// on.
		params.setTestMode(true);
	}

	@Test
	public void singleRequestParsesTheAnswerIntoAds() {
		params.addMediaType(MediaType.banner, 4);
		params.addMediaType(MediaType.text, 1);
		// Counts of 4 and 1 are added, yet the assertions expect exactly two ads: the banner
		// first, then the text ad, in the order the types were added.
		AdResponse response = new SingleAdRequestService().getAd(params);

		assertTrue(response.getStatus().isSuccess());
		assertEquals(2, response.getAds().size());
		Ad banner = response.getAd(0);
		assertEquals("banner", banner.getAdType());
		assertEquals("[test] banner ad 1 for site, bottom", banner.getImage().getAltText());
		assertEquals(50, banner.getImage().getHeight());
		assertEquals(server.getUrl() + "/landing/banner-1", banner.getData().getUrl());
		assertEquals(2, banner.getTrackingPixels().size());
		// Expiry is an absolute time in milliseconds, so a fresh ad must expire later than now.
		assertTrue(banner.getExpires() > System.currentTimeMillis());
		assertEquals(3, banner.getImpressions());
		Ad text = response.getAd(1);
		assertEquals("Text ad 2", text.getText().getHeadline());
		assertNull(text.getImage());
		// Asking past the end of the list gives null rather than throwing.
		assertNull(response.getAd(2));
	}

	@Test
	public void failedRequestsGiveNoAdAndTheirMessage() {
		// No media type has been added yet, so the request is refused and no ad comes back. The
		// status carries the server's message word for word.
		AdResponse noTypes = new SingleAdRequestService().getAd(params);
		assertNull(noTypes.getAd(0));
		assertFalse(noTypes.getStatus().isSuccess());
		assertEquals("mediaTypes is required", noTypes.getStatus().getMessage());

		params.addMediaType(MediaType.banner, 1);
		// With the server down, the service reports its own connection message in the status
		// instead of throwing.
		server.stop();
		AdResponse noServer = new SingleAdRequestService().getAd(params);
		assertNull(noServer.getAd(0));
		assertEquals("No connection to the ad server", noServer.getStatus().getMessage());
	}

	@Test
	public void batchIsFetchedCachedAndServedUntilEachAllowanceIsUsed() {
		params.addMediaType(MediaType.banner, 9);
		params.addMediaType(MediaType.interstitial, 1);
		BatchAdRequestService service = new BatchAdRequestService(activity);
		// The first getAd fetches three ads: two banners and one interstitial, as asserted at i ==
		// 0. With 3 impressions each, that makes 3 × 3 = 9 serves from one server request.
		service.setBatchSize(2);

		List<String> served = new ArrayList<String>();
		for (int i = 0; i < 9; i++) {
			served.add(service.getAd(params).getAd(0).getId());
			if (i == 0) {
				assertEquals(3, service.getAllAds().size());
			}
		}
		assertEquals(1, server.getAdRequests());
		for (String id : new String[] {"banner-1", "banner-2", "interstitial-3"}) {
			// Each cached ad must be served exactly as many times as its impressions allow before
			// it leaves the cache.
			assertEquals(id, 3, served.stream().filter(id::equals).count());
		}
		assertTrue(service.getAllAds().isEmpty());

		// The tenth call finds the cache empty, so it triggers a second fetch that again caches
		// three ads.
		service.getAd(params);
		assertEquals(2, server.getAdRequests());
		assertEquals(3, service.getAllAds().size());
	}

	@Test
	public void registrationIsSentOnceAndStoredOnlyOnSuccess() throws Exception {
		// The wrong base makes registration fail. Registration runs off the calling thread, hence
		// the sleep before checking that nothing was stored.
		System.setProperty(AdApiConfig.SERVER_PROPERTY, server.getUrl() + "/elsewhere");
		AdApiRegistration.registerApplication(activity);
		Thread.sleep(500);
		assertFalse(AdApiRegistration.isRegistered(activity));

		System.setProperty(AdApiConfig.SERVER_PROPERTY, server.getUrl());
		AdApiRegistration.registerApplication(activity);
		waitUntil("registered", () -> AdApiRegistration.isRegistered(activity));
		// This third call comes after a successful registration, and the count of one below shows
		// it sent nothing.
		AdApiRegistration.registerApplication(activity);
		Thread.sleep(300);
		assertEquals(1, server.getRegistrations());
	}
}
