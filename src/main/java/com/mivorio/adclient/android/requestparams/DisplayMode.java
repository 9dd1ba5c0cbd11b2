/*
 * Ways the ad view decides when to change ads.
 */
package com.mivorio.adclient.android.requestparams;

/**
 * How the ad view changes ads: on request, every interval, or once the shown ad has aged.
 */
public enum DisplayMode {
	normal, autoRotate, aged
}
