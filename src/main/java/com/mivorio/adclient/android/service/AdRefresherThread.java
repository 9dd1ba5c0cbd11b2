/*
 * Runs a loop that sleeps for the interval, then prepares and shows a new ad on the view unless
 * suspended. suspendThread and resumeThread only flip a flag that is checked after each sleep.
 * stopThread clears running and interrupts the sleep, so the loop ends at once instead of after
 * the full interval.
 */
package com.mivorio.adclient.android.service;

import android.os.Looper;

import com.mivorio.adclient.android.requestparams.DisplayMode;
import com.mivorio.adclient.android.view.QWAdView;

/**
 * Shows a new ad every interval seconds while it is not suspended (display mode autoRotate).
 */
public class AdRefresherThread extends Thread {

	protected final QWAdView view;

	/** Interval in ms. */
	protected final long interval;

	/**
	 * Volatile because other threads set these flags while the loop reads them.
	 */
	protected volatile boolean running = true;

	protected volatile boolean suspended;

	public AdRefresherThread(QWAdView view, DisplayMode displayMode, int interval) {
		this.view = view;
		// Seconds become milliseconds in long arithmetic. Example: 30 gives 30000.
		this.interval = interval * 1000L;
	}

	@Override
	public void run() {
		// prepareAd may build a DeviceContext, whose PhoneStateListener needs a Looper
		Looper.prepare();
		while (pause(interval)) {
			if (!suspended) {
				showNewAd();
			}
		}
	}

	/**
	 * Waits the given time.
	 * 
	 * @return false once the thread is stopped
	 */
	protected boolean pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// stopThread interrupts the wait
		}
		return running;
	}

	/**
	 * Prepares the view first, then asks it to show the next ad.
	 */
	protected void showNewAd() {
		view.prepareAd();
		view.showNextAd();
	}

	public void suspendThread() {
		suspended = true;
	}

	public void resumeThread() {
		suspended = false;
	}

	public void stopThread() {
		running = false;
		interrupt();
	}
}
