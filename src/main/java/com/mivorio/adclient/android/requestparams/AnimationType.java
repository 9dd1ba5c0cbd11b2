/*
 * Kinds of transition the ad view can use between ads.
 */
package com.mivorio.adclient.android.requestparams;

/**
 * The animation between two ads.
 */
public enum AnimationType {
	slide, fade, pushLeft, pushUp, hyperspace
}
