/*
 * Choice between fetching each ad alone or serving from a batch cache.
 */
package com.mivorio.adclient.android.requestparams;

/**
 * Whether ads are requested one at a time or in batches that are cached.
 */
public enum RequestMode {
	single, batch
}
