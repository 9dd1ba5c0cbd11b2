/*
 * Ethnicity values the request can target, sent by constant name.
 */
package com.mivorio.adclient.android.requestparams;

/**
 * Targeting: the user's ethnicity.
 */
public enum Ethnicity {
	african, asian, hispanic, white, other
}
