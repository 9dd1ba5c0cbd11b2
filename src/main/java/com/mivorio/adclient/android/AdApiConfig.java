/*
 * Holds process-wide settings for the ad client: the execution mode, chosen among fixed
 * environments, and a publisher id. The API and proxy URLs are rebuilt on every call from the host
 * plus a fixed or per-mode path. A system property overrides the host for every mode, so changing
 * the mode or the property affects the next URL without any reset.
 */
package com.mivorio.adclient.android;

/**
 * Class holding the ad server addresses of each execution mode and the publisher id.
 */
public class AdApiConfig {

	/**
	 * The ad server environments.
	 */
	public enum ExecutionMode {
		STAGING("http://staging.mivorio.com", "/static/adproxy/index.php"),
		QA("http://qa.mivorio.com", "/static/adproxy/index.php"),
		LIVE("http://ad.mivorio.com", "/ajaxextended/index.php");

		/** The server's scheme and host. */
		private final String host;

		/** The path of the expandable ads' proxy on that host. */
		private final String proxyPath;

		ExecutionMode(String host, String proxyPath) {
			this.host = host;
			this.proxyPath = proxyPath;
		}
	}

	/**
	 * System property that points every execution mode at one server, e.g.
	 * "http://127.0.0.1:8080"; when unset each mode uses its own host.
	 */
	public static final String SERVER_PROPERTY = "mivorio.adserver";

	/** Path of the ad API on the server. */
	private static final String API_PATH = "/adapi/";

	/**
	 * Shared by every caller in the process; it stays LIVE until setExecutionMode is called.
	 */
	private static ExecutionMode executionMode = ExecutionMode.LIVE;

	private static String publisherId;

	public static void setExecutionMode(ExecutionMode mode) {
		executionMode = mode;
	}

	/**
	 * Gets the base url of the ad API, ending in "/".
	 * 
	 * @return the api url
	 */
	public static String getAPIUrl() {
		// Example: with the property set to a server root S, this returns S followed by "/adapi/"
		// in any mode.
		return getHost() + API_PATH;
	}

	/**
	 * Gets the url of the proxy that expandable ads are loaded through.
	 * 
	 * @return the proxy url
	 */
	public static String getProxyUrl() {
		return getHost() + executionMode.proxyPath;
	}

	/**
	 * The property is read on each call rather than cached, so setting it after startup still
	 * redirects every later URL.
	 */
	private static String getHost() {
		return System.getProperty(SERVER_PROPERTY, executionMode.host);
	}

	public static void setPublisherId(String id) {
		publisherId = id;
	}

	public static String getPublisherId() {
		return publisherId;
	}
}
