/*
 * Demo activity that drives a QWAdView from the app's default SharedPreferences. onCreate seeds
 * preference defaults, forces the staging execution mode, wires four buttons and then calls
 * updatePreferences. That method pushes every stored setting into the ad view: request mode, media
 * types with counts, placement, section, animation, ids, display mode, execution mode and colours.
 * It finishes by requesting an ad. Opening the preference screen uses request code 1, and
 * onActivityResult re-runs updatePreferences when that screen returns, so edits take effect on
 * return.
 */
package com.mivorio.adclient.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.mivorio.adclient.android.data.AdResponse;
import com.mivorio.adclient.android.requestparams.AnimationType;
import com.mivorio.adclient.android.requestparams.DisplayMode;
import com.mivorio.adclient.android.requestparams.MediaType;
import com.mivorio.adclient.android.requestparams.Placement;
import com.mivorio.adclient.android.requestparams.RequestMode;
import com.mivorio.adclient.android.view.QWAdView;

import java.util.List;

/**
 * Test activity that requests and displays ads according to the stored preferences.
 */
public class AdRequestor extends Activity {
	
	/* (non-Javadocs)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// With readAgain false, defaults from the preferences XML are written only on first run,
		// so stored choices survive; this must precede updatePreferences, which reads these keys.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		// This mode holds only until updatePreferences applies the stored executionMode, which
		// replaces it.
		AdApiConfig.setExecutionMode(AdApiConfig.ExecutionMode.STAGING);
		setContentView(R.layout.main);
		
		//Demo Content
		TextView textTest = (TextView)findViewById(R.id.testAppView);
		textTest.setBackgroundColor(Color.LTGRAY);
		textTest.setTextColor(Color.BLACK);
		textTest.setVerticalFadingEdgeEnabled(true);
		textTest.setGravity(Gravity.CENTER);
		
		QWAdView adView = (QWAdView) findViewById(R.id.QWAd);
		
		Button nextAd = (Button)findViewById(R.id.nextAd);
		nextAd.setGravity(Gravity.CENTER_HORIZONTAL);
		// The second setGravity call replaces the first; CENTER already centres horizontally as
		// well as vertically.
		nextAd.setGravity(Gravity.CENTER);
		nextAd.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				QWAdView adView = (QWAdView) findViewById(R.id.QWAd);
				adView.displayNextAd();
			}
		});
		
		Button qwPref = (Button)findViewById(R.id.qwPreferences);
		qwPref.setGravity(Gravity.CENTER_HORIZONTAL);
		qwPref.setGravity(Gravity.CENTER);
		qwPref.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The explicit class name targets the preference activity; request code 1 must
				// match the check in onActivityResult.
				intent.setClassName("com.mivorio.adclient.android", "com.mivorio.adclient.android.AdRequestorPreferences");
				startActivityForResult(intent, 1);
			}
		});
		
		Button qwShowCachedAds = (Button)findViewById(R.id.qwShowCachedAds);
		qwShowCachedAds.setGravity(Gravity.CENTER_HORIZONTAL);
		qwShowCachedAds.setGravity(Gravity.CENTER);
		qwShowCachedAds.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				QWAdView adView = (QWAdView) findViewById(R.id.QWAd);
				// A null list is shown as batch mode not being enabled; an empty list instead
				// renders a table with only its header row.
				List<AdResponse> adl = adView.getCachedBatchAds();
				if (adl == null){
					WebView wv = (WebView) findViewById(R.id.cachedAdsView);
					wv.clearView();
					String str = "<div style='font-size : 10px;'>Batch Mode Not Enabled</div>";
					wv.loadData(str, "text/html", "UTF-8");					
				} else {
					WebView wv = (WebView) findViewById(R.id.cachedAdsView);
					wv.clearView();
					StringBuffer sb = new StringBuffer();
					sb.append("<table style='font-size:10px;' border='1'><tr><td><b>AdId</b></td>" +
							"<td><b>AdType</b></td><td><b>Impression Count</b></td></tr>");
					for (AdResponse ao : adl ){
						sb.append("<tr><td>");
						// Only the first ad of each response is listed, so a response holding
						// several ads yields a single row.
						sb.append(ao.getAd(0).getId());
						sb.append("</td><td>");		
						String adType = ao.getAd(0).getAdType();
						// Two type names are shortened for the table, e.g. "animatedbanner"
						// becomes "animated"; any other type is shown unchanged.
						if (adType.equals("expandablebanner")){
							adType = "expandable";
						} else if (adType.equals("animatedbanner")){
							adType = "animated";
						}
						
						sb.append(adType);						
						sb.append("</td><td>");
						sb.append(ao.getAd(0).getImpressions());
						sb.append("</td></tr>");
					}
					sb.append("</table>");
					wv.loadData(sb.toString(), "text/html", "UTF-8");					
				}
			}
		});
		
		Button qwMemDump = (Button)findViewById(R.id.qwMemDump);
		qwMemDump.setText("generate memory dump");
		
		qwMemDump.setGravity(Gravity.CENTER_HORIZONTAL);
		qwMemDump.setGravity(Gravity.CENTER);
		qwMemDump.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Sends SIGNAL_USR1 to this app's own process id; the button label presents it as
				// a memory dump.
				Process.sendSignal(Process.myPid(),Process.SIGNAL_USR1);
			}
		});
		
		updatePreferences();
	}
	
	/* (non-Javadocs)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked, so preferences are reapplied however the preference
		// screen was closed.
		if(requestCode == 1){
			updatePreferences();
		}
	}
	
	/**
	 * Applies the stored preferences to the ad view and requests the next ad.
	 */
	private void updatePreferences(){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		QWAdView adView = (QWAdView) findViewById(R.id.QWAd);
		
		// The batch flag sets the request mode and also decides whether the per-type counts below
		// are read at all.
		Boolean batchEnabled = prefs.getBoolean("batch",  false);
		if(batchEnabled){
			adView.setRequestMode(RequestMode.batch);
		}else{
			adView.setRequestMode(RequestMode.single);
		}
		
		Boolean bannerEnabled = prefs.getBoolean("banner",  true);
		Boolean interstitialEnabled = prefs.getBoolean("interstitial",  false);
		Boolean textEnabled = prefs.getBoolean("text",  false);
		Boolean expandableEnabled = prefs.getBoolean("expandable",  false);
		
		int bannerCount = 1;
		int interstitialCount = 1;
		int textCount = 1;
		int expandableCount = 1;
		// Counts are stored as strings; an empty or non-numeric one keeps 1 for its type. Outside
		// batch mode every count stays 1.
		if(batchEnabled){
			try{
				bannerCount = Integer.valueOf(prefs.getString("bannercount",  "5"));
			}catch(NumberFormatException e){ }
			try{
				interstitialCount = Integer.valueOf(prefs.getString("interstitialcount",  "5"));
			}catch(NumberFormatException e){ }
			try{
				textCount = Integer.valueOf(prefs.getString("textcount",  "5"));
			}catch(NumberFormatException e){ }
			try{
				expandableCount = Integer.valueOf(prefs.getString("expandablecount",  "5"));
			}catch(NumberFormatException e){ }
		}
		
		// Clearing first stops types disabled since the last call from lingering. Example: banner
		// on, the rest off, batch off gives one banner entry with count 1. With no type enabled
		// the list stays empty.
		adView.getMediaTypes().clear();
		if(bannerEnabled){
			adView.addMediaType(MediaType.banner, bannerCount);
		}
		if(interstitialEnabled){
			adView.addMediaType(MediaType.interstitial, interstitialCount);
		}
		if(textEnabled){
			adView.addMediaType(MediaType.text, textCount);
		}
		if(expandableEnabled){
			adView.addMediaType(MediaType.expandable, expandableCount);
		}
		
		
		// A missing placement clears it, but an unrecognised string leaves the view's current
		// placement unchanged.
		String placement = prefs.getString("placement", null);
		if(placement != null){
			if(placement.equals("None")){
				adView.setPlacement(null);
			}else if(placement.equals("Top")){
				adView.setPlacement(Placement.top);
			}else if(placement.equals("Middle")){
				adView.setPlacement(Placement.middle);
			}else if(placement.equals("Bottom")){
				adView.setPlacement(Placement.bottom);
			}
		}else{
			adView.setPlacement(null);
		}
		
		String section = prefs.getString("section", null);
		// An empty section string is treated the same as a missing one and clears the section.
		if(section != null && section.length()>0){
			adView.setSection(section);
		}else{
			adView.setSection(null);
		}
		
		String animation = prefs.getString("animation", "Slide");
		// The stored string is compared with each enum constant's toString; a value matching none
		// of them falls back to slide.
		if(AnimationType.slide.toString().equals(animation)){
			adView.setAnimationType(this, AnimationType.slide);
		}else if(AnimationType.fade.toString().equals(animation)){
			adView.setAnimationType(this, AnimationType.fade);
		}else if(AnimationType.pushLeft.toString().equals(animation)){
			adView.setAnimationType(this, AnimationType.pushLeft);
		}else if(AnimationType.pushUp.toString().equals(animation)){
			adView.setAnimationType(this, AnimationType.pushUp);
		}else if(AnimationType.hyperspace.toString().equals(animation)){
			adView.setAnimationType(this, AnimationType.hyperspace);
		}else{
			adView.setAnimationType(this, AnimationType.slide);
		}
		
		adView.setTestMode(prefs.getBoolean("testflag", true));

		adView.setPublisherId(prefs.getString("pubilsherid",  "YOUR_PUBLISHER_ID"));
		
		adView.setSiteId(prefs.getString("siteid", "itest3"));

		String displayMode = prefs.getString("display_mode", "normal");
		String adIntervalStr = prefs.getString("refreshinterval", "30");
		int adInterval = 30;

		// The refresh interval is never shorter than 30; invalid values keep the default.
		if(adIntervalStr != null){
			try{
				adInterval = Integer.parseInt(adIntervalStr);
				// Example: "10" becomes 30, "45" stays 45, and "abc" fails to parse so the default
				// 30 is kept.
				if(adInterval < 30){
					adInterval = 30;
				}
			}catch(Exception e){ 
				;
			}
		}

		Button nextAd = (Button)findViewById(R.id.nextAd);
		// autoRotate and aged use the interval and hide the Next button; normal passes 0 and shows
		// it. An unknown mode only resets auto refresh, so the previous display mode, interval and
		// button visibility stay as they were.
		if(DisplayMode.autoRotate.toString().equals(displayMode)){
			adView.setDisplayMode(DisplayMode.autoRotate);
			adView.setAdInterval(adInterval);
			adView.resetAutoRefresh();
			nextAd.setVisibility(View.GONE);
		}else if(DisplayMode.normal.toString().equals(displayMode)){
			adView.setDisplayMode(DisplayMode.normal);
			adView.setAdInterval(0);
			adView.resetAutoRefresh();
			nextAd.setVisibility(View.VISIBLE);
		}else if(DisplayMode.aged.toString().equals(displayMode)){
			adView.setDisplayMode(DisplayMode.aged);
			adView.setAdInterval(adInterval);
			adView.resetAutoRefresh();
			nextAd.setVisibility(View.GONE);
		}else{
			adView.resetAutoRefresh();
		}

		// Apply the execution mode chosen in the preferences, defaulting to staging.
		String executionMode = prefs.getString("executionMode", "STAGING");
		if("STAGING".equals(executionMode)){
			AdApiConfig.setExecutionMode(AdApiConfig.ExecutionMode.STAGING);
		}else if("QA".equals(executionMode)){
			AdApiConfig.setExecutionMode(AdApiConfig.ExecutionMode.QA);
		}else if("LIVE".equals(executionMode)){
			AdApiConfig.setExecutionMode(AdApiConfig.ExecutionMode.LIVE);
		}else{
			AdApiConfig.setExecutionMode(AdApiConfig.ExecutionMode.STAGING);
		}
		
		String bgColorPref = prefs.getString("bgColor",  "black");

		try{
			if(bgColorPref != null){
				// Color.parseColor accepts #RRGGBB, #AARRGGBB or a known colour name such as
				// "black"; anything else throws IllegalArgumentException, and the catch falls back
				// to black.
				adView.setBackgroundColor(Color.parseColor(bgColorPref));
			}
		}catch(IllegalArgumentException e){
			Log.e(AdApiConstants.SDK, "Invalid color format in preferences for background color defaulting to black");
			adView.setBackgroundColor(Color.BLACK);
		}

		String textColorPref = prefs.getString("textColor",  "blue");

		try{
			if(textColorPref != null){
				// The same parsing rule applies here; an unparseable text colour falls back to
				// blue.
				adView.setTextColor(Color.parseColor(textColorPref));
			}
		}catch(IllegalArgumentException e){
			Log.e(AdApiConstants.SDK, "Invalid color format in preferences for textColor defaulting to blue");
			adView.setTextColor(Color.BLUE);
		}

		// The ad is requested last, so the request uses every setting applied above, including the
		// execution mode.
		adView.displayNextAd();
	}
}
