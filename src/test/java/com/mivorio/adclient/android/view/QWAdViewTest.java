/*
 * Drives QWAdView end to end against the test server. It covers reading and validating layout
 * attributes, which child view each media type produces, and what clicks, skip and close URLs do.
 * It also covers the default ad when no ad arrives, how events reach an AdEventsListener, how the
 * two child slots alternate, and which background threads live while the view is attached. Views
 * built in code go through show(), which wires in the shared RecordingListener so tests can
 * compare the exact event sequence. adThreads() finds the SDK's threads by type among all live
 * threads, so tests can watch them start and stop.
 */
package com.mivorio.adclient.android.view;

import static com.mivorio.adclient.android.StubServerTestCase.adId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.adclient.android.ActivityTestCase;
import com.mivorio.adclient.android.AdApiConfig;
import com.mivorio.adclient.android.R;
import com.mivorio.adclient.android.data.Ad;
import com.mivorio.adclient.android.data.Status;
import com.mivorio.adclient.android.requestparams.AdRequestParams;
import com.mivorio.adclient.android.requestparams.AnimationType;
import com.mivorio.adclient.android.requestparams.DisplayMode;
import com.mivorio.adclient.android.requestparams.MediaType;
import com.mivorio.adclient.android.requestparams.Placement;
import com.mivorio.adclient.android.requestparams.RequestMode;
import com.mivorio.adclient.android.service.AdRefresherThread;
import com.mivorio.adclient.android.service.AdRequestThread;
import com.mivorio.adclient.android.service.AgeAdRefresherThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class QWAdViewTest extends ActivityTestCase {

	/** Records the events it hears, with the thread each came on. */
	public static class RecordingListener implements AdEventsListener {
		/**
		 * Copy-on-write lists, because events are added from request threads or the UI thread
		 * while the test thread reads them. events and threads are parallel: entry i of each
		 * belongs to the same event.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();
		final List<Thread> threads = new CopyOnWriteArrayList<Thread>();

		private void record(String event) {
			events.add(event);
			threads.add(Thread.currentThread());
		}

		public void onAdRequest(AdRequestParams params) {
			record("request");
		}

		public void onAdRequestSuccessful(AdRequestParams params, Ad ad) {
			record("success " + ad.getId());
		}

		public void onAdRequestFailed(AdRequestParams params, Status status) {
			record("failed " + status.getMessage());
		}

		public void onDisplayAd(Ad ad) {
			record("display");
		}

		public void onAdClick(Ad ad) {
			record("click " + ad.getId());
		}
	}

	/**
	 * JUnit builds a new test instance per test method, so every test starts with an empty
	 * listener.
	 */
	private final RecordingListener listener = new RecordingListener();

	/**
	 * Site itest3, middle placement, normal display mode, 30-second interval and start displaying
	 * on; every event goes to the shared listener.
	 */
	private QWAdView show(MediaType type) {
		QWAdView adView = new QWAdView(activity, "itest3", "pub-code", type, Placement.middle, DisplayMode.normal, 30,
				AnimationType.hyperspace, listener, true);
		activity.setContentView(adView);
		return adView;
	}

	/**
	 * Only the five arguments vary between cases; every other attribute is fixed.
	 * startDisplayingAds is "false", so a view built from these attributes does not start
	 * fetching.
	 */
	private AttributeSet attributes(String mediaType, String requestMode, String placement, String siteId, String listenerClass) {
		return Robolectric.buildAttributeSet()
				.addAttribute(R.attr.mediaType, mediaType).addAttribute(R.attr.requestMode, requestMode)
				.addAttribute(R.attr.placement, placement).addAttribute(R.attr.siteId, siteId)
				.addAttribute(R.attr.publisherId, "pub-layout").addAttribute(R.attr.section, "news")
				.addAttribute(R.attr.refreshInterval, "45").addAttribute(R.attr.displayMode, "normal")
				.addAttribute(R.attr.animation, "pushUp").addAttribute(R.attr.adEventsListenerClass, listenerClass)
				.addAttribute(R.attr.defaultAdImage, "@drawable/skip_button")
				.addAttribute(R.attr.defaultActionText, "http://127.0.0.1/default")
				.addAttribute(R.attr.startDisplayingAds, "false").addAttribute(R.attr.testMode, "true")
				.addAttribute(R.attr.adLayoutBgColor, "#ff0000ff").addAttribute(R.attr.adLayoutTextColor, "#ff00ff00")
				.build();
	}

	@Test
	public void layoutAttributesAreAllRead() throws Exception {
		QWAdView adView = new QWAdView(activity, attributes("banner:3,text:2", "batch", "bottom", "site-layout",
				RecordingListener.class.getName()));

		assertEquals(RequestMode.batch, adView.getRequestMode());
		// In batch mode the "type:count" list becomes a map from media type to count.
		assertEquals(Map.of(MediaType.banner, 3, MediaType.text, 2), adView.getMediaTypes());
		assertEquals(Placement.bottom, adView.getPlacement());
		assertEquals("site-layout", adView.getSiteId());
		assertEquals("pub-layout", adView.getPublisherId());
		assertEquals("news", adView.getSection());
		assertEquals(45, adView.getAdInterval());
		assertEquals(DisplayMode.normal, adView.getDisplayMode());
		assertTrue(adView.getTestMode());
		// The attribute "#ff00ff00" becomes "0,255,0": the alpha byte ff is dropped and red 00,
		// green ff, blue 00 are written as decimals.
		assertEquals("0,255,0", adView.getTextColor());
		assertTrue(adView.getAdEventsListener() instanceof RecordingListener);
		assertTrue(!adView.isStartDisplayingAds());
	}

	@Test
	public void badAttributesThrowTheirMessage() {
		String listenerClass = RecordingListener.class.getName();
		// Columns: mediaType, requestMode, placement, siteId, listener class, expected message.
		// Batch mode needs an integer count after each type, single mode rejects "video", "left"
		// is not a placement, an empty siteId is refused, and an unknown listener class fails to
		// load.
		String[][] cases = {
				{"banner", "batch", "top", "s", listenerClass, "invalid value for mediaType in batch request mode : [banner]"},
				{"banner:x", "batch", "top", "s", listenerClass, "invalid value for mediaType in batch request mode : [banner] count : [x]"},
				{"video", "single", "top", "s", listenerClass, "invalid value for mediaType in single request mode : [video]"},
				{"banner", "single", "left", "s", listenerClass, "invalid value for placement : [left]"},
				{"banner", "single", "top", "", listenerClass, "siteId is a required parameter"},
				{"banner", "single", "top", "s", "no.such.Listener",
						"adEventsListenerClass : Class Not Found, issue while trying to instantiate : [no.such.Listener]"},
		};
		for (String[] c : cases) {
			try {
				new QWAdView(activity, attributes(c[0], c[1], c[2], c[3], c[4]));
				fail("no exception for " + String.join(" ", c));
			} catch (QWAdViewException e) {
				assertEquals(c[5], e.getMessage());
			}
		}
		try {
			// Only siteId is given, so the missing mediaType is reported with its own message.
			new QWAdView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.siteId, "s").build());
			fail("no exception without mediaType");
		} catch (QWAdViewException e) {
			assertEquals("mediaType is a required property.", e.getMessage());
		}
	}

	@Test
	public void viewBuiltInCodeShowsATextAdAndItsClickOpensTheLandingPage() {
		// The device id set here is what the click intent later carries as udid=device-7.
		Settings.System.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
		QWAdView adView = show(MediaType.text);
		waitUntil("a text ad is shown", () -> shown(adView, AdWebView.class) != null);
		AdWebView web = shown(adView, AdWebView.class);
		String html = html(web);
		// "itest3, middle" shows the site and placement from show() reached the request and came
		// back in the ad text.
		assertTrue(html, html.contains("<b>Text ad") && html.contains("itest3, middle") && html.contains("rgb(255,255,0)"));

		String clickUrl = server.getUrl() + "/click?ad=" + adId(html);
		// A true return means the view handled the click URL itself: it starts an ACTION_VIEW
		// activity with the device id appended.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, clickUrl));
		Intent landing = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, landing.getAction());
		assertEquals(clickUrl + "&udid=device-7", landing.getDataString());
		// The listener must hear exactly request, success, display and click, in that order.
		assertEquals(List.of("request", "success " + adId(html), "display", "click " + adId(html)), listener.events);
	}

	@Test
	public void interstitialShowsASkipButtonThatClearsIt() {
		QWAdView adView = show(MediaType.interstitial);
		waitUntil("an interstitial is shown", () -> shown(adView, AdInterstitialView.class) != null);
		AdInterstitialView interstitial = shown(adView, AdInterstitialView.class);
		// Child 0 is the ad's web view, at interstitial height; child 1 is the skip button.
		assertTrue(html(interstitial.getChildAt(0)).contains("height=\"480\""));

		interstitial.getChildAt(1).performClick();
		assertNull(shown(adView, AdInterstitialView.class));
		assertEquals(1, adView.getChildCount());
		// After skipping, the view keeps a single EmptyView in place of the interstitial.
		assertTrue(adView.getChildAt(0) instanceof EmptyView);
	}

	@Test
	public void expandableLoadsTheProxyAndItsCloseUrlPutsAFreshBannerBack() {
		QWAdView adView = show(MediaType.expandable);
		waitUntil("an expandable ad is shown", () -> shown(adView, AdExpandableView.class) != null);
		AdExpandableView expandable = shown(adView, AdExpandableView.class);
		String url = shadowOf(expandable).getLastLoadedUrl();
		// Expandable ads load through the proxy URL, which carries the URL-encoded tracking pixel,
		// a curl parameter and inApp=true.
		assertTrue(url, url.startsWith(AdApiConfig.getProxyUrl() + "?ia=true&tp=http%3A%2F%2F"));
		assertTrue(url, url.contains("confirm_1x1.gif") && url.contains("&curl=") && url.contains("inApp%3Dtrue"));

		// The close URL is intercepted and swaps in a new AdExpandableView that loads the same
		// proxy URL.
		assertTrue(shadowOf(expandable).getWebViewClient().shouldOverrideUrlLoading(expandable, "http://close.this.ad/"));
		AdExpandableView fresh = shown(adView, AdExpandableView.class);
		assertNotSame(expandable, fresh);
		assertEquals(url, shadowOf(fresh).getLastLoadedUrl());
		// A view built with null arguments and false loads no URL at all.
		assertNull(shadowOf(new AdExpandableView(activity, null, null, adView, false)).getLastLoadedUrl());
	}

	@Test
	public void withoutAnAdTheDefaultAdShowsAndOpensItsAction() throws Exception {
		// With the server stopped, the request fails, and the default image and action from the
		// attributes take the ad's place.
		server.stop();
		QWAdView adView = new QWAdView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.mediaType, "banner").addAttribute(R.attr.siteId, "s").addAttribute(R.attr.publisherId, "p")
				.addAttribute(R.attr.defaultAdImage, "@drawable/skip_button")
				.addAttribute(R.attr.defaultActionText, "http://127.0.0.1/default")
				.addAttribute(R.attr.adEventsListenerClass, RecordingListener.class.getName()).build());
		activity.setContentView(adView);
		waitUntil("the default ad is shown", () -> shown(adView, AdImageView.class) != null);
		// This listener is a separate instance created from the class name, so it holds only this
		// view's two events.
		assertEquals(List.of("request", "failed No connection to the ad server"), ((RecordingListener) adView.getAdEventsListener()).events);
		shown(adView, AdImageView.class).performClick();
		assertEquals("http://127.0.0.1/default", shadowOf(activity).getNextStartedActivity().getDataString());

		// The server is still stopped and this view has no default ad. It therefore replaces its
		// placeholder with a new EmptyView, and the shared listener records only request and
		// failed.
		QWAdView noDefault = show(MediaType.banner);
		View placeholder = shown(noDefault, EmptyView.class);
		waitUntil("a new empty view is shown", () -> shown(noDefault, EmptyView.class) != placeholder);
		assertEquals(2, listener.events.size());
	}

	@Test
	public void eventsReachTheListenerOnTheUiThreadWhenAskedAndItsFaultsStayThere() {
		QWAdView adView = show(MediaType.banner);
		waitUntil("an ad is shown", () -> shown(adView, AdWebView.class) != null);
		RecordingListener failing = new RecordingListener() {
			@Override
			public void onAdRequest(AdRequestParams params) {
				super.onAdRequest(params);
				throw new IllegalStateException("listener fault");
			}
		};
		// True asks for delivery on the UI thread. The listener below throws from onAdRequest, yet
		// the view must still go on to show the next ad.
		adView.setAdEventsListener(failing, true);
		String first = adId(html(shown(adView, AdWebView.class)));
		adView.displayNextAd();
		waitUntil("the next ad is shown", () -> !first.equals(adId(html(shown(adView, AdWebView.class)))));
		assertEquals("request", failing.events.get(0));
		// Request, success and display all arrive despite the fault, and every one on the main
		// looper's thread.
		assertEquals(3, failing.events.size());
		for (Thread thread : failing.threads) {
			assertSame(Looper.getMainLooper().getThread(), thread);
		}
	}

	@Test
	public void adsOfOneKindTakeTurnsInTheTwoSlots() {
		QWAdView adView = show(MediaType.banner);
		waitUntil("an ad is shown", () -> shown(adView, AdWebView.class) != null);
		// Each displayNextAd puts the new ad in the other slot, 1 and then back to 0. The child
		// count stays at 2, so old ad views are replaced rather than piled up.
		for (int slot : new int[] {1, 0}) {
			String shown = adId(html(shown(adView, AdWebView.class)));
			adView.displayNextAd();
			waitUntil("the next ad is shown", () -> !shown.equals(adId(html(shown(adView, AdWebView.class)))));
			assertEquals(slot, adView.getDisplayedChild());
			assertEquals(2, adView.getChildCount());
		}
	}

	@Test
	public void anAgedViewRefreshesAgainWhenAttachedAgain() {
		QWAdView adView = new QWAdView(activity, "itest3", "pub-code", MediaType.banner, null, DisplayMode.aged, 30,
				AnimationType.fade, null, false);
		activity.setContentView(adView);
		Set<Thread> first = adThreads();
		((ViewGroup) adView.getParent()).removeView(adView);
		activity.setContentView(adView);
		// Detaching ends the aged refresher, so reattaching must start a new AgeAdRefresherThread
		// that was not among the first set.
		waitUntil("a new age refresher runs", () -> adThreads().stream().anyMatch(t -> t instanceof AgeAdRefresherThread && !first.contains(t)));
	}

	@Test
	public void detachingStopsEveryThread() {
		Set<Thread> before = adThreads();
		QWAdView adView = new QWAdView(activity, "itest3", "pub-code", MediaType.banner, null, DisplayMode.autoRotate, 30,
				AnimationType.fade, null, false);
		activity.setContentView(adView);
		// Removing the threads that existed before isolates what attaching started: exactly two
		// SDK threads for an auto-rotate view.
		Set<Thread> started = adThreads();
		started.removeAll(before);
		assertEquals(2, started.size());
		((ViewGroup) adView.getParent()).removeView(adView);
		// Threads stop asynchronously after detaching, hence the wait instead of an immediate
		// check.
		waitUntil("the threads stop", () -> started.stream().noneMatch(Thread::isAlive));
	}

	private static Set<Thread> adThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		// getAllStackTraces covers every live thread in the JVM, not just those started by this
		// test.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof AdRequestThread || thread instanceof AdRefresherThread) {
				threads.add(thread);
			}
		}
		return threads;
	}
}
