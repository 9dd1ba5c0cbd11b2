/*
 * Checks the timing of the ad refresher threads on a QWAdView. Auto-rotate must replace the shown
 * ad about once per 30-second interval. An AgeAdRefresherThread must not count time spent
 * suspended toward its interval, and must end once stopped.
 */
package com.mivorio.adclient.android.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivorio.adclient.android.ActivityTestCase;
import com.mivorio.adclient.android.requestparams.AnimationType;
import com.mivorio.adclient.android.requestparams.DisplayMode;
import com.mivorio.adclient.android.requestparams.MediaType;
import com.mivorio.adclient.android.view.AdWebView;
import com.mivorio.adclient.android.view.QWAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefresherThreadsTest extends ActivityTestCase {

	private QWAdView show(DisplayMode mode, boolean startDisplaying) {
		// A banner view with no placement and no listener; startDisplaying decides whether it
		// fetches an ad on its own.
		QWAdView adView = new QWAdView(activity, "itest3", "pub", MediaType.banner, null, mode, 30, AnimationType.slide, null, startDisplaying);
		activity.setContentView(adView);
		return adView;
	}

	@Test
	public void autoRotateShowsANewAdEveryInterval() {
		long start = System.currentTimeMillis();
		QWAdView adView = show(DisplayMode.autoRotate, true);
		waitUntil("the first ad is shown", () -> shown(adView, AdWebView.class) != null);
		String first = adId(html(shown(adView, AdWebView.class)));
		waitUntil("the next ad is shown", () -> !first.equals(adId(html(shown(adView, AdWebView.class)))));
		long seconds = (System.currentTimeMillis() - start) / 1000;
		// Counting from view creation, the next ad must come after the full 30-second interval but
		// within 10 seconds of slack.
		assertTrue(seconds + " s until the next ad", seconds >= 30 && seconds < 40);
	}

	@Test
	public void agedCountsOnlyTheTimeItIsNotSuspended() throws Exception {
		QWAdView adView = show(DisplayMode.normal, false);
		AgeAdRefresherThread aged = new AgeAdRefresherThread(adView, DisplayMode.aged, 1);
		aged.start();
		waitUntil("an aged ad is replaced", () -> server.getAdRequests() == 1);
		aged.suspendThread();
		// The thread stays suspended for 700 ms. If that time counted, the next replacement would
		// follow the resume almost at once, instead of taking more than 500 ms.
		Thread.sleep(700);
		aged.resumeThread();
		long resumed = System.currentTimeMillis();
		waitUntil("the next aged ad is replaced", () -> server.getAdRequests() == 2);
		assertTrue("the suspended time was counted", System.currentTimeMillis() - resumed > 500);
		aged.stopThread();
		// The bounded join makes a thread that ignores stopThread fail the assertion instead of
		// hanging the test.
		aged.join(2000);
		assertFalse(aged.isAlive());
	}
}
