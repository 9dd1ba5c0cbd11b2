/*
 * Renders an ad's XHTML markup directly in a WebView and sends every link the page tries to follow
 * through the event dispatcher and out to a landing page. init stores the container reference,
 * installs the client and calls the overridable load, so subclasses can change the markup while
 * keeping the click handling. The view destroys itself when detached and uses the back key for
 * history navigation while there is history.
 */
package com.mivorio.adclient.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivorio.adclient.android.DeviceContext;
import com.mivorio.adclient.android.data.Ad;
import com.mivorio.adclient.android.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * A module within {@link QWAdView} that wraps WebView
 * 
 * 
 * 
 */
public class AdWebView extends WebView {
    
    /**
     * Protected so load overrides in subclasses can read the container's text colour; it is
     * assigned in init before load is called.
     */
    protected WeakReference<QWAdView> wAdView = null;
    /**
     * Class constructor that builds an AdWebView
     * 
     * @param context application context
     * @param ad an ad container
     */
    public AdWebView(final Context context, final Ad ad, final EventDispatcher dispatcher, QWAdView adView) {
        super(context);
        init(ad, dispatcher, adView);
    }
    
    /**
     * Class constructor that builds an AdWebView
     * 
     * @param context application context
     * @param ad an ad container
     * @param attrSet context attribute set
     */
    public AdWebView(final Context context, final AttributeSet attrSet, final Ad ad, final EventDispatcher dispatcher , QWAdView adView) {
        super(context, attrSet);
        // Only this constructor sets transparency and cache mode before init; init sets the
        // background again at its end.
        setBackgroundColor(android.graphics.Color.TRANSPARENT);
        this.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);        
        init(ad, dispatcher, adView);
    }
    
    private void init(final Ad ad, final EventDispatcher dispatcher , QWAdView adView) {
        wAdView = new WeakReference<QWAdView>( adView );
        getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new AdWebViewClient(dispatcher, ad));
		getSettings().setDefaultFontSize(12);
        
        load(ad);
        setBackgroundColor(android.graphics.Color.TRANSPARENT);
    }
    
    protected void load(final Ad ad) {
        String view;
        if (ad == null) {
            view = "<div align=\"center\"><div>";
        } else {
            // The text colour comes from the container, so the container must still be reachable
            // whenever a non-null ad is loaded.
            view = ad.getXhtmlAdContent(wAdView.get().getTextColor());
            Log.d("QuattroWirelessSDK/2.0 webview:", view);
        }
        loadData(view, "text/html", "utf-8");
     }
    
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
        // clean any resources
        removeAllViews();
		// Destroyed on every detach, so a detached AdWebView cannot be reattached and reused.
		destroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back moves through the page history first; only when there is no history does the key go
	    // to the default handling.
	    if ( keyCode == KeyEvent.KEYCODE_BACK  && super.canGoBack() ) {
	        super.goBack();
	        return true;
	    } else {
	    	return super.onKeyDown(keyCode, event);
	    }
	}

	private class AdWebViewClient extends WebViewClient {
		WeakReference<EventDispatcher> wDispatcher;
        WeakReference<Ad> ad;
		public AdWebViewClient(final EventDispatcher dispatcher, final Ad ad) {
			wDispatcher = new WeakReference<EventDispatcher>(dispatcher);
			this.ad = new WeakReference<Ad>(ad);
		}
		

		/**
		 * Every navigation counts as an ad click. The dispatcher is told first, inside try, so a
		 * failure there, including a cleared weak reference, does not stop the landing page from
		 * opening.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		    try { 
		    	wDispatcher.get().onAdClick(ad.get()); 
		    } catch (Exception e) {
                Log.e("QuattroWirelessSDK/2.0", "Problem during onlick:" + e.getMessage());
            }
            String udid = DeviceContext.getDeviceId(view.getContext());
            // When the device id passes Utils.isGoodString it is appended after &. For example,
            // ?c=1 with id abc becomes ?c=1&udid=abc.
            if(Utils.isGoodString(udid)) {
                Utils.invokeLandingPage(view, url+"&udid="+udid);            	
            } else {
                Utils.invokeLandingPage(view, url);            	
            }

		    // Returning true keeps the ad page itself from navigating.
		    return true;
		}
	}
}
