/*
 * Age bands the request can target, sent by constant name.
 */
package com.mivorio.adclient.android.requestparams;

/**
 * Targeting: the user's age range.
 */
public enum Age {
	under18, from18to34, from35to54, over54
}
