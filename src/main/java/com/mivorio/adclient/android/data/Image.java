package com.mivorio.adclient.android.data;

import android.util.Log;

import com.mivorio.adclient.android.utils.Utils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

/**
 * Objects of this class represent advertising image content. Consists of dimensions along with image url.
 */
public class Image implements Serializable {

	/**
	 * Image url.
	 */
	private String url;
	
	/**
	 * Image default width.
	 */
	private int width;
	
	/**
	 * Image default height.
	 */
	private int height;
	
	/**
	 * Alternative text to describe the image.
	 */
	private String altText;
	
	/**
	 * Constructs image object and sets attribute members.
	 * @param url the image url
	 * @param width the image width
	 * @param height the image height
	 * @param altText the alternative text to describe the image
	 */
	public Image(String url, int width, int height, String altText) {
		super();
		this.url = url;
		this.width = width;
		this.height = height;
		this.altText = altText;
	}

	/**
	 * Retrieves image url.
	 * @return image url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Retrieves image width.
	 * @return image width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Retrieves image height.
	 * @return image height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Retrieves alternative text to describe the image.
	 * @return alternative text to describe the image
	 */
	public String getAltText() {
		return altText;
	}
	
	/**
	 * Unescapes "&amp;amp;" in the input url and, if it carries a location parameter, rebuilds the query
	 * string with the location value encoded.
	 * @param u the input url
	 * @return the resulting url string
	 */
	public static String encodeUrl(String u) {
		// Unescape first, so the query splits on real '&' separators rather than on "&amp;"
		// entities.
		String url = u.replace("&amp;", "&");
		// The "location" test matches anywhere in the string, not only in the query. Other urls
		// pass through unchanged apart from the unescaping.
		if (url.indexOf('?') != -1 && url.indexOf("location") != -1) {
			// Only the first value of each parameter is kept. The order of the rebuilt pairs
			// follows the map's iteration order.
			Map<String, String[]> params = Utils.parse(url.substring(url.indexOf('?')+1), false);
			StringBuffer sb = new StringBuffer(url.substring(0, url.indexOf('?')+1));
			for (Iterator<Map.Entry<String, String[]>> iter = params.entrySet().iterator(); iter.hasNext(); ) {
				Map.Entry<String, String[]> entry = iter.next();
				if (entry.getKey().equals("location")) {
					// Only the location value is re-encoded. Every other value is copied as
					// parsed.
					sb.append(entry.getKey()).append('=').append(Utils.encode(entry.getValue()[0]));
				} else {
					sb.append(entry.getKey()).append('=').append(entry.getValue()[0]);
				}
				// Each pair is followed by '&', so a rebuilt url always ends with '&'.
				sb.append('&');
			}
			url = sb.toString();
		}
		
		Log.d("QuattroWirelessSDK/2.0 image url:", url);
		return url;
	}
}
