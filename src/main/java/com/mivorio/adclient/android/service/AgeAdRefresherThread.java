/*
 * Wakes every 250 ms, or every interval if that is shorter. It adds the elapsed wall time to the
 * shown ad's age only while not suspended. Once the age reaches the interval, the age goes back to
 * zero and a new ad is shown.
 */
package com.mivorio.adclient.android.service;

import android.os.Looper;

import com.mivorio.adclient.android.requestparams.DisplayMode;
import com.mivorio.adclient.android.view.QWAdView;

/**
 * Replaces the shown ad once it has been shown for the interval, counting only the time the
 * thread was not suspended (display mode aged).
 */
public class AgeAdRefresherThread extends AdRefresherThread {

	/** How often the age of the shown ad is updated, in ms. */
	private static final long STEP = 250;

	public AgeAdRefresherThread(QWAdView view, DisplayMode displayMode, int interval) {
		super(view, displayMode, interval);
	}

	@Override
	public void run() {
		// prepareAd may build a DeviceContext, whose PhoneStateListener needs a Looper
		Looper.prepare();
		long age = 0;
		long last = System.currentTimeMillis();
		while (pause(Math.min(STEP, interval))) {
			long now = System.currentTimeMillis();
			if (!suspended) {
				age += now - last;
			}
			// last moves on even while suspended, so suspended time is never counted later.
			// Example: with a 10 s interval and a 4 s suspension in the middle, the ad changes
			// after about 14 s.
			last = now;
			if (age >= interval) {
				age = 0;
				showNewAd();
			}
		}
	}
}
