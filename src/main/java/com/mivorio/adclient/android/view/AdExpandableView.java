/*
 * Shows an ad by loading a proxy page rather than the ad markup itself. load builds the proxy URL
 * from the ad's tracking pixels, click URL and destination, stores a client id cookie and loads
 * the URL. The inner client pauses the owning QWAdView's refreshers whenever a proxy resource
 * loads and recolours links once a page finishes. On the close URL it swaps in a fresh
 * AdExpandableView and restarts the refreshers. The userClosed flag connects that close path to
 * onDetachedFromWindow and decides whether the detached view is destroyed.
 */
package com.mivorio.adclient.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivorio.adclient.android.AdApiConfig;
import com.mivorio.adclient.android.DeviceContext;
import com.mivorio.adclient.android.data.Ad;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.List;

/**
 * An expandable view contains both small banner and larger post-click WebView
 * 
 */
public class AdExpandableView extends WebView {

    /**
     * Held weakly so this view does not keep its container alive; load and both client callbacks
     * read it through get() and use the result directly.
     */
    private WeakReference<QWAdView> wAdView = null;
    /**
     * Set only by the close branch of shouldOverrideUrlLoading, then read and reset in
     * onDetachedFromWindow.
     */
    private boolean userClosed = false;
	/** Staging server ad proxy url */
    private static final String STAGING_ADPROXY_URL = "/static/adproxy/index.php";
    /** Live server ad proxy url */
    private static final String LIVE_ADPROXY_URL = "/ajaxextended/index.php";
    /** Ad proxy close url */
    private static final String CLOSE_URL = "http://close.this.ad/";
    /** In application ad display param */
    private static final String INAPP_PARAM = "inApp=true";
    /** Ad tracking pixel parameter */
    private static final String TRACKING_PIXEL_PARAM = "tp=";
    /** Ad Android platform identification parameter */
    private static final String ISANDROID_PARAM = "ia=true";
    /** Base post clik url parameter */
    private static final String CLICK_URL_PARAM =  "curl=";
    /** Post click internal url parameter */
    private static final String URL_PARAM =  "u=";
    /** Quattro Wireless domain */
    private static final String MIVORIO_DOMAIN =  "mivorio.com";
    /** Quattro Wireless client it cookie property name*/
    private static final String CLIENT_ID_COOKIE_PARAM = "QuattroClientIdCookie=";
    /** The JavaScript used to change link's color */
    private static final String ANCHOR_COLOR_CHANGE_FUNCTION = "javascript:(function() '{' var anchors = document.getElementsByTagName(\"a\"); var count = anchors.length;for(var i = 0; i<count;i++) '{' anchors[i].style.color = \"rgb({0})\";'}' '}' )()";
	/**
	 * Class constructor which builds an expandable web view container for ads.
	 * 
	 * @param context application context
	 * @param ad an ad used to fill the view
	 * @param dispatcher an event dispatcher for ad events
	 * @param adView multi-mode view container 
     * @param onAppExpansion expansion flag passed on to the loader
	 */    
    
	public AdExpandableView(final Context context, final Ad ad, final EventDispatcher dispatcher, QWAdView adView,  boolean onAppExpansion) {
		super(context);
		init(ad, dispatcher, adView, onAppExpansion);
	}
    
	/**
	 * Same setup as the other constructor, but also passes the layout attributes to WebView.
	 */
	public AdExpandableView(final Context context, final AttributeSet attrSet, final Ad ad, final EventDispatcher dispatcher, QWAdView adView,  boolean onAppExpansion) {
		super(context, attrSet);
		init(ad, dispatcher, adView, onAppExpansion);
	}
    
    private void init(final Ad ad, final EventDispatcher dispatcher, QWAdView adView,  boolean onAppExpansion) {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
        // Must be assigned before load runs, because load reads the container's text colour
        // through it.
        wAdView = new WeakReference<QWAdView>( adView );
		// The client is installed before load so the proxy page's resource loads, page finish and
		// link clicks are all routed through it.
		setWebViewClient(new AdExpandableViewClient(dispatcher, ad));
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setSupportMultipleWindows(true);
        getSettings().setDefaultFontSize(12);
        load(ad, onAppExpansion);
      setBackgroundColor(android.graphics.Color.TRANSPARENT);
       } 
        
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
        
        // releasing resources 
        removeAllViews();
        // When the close URL was handled, destroy is skipped for this detach; clearing the flag
        // afterwards means any later detach destroys the view.
        if (!userClosed) {
            destroy();
        }
        userClosed = false;
	}

	/**
	 * Builds the proxy request. Example: ad URL /offer?id=7 becomes the destination
	 * /offer?id=7&inApp=true, and a URL without ? gets ?inApp=true instead. The loaded URL is the
	 * proxy URL followed by ?ia=true, one &tp= per tracking pixel, &curl= when the click URL is
	 * non-empty, and &u= with the encoded destination.
	 */
	private void load(final Ad ad, boolean onAppExpansion){
        // A null ad leaves the view blank: nothing is loaded and no cookie is set.
        if (ad == null) {
            return;
        }
        // The rendered XHTML is only logged; the page actually shown comes from the proxy URL
        // built below.
        Log.d("QuattroWirelessSDK/2.0", ad.getXhtmlAdContent(wAdView.get().getTextColor()));
        
        final StringBuffer destination = new StringBuffer(ad.getData().getUrl());
        if (destination.toString().contains("?")) {  // the URL is already containing some params. 
            destination.append("&");
        } else {
            destination.append("?");
        }
        destination.append(INAPP_PARAM);

		final List<String> pixels = ad.getTrackingPixels();
        final StringBuffer newUrl = new StringBuffer();
        newUrl.append(AdApiConfig.getProxyUrl());

        newUrl.append("?");
        newUrl.append(ISANDROID_PARAM);
        // Each pixel is URL-encoded separately; an empty list simply adds no tp parameters.
        for(final String pixel:pixels) {
        	newUrl.append("&");
        	newUrl.append(TRACKING_PIXEL_PARAM);
        	newUrl.append(URLEncoder.encode(pixel));
        }
        
        if(ad.getClickUrl()!=null && ad.getClickUrl().length() > 0) {
        	newUrl.append("&");
        	newUrl.append(CLICK_URL_PARAM);
        	newUrl.append(URLEncoder.encode(ad.getClickUrl()));        	
        }
        newUrl.append("&");
    	newUrl.append(URL_PARAM);
    	// The destination is encoded as a whole, so its own ? and & reach the proxy inside the u
    	// value instead of splitting the proxy query.
    	newUrl.append(URLEncoder.encode(destination.toString()));
        
        String udid = DeviceContext.getDeviceId(getContext());
            // The cookie is written and synced before loadUrl so it is already stored when the
            // proxy request is made.
            CookieManager.getInstance().setCookie(MIVORIO_DOMAIN, CLIENT_ID_COOKIE_PARAM+udid );
            CookieSyncManager.getInstance().sync();

        loadUrl(newUrl.toString());
    }
    
  	final class MyWebChromeClient extends WebChromeClient {

        /** Handles JavaScript alerts */
  		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Confirming at once acknowledges the alert without showing any dialog; returning true
            // marks it as handled.
            result.confirm();
            return true;
        }		
  	}
  	
	/**
	 * Holds the dispatcher and ad weakly; the close path reads both back to build a replacement
	 * view for the same ad.
	 */
	private class AdExpandableViewClient extends WebViewClient {
        /** Event dispatcher's weak reference */
		WeakReference<EventDispatcher> wDispatcher;
        /** Ad's weak reference */
        WeakReference<Ad> wAd;
        
        public AdExpandableViewClient(final EventDispatcher dispatcher, final Ad ad) {
            wDispatcher = new WeakReference<EventDispatcher>(dispatcher);
            wAd = new WeakReference<Ad>(ad);
		}

    	/**
    	 * Matching either the live or the staging proxy path pauses ad refreshing while the proxy
    	 * page is in use; the close path resumes it.
    	 */
    	@Override
    	public void onLoadResource(final WebView view, final String url){
    		// if we are opening ad proxy - suspend refresher
    		if( url!=null && (url.contains(LIVE_ADPROXY_URL) || url.contains(STAGING_ADPROXY_URL))) {
    			wAdView.get().suspendRefresherThreads();
    		}
    	}
    	
    	@Override
    	public void onPageFinished(final WebView view, final String url) {
    		// MessageFormat fills {0} with the container's text colour and turns each quoted '{'
    		// into a literal brace, so a colour of 0,0,255 sets every anchor to rgb(0,0,255).
    		view.loadUrl(MessageFormat.format(ANCHOR_COLOR_CHANGE_FUNCTION, wAdView.get().getTextColor()));
    	}
    	
    	@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            Log.d("QuattroWirelessSDK/2.0", "shouldOverrideUrlLoading : " + url);
    		    
        	// Only an exact match of CLOSE_URL is intercepted; any other URL returns false, and
        	// the WebView loads it itself.
        	if(url.equals(CLOSE_URL)) {
        		Log.d("QuattroWirelessSDK/2.0", "Closing the Interstitial WebView");
                userClosed = true;
    			view.setVisibility(View.GONE);
                view.invalidate();
                
                // replace the closed view with a fresh banner and restart refreshing
                wAdView.get().setVisibility(View.GONE);
                // The replacement is built from the same ad and dispatcher with onAppExpansion
                // false, so it loads the proxy page again.
                AdExpandableView adExpandableView = new AdExpandableView(view.getContext(), this.wAd.get(), this.wDispatcher.get(), wAdView.get(), false);
                wAdView.get().setAdView(adExpandableView);
                wAdView.get().setVisibility(View.VISIBLE);
                // Resumes the refreshers that onLoadResource suspended.
                wAdView.get().resumeRefresherThreads();

        		// Returning true stops the WebView from navigating to the close URL.
        		return true;
        	}
        	return false;
    	}
        
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            result.confirm();
            return true;
        }    	
	}
}
