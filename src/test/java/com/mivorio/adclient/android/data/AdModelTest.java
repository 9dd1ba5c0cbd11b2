/*
 * Unit tests for the data layer. They check the query string AdRequestParams builds from its
 * values and a DeviceContext, read back through Utils.parse with decoding. They also check the
 * XHTML an Ad renders for image and text ads, and Image.encodeUrl and Utils.parse on their own.
 * Robolectric shadows supply the location, telephony and wifi values and the granted permissions.
 */
package com.mivorio.adclient.android.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.mivorio.adclient.android.AdApiConstants;
import com.mivorio.adclient.android.DeviceContext;
import com.mivorio.adclient.android.requestparams.AdRequestParams;
import com.mivorio.adclient.android.requestparams.Age;
import com.mivorio.adclient.android.requestparams.Gender;
import com.mivorio.adclient.android.requestparams.MediaType;
import com.mivorio.adclient.android.requestparams.Placement;
import com.mivorio.adclient.android.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdModelTest {

	/**
	 * Shared ad with a click url, ad and action text and two tracking pixels, so each test only
	 * varies the image and text parts.
	 */
	private static Ad ad(Image image, Text text) {
		Ad ad = new Ad();
		ad.setClickUrl("http://ads.test/click?ad=1");
		ad.setAdText("Buy now");
		ad.setActionText("Call us");
		ad.setImage(image);
		ad.setText(text);
		ad.setTrackingPixels(Arrays.asList("http://ads.test/p/confirm_1x1.gif", "http://ads.test/p/view_1x1.gif"));
		return ad;
	}

	@Test
	public void requestQueryCarriesEverySetValueAndTheDeviceContext() {
		Application app = RuntimeEnvironment.getApplication();
		// Permissions are granted first, because the test expects location and phone details to be
		// read only when they are granted.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_WIFI_STATE);
		Location location = new Location("gps");
		location.setLatitude(52.5);
		location.setLongitude(13.25);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", location);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setLine1Number("+15550100");
		shadowOf(telephony).setNetworkOperatorName("Operator");
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		// Every shadow value is set before DeviceContext is built.
		DeviceContext deviceContext = new DeviceContext(app);
		assertEquals("Operator", deviceContext.getNetworkOperatorName());
		assertTrue(deviceContext.isWifiEnabled());
		// No log line under the SDK tag may contain the phone number or either coordinate.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AdApiConstants.SDK)) {
			assertFalse(item.msg, item.msg.contains("+15550100") || item.msg.contains("52.5") || item.msg.contains("13.25"));
		}
		AdRequestParams params = new AdRequestParams(deviceContext);
		params.setPubId("pub 1");
		params.setSiteId("site");
		params.addMediaType(MediaType.expandable, 7);
		params.addMediaType(MediaType.text, 2);
		params.setPlacement(Placement.top);
		params.setSection("news & sport");
		params.setGender(Gender.female);
		params.setAge(Age.from18to34);
		params.setBirthDate(new GregorianCalendar(1990, 0, 31).getTime());
		params.setZipCode("10115");
		params.setTestMode(true);
		params.setBackgroundColor(Color.valueOf(Color.RED));
		params.setTextColor(Color.rgb(1, 2, 3));

		// With expandable added at 7 and text at 2, getQueryString(5) is expected to give
		// expandablebanner:5 and text:2, capping each count at 5.
		Map<String, String[]> query = Utils.parse(params.getQueryString(5), true);
		assertEquals("pub 1", query.get("pubId")[0]);
		assertEquals("expandablebanner:5,text:2", query.get("mediaTypes")[0]);
		assertEquals("top", query.get("placement")[0]);
		assertEquals("news & sport", query.get("section")[0]);
		assertEquals("female", query.get("gender")[0]);
		assertEquals("from18to34", query.get("age")[0]);
		// GregorianCalendar months start at 0, so (1990, 0, 31) is 31 January 1990, expected as
		// 19900131.
		assertEquals("19900131", query.get("birthDate")[0]);
		assertEquals("10115", query.get("zip")[0]);
		assertEquals("true", query.get("testMode")[0]);
		// Colours are sent as r,g,b, so Color.RED gives 255,0,0.
		assertEquals("255,0,0", query.get("bgColor")[0]);
		assertEquals("1,2,3", query.get("textColor")[0]);
		assertEquals("ANDROID_SIMULATOR_0", query.get("udid")[0]);
		assertTrue(query.get("ua")[0].startsWith("Android_"));
		assertEquals("52.5", query.get("lat")[0]);
		assertEquals("13.25", query.get("lng")[0]);
		// Unset values such as income and dma are left out of the query instead of being sent
		// empty.
		assertFalse(query.containsKey("income"));
		assertFalse(query.containsKey("dma"));
	}

	@Test
	public void locationIsLeftOutWithoutPermission() {
		// With no permissions and no media types, neither location nor mediaTypes appears.
		AdRequestParams params = new AdRequestParams(new DeviceContext(RuntimeEnvironment.getApplication()));
		Map<String, String[]> query = Utils.parse(params.getQueryString(1), true);
		assertFalse(query.containsKey("lat"));
		assertFalse(query.containsKey("mediaTypes"));
	}

	@Test
	public void imageAdXhtmlShowsTheEncodedImageLinkedInTheTextColourWithItsPixels() {
		// The image url carries &amp; entities and an unencoded location, to check that
		// encodeUrl's output reaches the img src.
		Ad ad = ad(new Image("http://ads.test/img.png?a=1&amp;location=New York", 320, 50, "Shoes"), new Text("", ""));
		String html = ad.getXhtmlAdContent("0,0,255");
		// Expected: the div and the link take the text colour as rgb(...), and the encoded image
		// is followed by the ad text. Each tracking pixel follows the link as a 1x1 image with an
		// empty alt, in list order.
		assertEquals("<div align=\"center\" style=\"color:rgb(0,0,255);\"><a href=\"http://ads.test/click?ad=1\" style=\"color:rgb(0,0,255);\">"
				+ "<img src=\"http://ads.test/img.png?a=1&location=New+York&\" width=\"320\" height=\"50\" alt=\"Shoes\"/> Buy now</a>"
				+ "<img src=\"http://ads.test/p/confirm_1x1.gif\" width=\"1\" height=\"1\" alt=\"\"/>"
				+ "<img src=\"http://ads.test/p/view_1x1.gif\" width=\"1\" height=\"1\" alt=\"\"/></div>", html);
		// The two-argument form with true puts a <br/> between the image and the ad text.
		assertTrue(ad.getXhtmlAdContent("0,0,255", true).contains("alt=\"Shoes\"/><br/>Buy now</a>"));
	}

	@Test
	public void textAdXhtmlShowsHeadlineBodyAndAction() {
		// An image with an empty url makes this a text ad: bold headline, line break, body, then
		// the action text, while the ad text is not shown.
		String html = ad(new Image("", 0, 0, ""), new Text("Fresh bread daily", "Bakery")).getXhtmlAdContent("10,20,30");
		assertTrue(html, html.contains("style=\"color:rgb(10,20,30);\"><b>Bakery</b><br/>Fresh bread daily Call us</a>"));
		assertFalse(html.contains("Buy now"));
	}

	@Test
	public void encodeUrlReencodesOnlyTheLocationAndParseKeepsOrderAndRepeats() {
		// Only location's value is re-encoded as UTF-8 (ã becomes %C3%A3, a space becomes +, a
		// comma %2C). Each &amp; becomes & and a trailing & is added.
		assertEquals("http://ads.test/i.png?w=1&location=S%C3%A3o+Paulo%2C+BR&h=2&",
				Image.encodeUrl("http://ads.test/i.png?w=1&amp;location=São Paulo, BR&amp;h=2"));
		// Without a location parameter the entities are still replaced but no trailing & is added.
		assertEquals("http://ads.test/i.png?w=1&h=2", Image.encodeUrl("http://ads.test/i.png?w=1&amp;h=2"));

		// Without decoding, values stay as sent. b's two values keep their order and the bare flag
		// gets an empty value.
		Map<String, String[]> raw = Utils.parse("b=x%20y&a=1&b=2&flag", false);
		assertEquals(Arrays.asList("b", "a", "flag"), Arrays.asList(raw.keySet().toArray()));
		assertArrayEquals(new String[] {"x%20y", "2"}, raw.get("b"));
		assertEquals("", raw.get("flag")[0]);
		assertEquals("x y", Utils.parse("b=x%20y", true).get("b")[0]);
		// An absent name gives null, not an empty array.
		assertNull(Utils.parse("a=1", false).get("b"));
	}
}
