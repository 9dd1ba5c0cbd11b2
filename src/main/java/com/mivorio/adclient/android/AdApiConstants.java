package com.mivorio.adclient.android;

/**
 * Class containing various constants used by the SDK.
 */
public class AdApiConstants {	

	/** The Constant SDK. */
	public static final String SDK = "QuattroWirelessSDK/2.0";	
	
	/** The Constant DEFAULT_USERAGENT. */
	public static final String DEFAULT_USERAGENT = "Android " + SDK;
}
