/*
 * Base for tests that need the ad server. Each test gets a new AdServerStub, whose url is
 * published under AdApiConfig.SERVER_PROPERTY before any subclass setup, and it is stopped after
 * each test. Static helpers let tests wait for background work by pumping the main looper, find
 * the ad view's visible child and read the html and ad id it shows.
 */
package com.mivorio.adclient.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.mivorio.adclient.android.view.QWAdView;
import com.mivorio.adclient.stub.AdServerStub;

import org.junit.After;
import org.junit.Before;

import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs each test against a fresh stand-in ad server, and waits for what the app's threads do.
 */
public abstract class StubServerTestCase {

	protected AdServerStub server;

	@Before
	public void startServer() throws Exception {
		// Started before subclass @Before methods, since JUnit runs a superclass's setup first.
		server = AdServerStub.start(0);
		System.setProperty(AdApiConfig.SERVER_PROPERTY, server.getUrl());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Lets the UI thread run what other threads post to it until the condition holds. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		// Gives the condition up to 40 seconds, checking it every 20 ms. An interrupt ends the
		// wait early and fails the test.
		for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; ) {
			// Runs the tasks other threads posted to the main looper, such as through
			// runOnUiThread, so their effects are visible to the condition.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting until " + what);
	}

	/** The visible child of the ad view of that type, or null. */
	public static <T extends View> T shown(QWAdView adView, Class<T> type) {
		for (int i = 0; i < adView.getChildCount(); i++) {
			View child = adView.getChildAt(i);
			// Returns the first visible child of the type; hidden children are skipped.
			if (child.getVisibility() == View.VISIBLE && type.isInstance(child)) {
				return type.cast(child);
			}
		}
		return null;
	}

	public static String html(View webView) {
		return shadowOf((WebView) webView).getLastLoadData().data;
	}

	/** The id of the ad in the html, taken from its click url. */
	public static String adId(String html) {
		// Matches lowercase letters, a hyphen and digits, so "click?ad=banner-12&x" gives
		// "banner-12". The result is null when nothing matches.
		Matcher m = Pattern.compile("ad=([a-z]+-\\d+)").matcher(html);
		return m.find() ? m.group(1) : null;
	}
}
