package com.mivorio.adclient.android.view;

import android.app.Activity;
import android.util.Log;

import com.mivorio.adclient.android.AdApiConstants;
import com.mivorio.adclient.android.data.Ad;
import com.mivorio.adclient.android.data.Status;
import com.mivorio.adclient.android.requestparams.AdRequestParams;

/**
 * Passes the ad view's events on to its listener, on the activity's UI thread when asked. A
 * listener's exception is logged, never thrown into the SDK.
 */
public class EventDispatcher {

	private final Activity activity;

	private volatile AdEventsListener eventListener;

	private volatile boolean runOnUIThread;

	public EventDispatcher(Activity activity, AdEventsListener eventListener, boolean runOnUIThread) {
		this.activity = activity;
		this.eventListener = eventListener;
		this.runOnUIThread = runOnUIThread;
	}

	public void onAdRequest(final AdRequestParams params) {
		dispatch(new Event() {
			public void send(AdEventsListener listener) {
				listener.onAdRequest(params);
			}
		});
	}

	public void onAdRequestSuccessful(final AdRequestParams params, final Ad ad) {
		dispatch(new Event() {
			public void send(AdEventsListener listener) {
				listener.onAdRequestSuccessful(params, ad);
			}
		});
	}

	public void onAdRequestFailed(final AdRequestParams params, final Status status) {
		dispatch(new Event() {
			public void send(AdEventsListener listener) {
				listener.onAdRequestFailed(params, status);
			}
		});
	}

	public void onDisplayAd(final Ad ad) {
		dispatch(new Event() {
			public void send(AdEventsListener listener) {
				listener.onDisplayAd(ad);
			}
		});
	}

	public void onAdClick(final Ad ad) {
		dispatch(new Event() {
			public void send(AdEventsListener listener) {
				listener.onAdClick(ad);
			}
		});
	}

	private interface Event {
		void send(AdEventsListener listener);
	}

	private void dispatch(final Event event) {
		final AdEventsListener listener = eventListener;
		if (listener == null) {
			return;
		}
		Runnable task = new Runnable() {
			public void run() {
				try {
					event.send(listener);
				} catch (Exception e) {
					Log.e(AdApiConstants.SDK, "Problem in the ad events listener", e);
				}
			}
		};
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
