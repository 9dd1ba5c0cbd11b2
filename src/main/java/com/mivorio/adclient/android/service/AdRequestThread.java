/*
 * Runs its own Looper, whose Handler serves ad requests one message at a time. Each message
 * prepares and shows the next ad, then blocks until the UI thread has run what was posted before
 * it. Other threads send requests through getHandler once it is non-null, and stopThread quits the
 * looper and interrupts any wait.
 */
package com.mivorio.adclient.android.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivorio.adclient.android.view.QWAdView;

import java.util.concurrent.CountDownLatch;

/**
 * The thread that requests ads for the ad view: each message it receives fetches the next ad and
 * shows it.
 */
public class AdRequestThread extends Thread {

	private final QWAdView view;

	private volatile Handler handler;

	private volatile boolean stopped;

	public AdRequestThread(QWAdView view) {
		this.view = view;
	}

	@Override
	public void run() {
		Looper.prepare();
		Handler h = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message msg) {
				view.prepareAd();
				view.showNextAd();
				// showNextAd hands the ad to the UI thread; the next request waits until it is
				// shown there, or it would replace the ad before it reaches the screen
				CountDownLatch shown = new CountDownLatch(1);
				// Posted to the main looper behind whatever showNextAd queued, so the countdown
				// runs only after those earlier posts.
				new Handler(Looper.getMainLooper()).post(shown::countDown);
				try {
					shown.await();
				} catch (InterruptedException e) {
					// stopThread interrupts the wait
				}
			}
		};
		// the first ad is asked for as soon as the thread runs
		if (view.isStartDisplayingAds()) {
			h.sendEmptyMessage(0);
		}
		// Published only after the first message is queued, so a caller that sees the handler
		// can't get a request in ahead of that first one.
		handler = h;
		// A stopThread that ran before this point found no handler to quit, so this flag keeps the
		// loop from starting.
		if (!stopped) {
			Looper.loop();
		}
	}

	/**
	 * @return the handler that takes ad requests, or null until the thread runs
	 */
	public Handler getHandler() {
		return handler;
	}

	public void stopThread() {
		stopped = true;
		Handler h = handler;
		if (h != null) {
			h.getLooper().quit();
		}
		interrupt();
	}
}
