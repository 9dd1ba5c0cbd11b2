/*
 * Exercises the demo AdRequestor activity end to end against the server that StubServerTestCase
 * starts. Each test launches a fresh activity, finds its QWAdView and waits with waitUntil for ads
 * that arrive from background requests. Preferences are either edited on their screen or written
 * directly, then applied by simulating the return from the preferences screen.
 */
package com.mivorio.adclient.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.mivorio.adclient.android.requestparams.DisplayMode;
import com.mivorio.adclient.android.requestparams.MediaType;
import com.mivorio.adclient.android.requestparams.Placement;
import com.mivorio.adclient.android.requestparams.RequestMode;
import com.mivorio.adclient.android.view.AdWebView;
import com.mivorio.adclient.android.view.QWAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdRequestorTest extends StubServerTestCase {

	private ActivityController<AdRequestor> controller;
	private AdRequestor activity;
	private QWAdView adView;

	/**
	 * Runs after the superclass setup, so the server's url is set before the activity makes its
	 * first request.
	 */
	@Before
	public void launch() {
		controller = Robolectric.buildActivity(AdRequestor.class).setup();
		activity = controller.get();
		adView = activity.findViewById(R.id.QWAd);
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	private String waitForAd() {
		// Waits for a visible AdWebView, then returns the html last loaded into it.
		waitUntil("an ad is shown", () -> shown(adView, AdWebView.class) != null);
		return html(shown(adView, AdWebView.class));
	}

	/** Returns from the preferences screen, as the app gets it back. */
	private void returnFromPreferences() {
		activity.findViewById(R.id.qwPreferences).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// RESULT_CANCELED is enough, because these tests expect preferences to be re-read on any
		// return from that screen.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void launchShowsTheMainScreenAndTheFirstAdAndRegistersOnce() {
		assertEquals("Demo content of the test app", ((TextView) activity.findViewById(R.id.testAppView)).getText().toString());
		for (int id : new int[] {R.id.nextAd, R.id.qwPreferences, R.id.qwShowCachedAds}) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		assertNotNull(activity.findViewById(R.id.cachedAdsView));
		String html = waitForAd();
		// The default text colour is expected in the ad html as rgb(0,0,255).
		assertTrue(html, html.contains("banner ad") && html.contains("rgb(0,0,255)"));
		waitUntil("registered", () -> AdApiRegistration.isRegistered(activity));
		// The server's own count is checked too, so a second registration on launch fails the
		// test.
		assertEquals(1, server.getRegistrations());

		Button memDump = activity.findViewById(R.id.qwMemDump);
		assertEquals("generate memory dump", memDump.getText().toString());
		assertTrue(memDump.performClick());
	}

	@Test
	public void nextAdShowsAnotherAd() {
		// Ads are told apart by the id in their click url; "ad=banner-3" gives "banner-3".
		String first = adId(waitForAd());
		activity.findViewById(R.id.nextAd).performClick();
		waitUntil("another ad is shown", () -> !first.equals(adId(html(shown(adView, AdWebView.class)))));
		assertNotNull(adView.getInAnimation());
	}

	@Test
	public void preferencesChangedOnTheirScreenAreAppliedOnReturn() {
		waitForAd();
		activity.findViewById(R.id.qwPreferences).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AdRequestorPreferences.class.getName(), started.intent.getComponent().getClassName());
		// Built from the very intent the app started, as the system would build it.
		AdRequestorPreferences preferences = Robolectric.buildActivity(AdRequestorPreferences.class, started.intent).setup().get();
		((ListPreference) preferences.findPreference("placement")).setValue("Top");
		((ListPreference) preferences.findPreference("display_mode")).setValue("autoRotate");
		preferences.finish();
		// The request count is taken before the return, so the wait below needs a new request
		// caused by applying the preferences.
		int requests = server.getAdRequests();
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

		assertEquals(Placement.top, adView.getPlacement());
		assertEquals(DisplayMode.autoRotate, adView.getDisplayMode());
		assertEquals(View.GONE, activity.findViewById(R.id.nextAd).getVisibility());
		waitUntil("a new ad is asked for", () -> server.getAdRequests() > requests);
	}

	@Test
	public void badPreferenceValuesFallBack() {
		// Written straight to the default shared preferences, mixing valid values with unparsable
		// ones to check each fallback.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean("batch", true).putString("bannercount", "2").putBoolean("text", true)
				.putString("display_mode", "aged").putString("refreshinterval", "abc")
				.putString("textColor", "no such colour").putString("animation", "Spin")
				.putString("placement", "Sideways").putString("executionMode", "LIVE")
				.putBoolean("interstitial", true).putString("interstitialcount", "").commit();
		returnFromPreferences();

		// Expected fallbacks: text without a count gets 5, an empty interstitial count gets 1, an
		// invalid refresh interval gives 30, an unknown colour gives 0,0,255 and an unknown
		// placement gives null. The valid bannercount 2 and the aged display mode are kept.
		assertEquals(RequestMode.batch, adView.getRequestMode());
		assertEquals(Map.of(MediaType.banner, 2, MediaType.text, 5, MediaType.interstitial, 1), adView.getMediaTypes());
		assertEquals(DisplayMode.aged, adView.getDisplayMode());
		assertEquals(30, adView.getAdInterval());
		assertEquals("0,0,255", adView.getTextColor());
		assertEquals(null, adView.getPlacement());
		// executionMode LIVE is expected to switch the proxy url to one ending in
		// /ajaxextended/index.php.
		assertTrue(AdApiConfig.getProxyUrl().endsWith("/ajaxextended/index.php"));
	}

	@Test
	public void showCachedAdsListsTheBatchOnlyInBatchMode() {
		waitForAd();
		WebView cached = activity.findViewById(R.id.cachedAdsView);
		activity.findViewById(R.id.qwShowCachedAds).performClick();
		// Outside batch mode the cached-ads view only shows a notice.
		assertTrue(html(cached).contains("Batch Mode Not Enabled"));

		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean("batch", true).putBoolean("expandable", true).putString("expandablecount", "1").commit();
		returnFromPreferences();
		// Six ads are expected in the batch: five banners and the one expandable ad asked for by
		// expandablecount 1.
		waitUntil("a batch is cached", () -> adView.getCachedBatchAds() != null && adView.getCachedBatchAds().size() == 6);
		activity.findViewById(R.id.qwShowCachedAds).performClick();
		String table = html(cached);
		// Counts the banner cells as the number of pieces after splitting, minus one.
		assertEquals(5, table.split("<td>banner</td>").length - 1);
		assertTrue(table.contains("<td>expandable</td>"));
		assertNotEquals(-1, table.indexOf("Impression Count"));
	}
}
