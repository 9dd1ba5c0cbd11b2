/*
 * Gender values the request can target, sent by constant name.
 */
package com.mivorio.adclient.android.requestparams;

/**
 * Targeting: the user's gender.
 */
public enum Gender {
	male, female
}
