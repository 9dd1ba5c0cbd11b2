/*
 * Round-trips ads through DBHelper, built on Robolectric's application context. An ad stored with
 * its batch id, placement and section must come back from getAd only when its media type and
 * placement match and it has not expired. getAllAds returns it until expired rows are deleted.
 */
package com.mivorio.adclient.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivorio.adclient.android.data.Ad;
import com.mivorio.adclient.android.data.AdResponse;
import com.mivorio.adclient.android.data.Data;
import com.mivorio.adclient.android.data.Image;
import com.mivorio.adclient.android.data.Text;
import com.mivorio.adclient.android.requestparams.MediaType;
import com.mivorio.adclient.android.requestparams.Placement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	private final DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());

	/**
	 * Builds an ad with every field set, most of them derived from id, so a round trip can be
	 * checked field by field; pixels are passed as varargs.
	 */
	private static Ad ad(String id, String type, long expires, String... pixels) {
		Ad ad = new Ad();
		ad.setId(id);
		ad.setAdType(type);
		ad.setClickUrl("http://ads.test/click?ad=" + id);
		ad.setAdText("ad text " + id);
		ad.setActionText("action " + id);
		ad.setBot(true);
		ad.setImpressionCount(3);
		ad.setExpiry(expires);
		ad.setImage(new Image("http://ads.test/" + id + ".png", 320, 50, "alt " + id));
		ad.setData(new Data("http://ads.test/landing", 480, 320));
		ad.setText(new Text("body", "headline"));
		ad.setTrackingPixels(Arrays.asList(pixels));
		return ad;
	}

	@Test
	public void anAdWithSeveralPixelsComesBackAsStored() {
		long expires = System.currentTimeMillis() + 60000;
		// Stored under type expandablebanner, which getAd is expected to match for
		// MediaType.expandable, with placement top and no section.
		db.insertAd(ad("e1", "expandablebanner", expires, "http://px.test/view_1x1", "http://px.test/confirm_1x1", "http://px.test/other_1x1"),
				"batch-1", Placement.top, null);

		AdResponse response = db.getAd(Arrays.asList(MediaType.banner, MediaType.expandable), Placement.top, null);
		Ad ad = response.getAd(0);
		assertEquals("e1", ad.getId());
		assertEquals("expandablebanner", ad.getAdType());
		assertEquals("ad text e1", ad.getAdText());
		assertEquals("action e1", ad.getActionText());
		assertTrue(ad.isBot());
		// Expiry is expected back to the exact millisecond.
		assertEquals(expires, ad.getExpires());
		assertEquals("batch-1", response.getBatchId());
		assertEquals(320, ad.getImage().getWidth());
		assertEquals(50, ad.getImage().getHeight());
		assertEquals("alt e1", ad.getImage().getAltText());
		assertEquals("headline", ad.getText().getHeadline());
		assertEquals(480, ad.getData().getHeight());
		// Pixels come back with the confirm pixel first, then the others in their stored order.
		assertEquals(Arrays.asList("http://px.test/confirm_1x1", "http://px.test/view_1x1", "http://px.test/other_1x1"), ad.getTrackingPixels());

		List<AdResponse> all = db.getAllAds();
		assertEquals(1, all.size());
		assertEquals("ad text e1", all.get(0).getAd(0).getAdText());
		assertEquals(ad.getTrackingPixels(), all.get(0).getAd(0).getTrackingPixels());

		// A mismatch on media type or on placement gives null, not an empty response.
		assertNull(db.getAd(Arrays.asList(MediaType.text), Placement.top, null));
		assertNull(db.getAd(Arrays.asList(MediaType.expandable), Placement.bottom, null));
	}

	@Test
	public void expiredAdsAreNotServedAndAreDropped() {
		// Expired by one second, stored with no placement and with section news.
		db.insertAd(ad("old", "banner", System.currentTimeMillis() - 1000, "http://px.test/confirm_1x1"), "b", null, "news");
		// An expired ad is not served even though its type, placement and section match.
		assertNull(db.getAd(Arrays.asList(MediaType.banner), null, "news"));
		// getAllAds still returns the expired ad until deleteExpiredAds runs.
		assertEquals(1, db.getAllAds().size());

		db.deleteExpiredAds();
		assertTrue(db.getAllAds().isEmpty());
	}
}
