/*
 * Holds one ad's fields as plain getters and setters and renders them into the XHTML the ad views
 * show. getXhtmlAdContent picks one kind of content: the image first, then headline and body text,
 * then plain ad text. It wraps that content in a link to the click url styled with the given
 * colour and appends the tracking pixels after the link. The impression count and expiry are read
 * and written by the batch cache service, which lowers the count on each serve.
 */
package com.mivorio.adclient.android.data;

import com.mivorio.adclient.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * One advertisement as the ad server sends it: its content, click url, tracking pixels, expiry
 * and impression allowance.
 */
public class Ad {

	/** Row id in the batch cache. */
	private int dbId;

	private String id;

	/** The type name the server sends, e.g. "banner" or "expandablebanner". */
	private String adType;

	private String clickUrl;

	private String adText;

	private String actionText;

	private boolean bot;

	private boolean externallyHosted;

	/** Impressions this ad may still be shown. */
	private int impressions;

	/** When the ad was last served, in ms. */
	private long lastServed;

	/** When the ad expires, in ms since the epoch. */
	private long expires;

	private Image image;

	private Data data;

	private Text text;

	/**
	 * Starts empty rather than null, so an ad with no pixels renders without extra images.
	 */
	private List<String> trackingPixels = new ArrayList<String>();

	/**
	 * Builds the XHTML that a banner or text ad view shows.
	 * 
	 * @param textColor the text colour as "r,g,b"
	 * @return the ad's XHTML
	 */
	public String getXhtmlAdContent(String textColor) {
		// Delegates with portrait false, so any ad text follows the image after a space.
		return getXhtmlAdContent(textColor, false);
	}

	/**
	 * Builds the XHTML of the ad: its image, or else its text, in the text colour and linked to the
	 * click url, followed by each tracking pixel as a 1x1 image.
	 * 
	 * @param textColor the text colour as "r,g,b"
	 * @param portrait true to put the ad's text under its image rather than beside it
	 * @return the ad's XHTML
	 */
	public String getXhtmlAdContent(String textColor, boolean portrait) {
		// The same style goes on both the div and the link, since a link's own default colour
		// would otherwise override the div's. Example: textColor "255,255,0" gives
		// style="color:rgb(255,255,0);".
		String style = " style=\"color:rgb(" + textColor + ");\"";
		StringBuilder sb = new StringBuilder("<div align=\"center\"").append(style).append('>');
		sb.append("<a href=\"").append(clickUrl).append('"').append(style).append('>');
		// The image wins when its url passes isGoodString, and its url is passed through
		// Image.encodeUrl. adText then goes after it, on a new line in portrait and after a space
		// otherwise.
		if (image != null && Utils.isGoodString(image.getUrl())) {
			sb.append("<img src=\"").append(Image.encodeUrl(image.getUrl()))
				.append("\" width=\"").append(image.getWidth())
				.append("\" height=\"").append(image.getHeight())
				.append("\" alt=\"").append(image.getAltText()).append("\"/>");
			if (Utils.isGoodString(adText)) {
				sb.append(portrait ? "<br/>" : " ").append(adText);
			}
		} else if (text != null) {
			sb.append("<b>").append(text.getHeadline()).append("</b><br/>").append(text.getBodyText());
			if (Utils.isGoodString(actionText)) {
				sb.append(portrait ? "<br/>" : " ").append(actionText);
			}
		} else if (Utils.isGoodString(adText)) {
			sb.append(adText);
		}
		sb.append("</a>");
		// Pixels go outside the link, each as a 1x1 image with empty alt text, so clicking the ad
		// never targets them.
		for (String pixel : trackingPixels) {
			sb.append("<img src=\"").append(pixel).append("\" width=\"1\" height=\"1\" alt=\"\"/>");
		}
		return sb.append("</div>").toString();
	}

	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAdType() {
		return adType;
	}

	public void setAdType(String adType) {
		this.adType = adType;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	public String getAdText() {
		return adText;
	}

	public void setAdText(String adText) {
		this.adText = adText;
	}

	public String getActionText() {
		return actionText;
	}

	public void setActionText(String actionText) {
		this.actionText = actionText;
	}

	public boolean isBot() {
		return bot;
	}

	public void setBot(boolean bot) {
		this.bot = bot;
	}

	public boolean isExternallyHosted() {
		return externallyHosted;
	}

	public void setExternallyHosted(boolean externallyHosted) {
		this.externallyHosted = externallyHosted;
	}

	public int getImpressions() {
		return impressions;
	}

	/**
	 * Sets the remaining allowance that getImpressions reads; the batch service lowers it by one
	 * per serve.
	 */
	public void setImpressionCount(int impressions) {
		this.impressions = impressions;
	}

	public void setLastServed(long lastServed) {
		this.lastServed = lastServed;
	}

	public long getExpires() {
		return expires;
	}

	public void setExpiry(long expires) {
		this.expires = expires;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public Text getText() {
		return text;
	}

	public void setText(Text text) {
		this.text = text;
	}

	public List<String> getTrackingPixels() {
		return trackingPixels;
	}

	public void setTrackingPixels(List<String> trackingPixels) {
		this.trackingPixels = trackingPixels;
	}
}
