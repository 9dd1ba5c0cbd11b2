/*
 * THE HOST: starts the test app the way a device would, with Robolectric standing in for the
 * device. It starts the stand-in ad server (stubs/), points AdApiConfig at it, launches
 * AdRequestor, then does the steps given in -Dsteps (space separated):
 *   a button id (nextAd, qwPreferences, qwShowCachedAds, qwMemDump), a preference change
 *   key=value on the open preferences screen, or "back" to leave that screen;
 * after each step it prints what the screen shows and saves a PNG of it under target/screens/.
 * Run: mvn -q test -Dtest=AdRequestorHost -Dsteps="nextAd qwPreferences batch=true back qwShowCachedAds"
 */
package com.mivorio.adclient.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.mivorio.adclient.android.view.AdInterstitialView;
import com.mivorio.adclient.android.view.QWAdView;
import com.mivorio.adclient.stub.AdServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdRequestorHost {

	/**
	 * show reads each one's visibility, so every name here must resolve to a Button in the
	 * AdRequestor layout.
	 */
	private static final String[] BUTTONS = {"nextAd", "qwPreferences", "qwShowCachedAds", "qwMemDump"};

	private AdServerStub server;
	private ActivityController<AdRequestor> app;
	/**
	 * Non-null only while the preferences screen is open; act and show use it to tell which
	 * activity is on top.
	 */
	private ActivityController<AdRequestorPreferences> preferences;
	/**
	 * The started-activity record that opened the preferences screen, kept so "back" can return a
	 * cancelled result for that same intent.
	 */
	private ShadowActivity.IntentForResult preferencesRequest;
	/**
	 * Numbers the screens: header prints it, save names the PNG with it, and show raises it once
	 * per screen, so launch is 0.png and the first action is 1.png.
	 */
	private int step;

	@Test
	public void run() throws Exception {
		server = AdServerStub.start(0);
		// Set before the activity is built, so every URL that AdApiConfig forms from then on
		// points at the stub.
		System.setProperty(AdApiConfig.SERVER_PROPERTY, server.getUrl());
		System.out.println("stand-in ad server: " + server.getUrl());
		try {
			header("launch");
			app = Robolectric.buildActivity(AdRequestor.class).setup();
			show();
			// An unset or blank property splits into one empty string, which the isEmpty check
			// skips, so only the launch screen is shown.
			for (String action : System.getProperty("steps", "").trim().split("\\s+")) {
				if (!action.isEmpty()) {
					header(action);
					act(action);
					show();
				}
			}
		} finally {
			app.pause().stop().destroy();
			server.stop();
		}
	}

	private void act(String action) {
		// Actions go to the screen on top: the preferences activity while it is open, otherwise
		// the main one.
		Activity top = preferences != null ? preferences.get() : app.get();
		// getIdentifier returns 0 for an unknown name, and the click branch treats that as no such
		// view.
		int id = top.getResources().getIdentifier(action, "id", top.getPackageName());
		if (action.equals("back")) {
			if (preferences == null) {
				System.out.println("(back: nothing to leave)");
				return;
			}
			// Leaving mirrors a device: the screen is torn down, the main activity gets
			// RESULT_CANCELED for the intent it started, and it is resumed so AdRequestor can read
			// the changed preferences back.
			preferences.pause().stop().destroy();
			preferences = null;
			shadowOf(app.get()).receiveResult(preferencesRequest.intent, Activity.RESULT_CANCELED, null);
			app.resume();
		} else if (action.contains("=")) {
			// The split is at the first '=', so "a=b=c" sets key a to "b=c".
			String key = action.substring(0, action.indexOf('='));
			String value = action.substring(action.indexOf('=') + 1);
			Preference preference = preferences == null ? null : preferences.get().findPreference(key);
			if (preference instanceof CheckBoxPreference) {
				((CheckBoxPreference) preference).setChecked(Boolean.parseBoolean(value));
			} else if (preference instanceof ListPreference) {
				((ListPreference) preference).setValue(value);
			} else if (preference instanceof EditTextPreference) {
				((EditTextPreference) preference).setText(value);
			} else {
				System.out.println("(" + key + ": no such preference on the screen shown)");
			}
		} else if (id != 0 && top.findViewById(id) != null) {
			top.findViewById(id).performClick();
		} else {
			System.out.println("(" + action + ": nothing of that id on the screen shown)");
		}
		// Lets any ad requests the action triggered finish before looking for started activities.
		settle();
		// Drains every activity the main screen started for a result and prints each one. Only an
		// intent for AdRequestorPreferences is opened, with the main activity paused first as a
		// device would do.
		for (ShadowActivity.IntentForResult started; (started = shadowOf(app.get()).getNextStartedActivityForResult()) != null; ) {
			System.out.println("started activity: " + started.intent + " requestCode=" + started.requestCode);
			if (started.intent.getComponent() != null
					&& started.intent.getComponent().getClassName().equals(AdRequestorPreferences.class.getName())) {
				app.pause();
				preferencesRequest = started;
				preferences = Robolectric.buildActivity(AdRequestorPreferences.class, started.intent).setup();
			}
		}
	}

	/** Lets the app's threads and the UI thread run until no more requests come in. */
	private void settle() {
		// quietSince marks the last change in the stub's request count, and requests starts at -1
		// so the first poll always counts as a change. The loop stops once the count has stayed
		// the same for 1.5 s, with 20 s as the hard cap.
		long quietSince = System.currentTimeMillis();
		int requests = -1;
		for (long end = quietSince + 20000; System.currentTimeMillis() < end; ) {
			// Runs queued UI-thread work on each poll, so results posted by the ad threads reach
			// the views.
			shadowOf(Looper.getMainLooper()).idle();
			int now = server.getAdRequests() + server.getRegistrations();
			if (now != requests) {
				requests = now;
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 1500) {
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
		// One last idle runs whatever was posted during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void header(String action) {
		System.out.println();
		System.out.println("=== step " + step + ": " + action + " ===");
	}

	private void show() {
		settle();
		if (preferences != null) {
			System.out.println("screen: AdRequestorPreferences");
			// Read from the main activity's default SharedPreferences, the store the preferences
			// screen writes to; the TreeMap sorts by key so the output order is stable.
			Map<String, ?> values = new TreeMap<>(PreferenceManager.getDefaultSharedPreferences(app.get()).getAll());
			for (Map.Entry<String, ?> entry : values.entrySet()) {
				System.out.println("  " + entry.getKey() + " = " + entry.getValue());
			}
			save(preferences.get());
		} else {
			Activity activity = app.get();
			System.out.println("screen: AdRequestor");
			System.out.println("demo text: " + ((TextView) activity.findViewById(R.id.testAppView)).getText());
			StringBuilder buttons = new StringBuilder();
			for (String name : BUTTONS) {
				Button button = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
				if (button.getVisibility() == View.VISIBLE) {
					buttons.append(" [").append(button.getText()).append(']');
				}
			}
			System.out.println("visible buttons:" + buttons);
			QWAdView adView = activity.findViewById(R.id.QWAd);
			System.out.println("ad view (registrations " + server.getRegistrations() + ", ad requests " + server.getAdRequests() + "):");
			// Only visible children are printed, so hidden views in the ad view are left out.
			for (int i = 0; i < adView.getChildCount(); i++) {
				if (adView.getChildAt(i).getVisibility() == View.VISIBLE) {
					System.out.println("  shows " + describe(adView.getChildAt(i)));
				}
			}
			// loaded prefers the HTML last given to loadData and falls back to the last loaded
			// URL, so null means neither was called.
			String cached = loaded(activity.findViewById(R.id.cachedAdsView));
			System.out.println("cached ads view: " + (cached == null ? "(nothing loaded)" : cached));
			save(activity);
		}
		step++;
	}

	private static String describe(View shown) {
		if (shown instanceof AdInterstitialView) {
			ViewGroup inter = (ViewGroup) shown;
			// Child 0 is taken as the interstitial's web view and child 1 as its skip button; with
			// fewer children the button counts as gone and the HTML as null.
			return "AdInterstitialView with skip button " + (inter.getChildCount() > 1 && inter.getChildAt(1).getVisibility() == View.VISIBLE ? "shown" : "gone") + ", html: "
					+ (inter.getChildCount() > 0 ? loaded(inter.getChildAt(0)) : null);
		}
		if (shown instanceof WebView) {
			return shown.getClass().getSimpleName() + " loaded: " + loaded(shown);
		}
		return shown.getClass().getSimpleName();
	}

	private static String loaded(View view) {
		// Reads what Robolectric's shadow recorded instead of rendering the page.
		ShadowWebView web = shadowOf((WebView) view);
		if (web.getLastLoadData() != null) {
			return web.getLastLoadData().data;
		}
		return web.getLastLoadedUrl();
	}

	private void save(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// The path is relative to the working directory.
		File file = new File("target/screens/" + step + ".png");
		try {
			file.getParentFile().mkdirs();
			// Draws the decor view into a bitmap of its own size. Any failure, such as
			// createBitmap throwing on a zero-size view, is printed instead of failing the run.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen saved: " + file);
		} catch (Exception e) {
			System.out.println("(no PNG: " + e + ")");
		}
	}
}
