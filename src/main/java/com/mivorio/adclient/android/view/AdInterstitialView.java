/*
 * Builds a vertical interstitial layout holding a web view that renders the ad and a skip image.
 * Outside landscape it also adds an empty, padded text view as filler. Tapping the skip image
 * hides all three children, requests a redraw and notifies the registered SkipListener. Detaching
 * from the window runs cleanup, which destroys the web view and drops every child and the
 * listener. The nested AdInterstitialWebView reuses AdWebView's setup but renders its own markup
 * depending on orientation.
 */
package com.mivorio.adclient.android.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivorio.adclient.android.R;
import com.mivorio.adclient.android.data.Ad;

/**
 * A module that wraps a banner ad and a skip button within an interstitial
 * 
 */
public class AdInterstitialView extends LinearLayout {
    
    
    private AdInterstitialWebView webView;
    private ImageView imgSkip;
 
    /**
     * Optional; the skip handler checks it for null before calling onSkip.
     */
    private SkipListener skipListener;
    private TextView textView;

    public AdInterstitialView(final Context context, final Ad ad, final EventDispatcher dispatcher, QWAdView adView) {
        super(context);
        
        // Only this constructor sets fill-parent size, vertical orientation and transparency; the
        // attribute-set constructor leaves these to the attributes and defaults.
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        setOrientation(LinearLayout.VERTICAL);
        init(context, null, ad, dispatcher, adView);
        setBackgroundColor(android.graphics.Color.TRANSPARENT);
    }
    
   
    public AdInterstitialView(final Context context, final AttributeSet attrSet, final Ad ad, final EventDispatcher dispatcher, QWAdView adView) {
        super(context, attrSet);
        init(context, attrSet, ad, dispatcher, adView);
    }
    
    private void init(final Context context, final AttributeSet attrSet, final Ad ad, final EventDispatcher dispatcher, QWAdView adView) {
        
        // Passing attrSet lets the web view take the same XML attributes; the first constructor
        // passes null.
        webView = new AdInterstitialWebView(context, attrSet, ad, dispatcher, adView );
        webView.setPadding(0, 0, 0, 0);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
        imgSkip = new ImageView(context);
        imgSkip.setImageResource(R.drawable.skip_button);
        imgSkip.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The children are hidden rather than removed; cleanup removes them later, when
                // the layout is detached.
                webView.setVisibility(GONE);
                imgSkip.setVisibility(GONE);
                textView.setVisibility(GONE);
                invalidate();
                 // Also asks the parent to redraw, passing this layout's own bounds.
                 getParent().invalidateChild(AdInterstitialView.this,  new Rect(getLeft(), getTop(), getRight(), getBottom()));
                // The listener may never have been set, or cleanup may already have cleared it,
                // hence the null check.
                if ( getSkipListener() != null ) {
                    getSkipListener().onSkip();
                }
            }
        });
        webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        textView = new TextView(context);
        textView.setPadding(5, 50, 5, 70);
        textView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        addView(webView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        addView(imgSkip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
       // Orientation is read once at construction, so a later rotation neither adds nor removes
       // the filler view.
       int orientation = getResources().getConfiguration().orientation;
       if(orientation!=Configuration.ORIENTATION_LANDSCAPE){
           // extra filler text view and padding outside landscape
           addView(textView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
           setPadding(5, 10, 5, 10);
       }
        setGravity(Gravity.CENTER);
        
        
        invalidate();
    }

    public SkipListener getSkipListener() {
        return skipListener;
    }

    public void setSkipListener(SkipListener skipListener) {
        this.skipListener = skipListener;
    }


    /**
     * Each reference is nulled after use so the destroyed web view and the images can be
     * collected. A second call finds only nulls and does nothing beyond removeAllViews.
     */
    public void cleanup(){
        removeAllViews();
        if ( webView != null ) {
            webView.setVisibility(View.GONE);
            webView.destroy();
            webView = null;
        }

        if ( imgSkip != null ) {
            imgSkip.setVisibility(View.GONE);
            imgSkip = null;
        }
        if ( textView != null ) {
            textView.setVisibility(View.GONE);
            textView = null;
        }
        if (skipListener != null )  {
            skipListener = null;
        }
        
    }

    /**
     * Runs cleanup on every detach, so the children and the skip listener are gone once the layout
     * leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cleanup();
    }


    /**
     * A web view containing an image ad
     * 
     */
    public static class AdInterstitialWebView extends AdWebView {
       
        
        
        /**
         * Class constructor that builds an AdWebView
         * 
         * @param context application context
         * @param ad an ad container
         */
        public AdInterstitialWebView(final Context context, final Ad ad, final EventDispatcher dispatcher, QWAdView adView) {
            super(context, ad, dispatcher, adView);
                    
        }
        
        /**
         * Class constructor that builds an AdWebView
         * 
         * @param context application context
         * @param ad an ad container
         * @param attrSet context attribute set
         */
        public AdInterstitialWebView(final Context context, final AttributeSet attrSet, final Ad ad, final EventDispatcher dispatcher, QWAdView adView) {           
            super(context, attrSet, ad, dispatcher, adView);
        }
        
        /**
         * Called from AdWebView's init during construction, before this class's constructor body
         * runs; it relies only on wAdView, which init assigns first.
         */
        @Override
        protected void load(final Ad ad) {
            String view;
            if (ad == null) {
                // A null ad loads a bare placeholder div.
                view = "<div align=\"center\"><div>";
            } else {
                String textColor = wAdView.get().getTextColor();
                int orientation = getResources().getConfiguration().orientation;
                // Outside landscape the markup is requested with the true flag and six line breaks
                // are prepended above it; in landscape it uses false and adds no spacer.
                if(orientation!=Configuration.ORIENTATION_LANDSCAPE){
                    // push the ad content down with blank lines outside landscape
                    view = ad.getXhtmlAdContent(textColor, true);  
                    view = "<div><br/> <br/><br/><br/><br/><br/></div>" + view;
                }
                else
                {
                    view = ad.getXhtmlAdContent(textColor, false);
                }
            
                Log.d("QuattroWirelessSDK/2.0 interstitial:", view);
            }
           
            loadData(view, "text/html", "utf-8");
         }
        
       
    }
}
