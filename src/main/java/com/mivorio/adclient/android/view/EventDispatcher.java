/*
 * Funnels every ad view event through dispatch. dispatch wraps the listener call in a Runnable
 * that catches and logs exceptions, then runs it on the activity's UI thread or on the calling
 * thread. The listener and the thread choice are volatile so other threads can change them at any
 * time; each event reads the listener once.
 */
package com.mivorio.adclient.android.view;

import android.app.Activity;
import android.util.Log;

import com.mivorio.adclient.android.AdApiConstants;
import com.mivorio.adclient.android.data.Ad;
import com.mivorio.adclient.android.data.Status;
import com.mivorio.adclient.android.requestparams.AdRequestParams;

import java.util.function.Consumer;

/**
 * Passes the ad view's events on to its listener, on the activity's UI thread when asked. A
 * listener's exception is logged, never thrown into the SDK.
 */
public class EventDispatcher {

	private final Activity activity;

	/**
	 * Null turns every event into a no-op.
	 */
	private volatile AdEventsListener eventListener;

	private volatile boolean runOnUIThread;

	public EventDispatcher(Activity activity, AdEventsListener eventListener, boolean runOnUIThread) {
		this.activity = activity;
		this.eventListener = eventListener;
		this.runOnUIThread = runOnUIThread;
	}

	public void onAdRequest(AdRequestParams params) {
		dispatch(listener -> listener.onAdRequest(params));
	}

	public void onAdRequestSuccessful(AdRequestParams params, Ad ad) {
		dispatch(listener -> listener.onAdRequestSuccessful(params, ad));
	}

	public void onAdRequestFailed(AdRequestParams params, Status status) {
		dispatch(listener -> listener.onAdRequestFailed(params, status));
	}

	public void onDisplayAd(Ad ad) {
		dispatch(listener -> listener.onDisplayAd(ad));
	}

	public void onAdClick(Ad ad) {
		dispatch(listener -> listener.onAdClick(ad));
	}

	private void dispatch(Consumer<AdEventsListener> event) {
		// Read once into a local so a concurrent setEventListener(null) cannot null it between the
		// check and the call. An event already queued still goes to the listener it read.
		AdEventsListener listener = eventListener;
		if (listener == null) {
			return;
		}
		Runnable task = () -> {
			try {
				event.accept(listener);
			} catch (Exception e) {
				Log.e(AdApiConstants.SDK, "Problem in the ad events listener", e);
			}
		};
		// With no activity the task runs on the caller's thread even when UI-thread delivery is
		// asked for. runOnUiThread runs it at once when already on that thread and otherwise posts
		// it.
		if (runOnUIThread && activity != null) {
			activity.runOnUiThread(task);
		} else {
			task.run();
		}
	}

	public AdEventsListener getEventListener() {
		return eventListener;
	}

	public void setEventListener(AdEventsListener eventListener) {
		this.eventListener = eventListener;
	}

	public void setRunOnUIThread(boolean runOnUIThread) {
		this.runOnUIThread = runOnUIThread;
	}
}
