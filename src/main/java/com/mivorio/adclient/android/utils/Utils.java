/*
 * Stateless helpers for the SDK's network and UI edges. They build and read URL-encoded query
 * strings, in UTF-8 unless told otherwise, and fetch a url's status and whole body in one blocking
 * call. They also hand a landing page to whichever app views it. No method keeps state between
 * calls.
 */
package com.mivorio.adclient.android.utils;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.mivorio.adclient.android.AdApiConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for HTTP requests, url encoding and parsing, and opening landing pages.
 */
public class Utils {

	private static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * Sends an HTTP GET to the url with the given User-Agent.
	 * 
	 * @param url the url
	 * @param userAgent the User-Agent header
	 * @return the answer, or null when no connection could be made
	 */
	public static HttpResponse processUrl(String url, String userAgent) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("User-Agent", userAgent);
			// getResponseCode opens the connection and sends the request; it throws IOException
			// when no connection can be made, which ends in null.
			int code = connection.getResponseCode();
			// Codes of 400 and up carry their body on the error stream. getErrorStream may return
			// null, which leaves the body empty.
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				// Reads in 4 KB chunks until read returns -1, so the whole body is held in memory.
				for (int n; (n = in.read(buffer)) != -1; ) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			// Decodes the bytes as UTF-8 whatever charset the server declares.
			return new HttpResponse(code, body.toString(DEFAULT_CHARSET));
		} catch (IOException e) {
			Log.e(AdApiConstants.SDK, "Problem requesting " + url, e);
			// Null tells callers the request never got an answer, as opposed to an error status.
			return null;
		} finally {
			if (connection != null) {
				// Runs after both success and failure so the connection is always released.
				connection.disconnect();
			}
		}
	}

	public static String encode(String value) {
		return encode(value, null);
	}

	/**
	 * URL-encodes a value.
	 * 
	 * @param value the value
	 * @param charset the charset, UTF-8 when null
	 * @return the encoded value
	 */
	public static String encode(String value, String charset) {
		try {
			// A null charset means UTF-8. Spaces become '+' as URLEncoder does, so "a b&c" gives
			// "a+b%26c".
			return URLEncoder.encode(value, charset == null ? DEFAULT_CHARSET : charset);
		} catch (UnsupportedEncodingException e) {
			// Turns the checked exception for an unknown charset name into an unchecked one.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Parses a query string into its parameters, in their order, each with all its values.
	 * 
	 * @param query the query, without "?"
	 * @param decode whether names and values are URL-decoded
	 * @return the parameters
	 */
	public static Map<String, String[]> parse(String query, boolean decode) {
		Map<String, List<String>> lists = new LinkedHashMap<String, List<String>>();
		// split drops trailing empty pieces, and empty ones in between are skipped, so "a=1&&b"
		// yields only a and b.
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			// A pair without '=' keeps its whole text as the name with an empty value, so "flag"
			// gives flag="". Only the first '=' splits, so "a=b=c" gives a with value "b=c".
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			if (decode) {
				try {
					// Decoding happens before grouping, so "x%20y" and "x y" land under the same
					// name.
					name = URLDecoder.decode(name, DEFAULT_CHARSET);
					value = URLDecoder.decode(value, DEFAULT_CHARSET);
				} catch (UnsupportedEncodingException e) {
					throw new IllegalArgumentException(e);
				}
			}
			if (!lists.containsKey(name)) {
				lists.put(name, new ArrayList<String>());
			}
			lists.get(name).add(value);
		}
		// The copy goes into a second LinkedHashMap so names keep the order in which they first
		// appeared.
		Map<String, String[]> params = new LinkedHashMap<String, String[]>();
		for (Map.Entry<String, List<String>> entry : lists.entrySet()) {
			params.put(entry.getKey(), entry.getValue().toArray(new String[0]));
		}
		return params;
	}

	public static boolean isGoodString(String value) {
		// Whitespace-only text counts as empty.
		return value != null && value.trim().length() > 0;
	}

	/**
	 * Opens the url with an ACTION_VIEW intent.
	 * 
	 * @param view the view whose context starts the intent
	 * @param url the landing page
	 */
	public static void invokeLandingPage(View view, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets startActivity work when the view's context is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		view.getContext().startActivity(intent);
	}
}
