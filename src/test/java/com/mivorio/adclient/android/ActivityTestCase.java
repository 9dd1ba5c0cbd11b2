/*
 * Base for tests that need a plain Activity. JUnit runs StubServerTestCase's setup first, so the
 * server is up before each test's activity is fully set up. Afterwards the activity is paused,
 * stopped and destroyed in lifecycle order.
 */
package com.mivorio.adclient.android;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Gives each test a running activity to put ad views in, destroyed afterwards so that its views'
 * threads stop.
 */
public abstract class ActivityTestCase extends StubServerTestCase {

	protected ActivityController<Activity> controller;
	protected Activity activity;

	@Before
	public void startActivity() {
		controller = Robolectric.buildActivity(Activity.class).setup();
		activity = controller.get();
	}

	@After
	public void closeActivity() {
		controller.pause().stop().destroy();
	}
}
