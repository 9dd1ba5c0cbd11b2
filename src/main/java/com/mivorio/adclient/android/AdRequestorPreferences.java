/*
 * Shows the preferences screen defined in R.xml.preferences, inflating that resource in onCreate
 * only after the superclass has set up the activity.
 */
package com.mivorio.adclient.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The test app's preferences screen; it saves to the default SharedPreferences that AdRequestor
 * reads back when this screen returns.
 */
public class AdRequestorPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
