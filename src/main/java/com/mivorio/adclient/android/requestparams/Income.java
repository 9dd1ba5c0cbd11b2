/*
 * Income bands the request can target, sent by constant name.
 */
package com.mivorio.adclient.android.requestparams;

/**
 * Targeting: the user's yearly household income.
 */
public enum Income {
	under50k, from50kTo100k, over100k
}
