/*
 * Collects what an ad request asks for and how it is targeted, then turns it into a URL query.
 * Each targeting value stays null until set, and getQueryString adds a name=value pair only for
 * the values that are set, in a fixed order, passing each value through Utils.encode. The device
 * id, user agent and location come from the DeviceContext given at construction. The media type
 * map is the one piece meant for several threads, so it is synchronized and readers copy or
 * iterate it under its lock.
 */
package com.mivorio.adclient.android.requestparams;

import android.graphics.Color;

import com.mivorio.adclient.android.DeviceContext;
import com.mivorio.adclient.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The parameters of an ad request: what to ask for, the targeting, the colours and the device
 * context.
 */
public class AdRequestParams {

	private final DeviceContext deviceContext;

	/** Requested media types with their counts; iterate it only while holding its lock. */
	private final Map<MediaType, Integer> mediaTypes = Collections.synchronizedMap(new LinkedHashMap<MediaType, Integer>());

	private String siteId;
	private String pubId;
	private Placement placement;
	private String section;
	private Gender gender;
	private Age age;
	private Date birthDate;
	private Income income;
	private Education education;
	private Ethnicity ethnicity;
	private String dmaCode;
	private String areaCode;
	private String zipCode;
	private boolean testMode;
	private Color backgroundColor;
	/**
	 * Defaults to yellow, so the text colour is sent even when setTextColor is never called.
	 */
	private int textColor = Color.YELLOW;

	public AdRequestParams(DeviceContext deviceContext) {
		this.deviceContext = deviceContext;
	}

	/**
	 * Builds the query of the ad request from every value that is set and from the device
	 * context.
	 * 
	 * @param maxCount the most ads asked for of each media type
	 * @return the query, without "?"
	 */
	public String getQueryString(int maxCount) {
		StringBuilder types = new StringBuilder();
		// Iterating a synchronized map needs its lock held, or another thread's put could change
		// it mid-loop. The LinkedHashMap lists types in the order they were first added, and
		// putting a type again changes its count but not its place.
		synchronized (mediaTypes) {
			for (Map.Entry<MediaType, Integer> entry : mediaTypes.entrySet()) {
				if (types.length() > 0) {
					types.append(',');
				}
				// Each count is capped at maxCount. Example: banner 5 and text 1 with maxCount 3
				// give banner:3,text:1 before encoding.
				types.append(entry.getKey().toNamedString()).append(':').append(Math.min(entry.getValue(), maxCount));
			}
		}
		StringBuilder sb = new StringBuilder();
		append(sb, "pubId", pubId);
		append(sb, "siteId", siteId);
		// Null when no type was added, so the mediaTypes pair is left out entirely.
		append(sb, "mediaTypes", types.length() > 0 ? types.toString() : null);
		append(sb, "placement", placement);
		append(sb, "section", section);
		append(sb, "gender", gender);
		append(sb, "age", age);
		// A new formatter per call keeps SimpleDateFormat, which is not thread-safe, from being
		// shared. Locale.US keeps the digits ASCII, and the pattern gives a four-digit year, then
		// a two-digit month and a two-digit day.
		append(sb, "birthDate", birthDate == null ? null : new SimpleDateFormat("yyyyMMdd", Locale.US).format(birthDate));
		append(sb, "income", income);
		append(sb, "education", education);
		append(sb, "ethnicity", ethnicity);
		append(sb, "dma", dmaCode);
		append(sb, "areaCode", areaCode);
		append(sb, "zip", zipCode);
		// testMode is a primitive, so it is always sent, as true or false.
		append(sb, "testMode", testMode);
		// Sent as "r,g,b" without alpha, the same form as the text colour.
		append(sb, "bgColor", backgroundColor == null ? null : toRgb(backgroundColor.toArgb()));
		append(sb, "textColor", getTextColor());
		append(sb, "udid", deviceContext.getDeviceId());
		// the user agent comes encoded already
		sb.append("&ua=").append(deviceContext.getUserAgent());
		// A location of exactly 0,0 counts as unknown and is left out; otherwise both coordinates
		// are sent.
		if (deviceContext.getLatitude() != 0d || deviceContext.getLongitude() != 0d) {
			append(sb, "lat", deviceContext.getLatitude());
			append(sb, "lng", deviceContext.getLongitude());
		}
		return sb.toString();
	}

	/**
	 * Skips null values entirely and puts & only before a pair that follows another, so the pairs
	 * it writes never lead with one.
	 */
	private static void append(StringBuilder sb, String name, Object value) {
		if (value != null) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(name).append('=').append(Utils.encode(value.toString()));
		}
	}

	private static String toRgb(int color) {
		// Drops the alpha channel. Example: Color.YELLOW gives "255,255,0".
		return Color.red(color) + "," + Color.green(color) + "," + Color.blue(color);
	}

	public DeviceContext getDeviceContext() {
		return deviceContext;
	}

	public void addMediaType(MediaType mediaType, int count) {
		// Replaces the count when the type is already present.
		mediaTypes.put(mediaType, count);
	}

	public void removeMediaType(MediaType mediaType) {
		mediaTypes.remove(mediaType);
	}

	/**
	 * Returns the live synchronized map, not a copy; a caller that iterates it must hold its lock,
	 * as BatchAdRequestService does when copying the keys.
	 */
	public Map<MediaType, Integer> getMediaTypes() {
		return mediaTypes;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getPubId() {
		return pubId;
	}

	public void setPubId(String pubId) {
		this.pubId = pubId;
	}

	public Placement getPlacement() {
		return placement;
	}

	public void setPlacement(Placement placement) {
		this.placement = placement;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public Age getAge() {
		return age;
	}

	public void setAge(Age age) {
		this.age = age;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public Income getIncome() {
		return income;
	}

	public void setIncome(Income income) {
		this.income = income;
	}

	public Education getEducation() {
		return education;
	}

	public void setEducation(Education education) {
		this.education = education;
	}

	public Ethnicity getEthnicity() {
		return ethnicity;
	}

	public void setEthnicity(Ethnicity ethnicity) {
		this.ethnicity = ethnicity;
	}

	public String getDmaCode() {
		return dmaCode;
	}

	public void setDmaCode(String dmaCode) {
		this.dmaCode = dmaCode;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public boolean getTestMode() {
		return testMode;
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * @return the text colour as "r,g,b"
	 */
	public String getTextColor() {
		return toRgb(textColor);
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
}
