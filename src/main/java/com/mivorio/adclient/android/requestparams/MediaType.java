/*
 * Ad kinds a request can ask for. Each one maps to the type name used in the mediaTypes query and
 * the cache; only expandable differs from its constant name.
 */
package com.mivorio.adclient.android.requestparams;

/**
 * The kinds of ads that can be requested.
 */
public enum MediaType {
	banner("banner"),
	interstitial("interstitial"),
	text("text"),
	expandable("expandablebanner");

	/** The ad type name the server sends and the batch cache stores. */
	private final String namedString;

	MediaType(String namedString) {
		this.namedString = namedString;
	}

	public String toNamedString() {
		return namedString;
	}
}
