/*
 * Screen positions the request can target, sent by constant name.
 */
package com.mivorio.adclient.android.requestparams;

/**
 * Where the ad is shown in the app.
 */
public enum Placement {
	top, middle, bottom
}
