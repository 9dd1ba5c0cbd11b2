/*
 * Shows ads inside a ViewAnimator that alternates between child slots 0 and 1, so each new ad
 * animates in over the previous one. Configuration comes either from the programmatic constructor
 * or from XML attributes, and most of it is forwarded into one AdRequestParams. Both paths end in
 * init, which starts the on-demand request thread and, depending on displayMode, an auto-rotate or
 * age-based refresher thread. prepareAd fetches through a single or batch AdRequestService and
 * keeps the first returned ad in _ad; showNextAd must follow it, building a view for that ad on
 * the activity's UI thread and handing it to setAdView, which swaps slots. Attaching to a window
 * restarts the threads, and detaching stops them and clears the children.
 */
package com.mivorio.adclient.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;

import com.mivorio.adclient.android.AdApiConfig;
import com.mivorio.adclient.android.AdApiRegistration;
import com.mivorio.adclient.android.DeviceContext;
import com.mivorio.adclient.android.R;
import com.mivorio.adclient.android.data.Ad;
import com.mivorio.adclient.android.data.AdResponse;
import com.mivorio.adclient.android.requestparams.AdRequestParams;
import com.mivorio.adclient.android.requestparams.Age;
import com.mivorio.adclient.android.requestparams.AnimationType;
import com.mivorio.adclient.android.requestparams.DisplayMode;
import com.mivorio.adclient.android.requestparams.Education;
import com.mivorio.adclient.android.requestparams.Ethnicity;
import com.mivorio.adclient.android.requestparams.Gender;
import com.mivorio.adclient.android.requestparams.Income;
import com.mivorio.adclient.android.requestparams.MediaType;
import com.mivorio.adclient.android.requestparams.Placement;
import com.mivorio.adclient.android.requestparams.RequestMode;
import com.mivorio.adclient.android.service.AdRefresherThread;
import com.mivorio.adclient.android.service.AdRequestService;
import com.mivorio.adclient.android.service.AdRequestThread;
import com.mivorio.adclient.android.service.AgeAdRefresherThread;
import com.mivorio.adclient.android.service.BatchAdRequestService;
import com.mivorio.adclient.android.service.SingleAdRequestService;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class QWAdView extends ViewAnimator {

    // properties coming from layout file
    private int adInterval;
    /**
     * Chooses which refresher init and resetAutoRefresh start: autoRotate starts
     * AdRefresherThread, aged starts AgeAdRefresherThread, and any other mode starts no refresher
     * thread.
     */
    private DisplayMode displayMode;
    /**
     * Only stored and returned by its accessors; the fallback view that setAdView shows comes from
     * setDefaultAd instead.
     */
    private String defaultAdImage;
    private RequestMode requestMode;

    /**
     * Set by setRequestMode and read by prepareAd to pick BatchAdRequestService over
     * SingleAdRequestService. The programmatic constructor never calls setRequestMode, so there it
     * keeps false.
     */
    boolean useBatch = false; // if true will set adService to Batch

    private String eventListenerClassName;

    private Activity activity;

    /**
     * Floor applied by setAdInterval and by the refreshInterval attribute: smaller values become
     * 30, and refresher threads receive the clamped value.
     */
    private static final int MIN_INTERVAL = 30;

    /**
     * Both refreshers receive the display mode and adInterval when they are created, so later
     * changes to either take effect only after resetAutoRefresh or a detach and attach cycle
     * recreates them.
     */
    private AdRefresherThread adRefresher;
    private AgeAdRefresherThread ageAdRefresher;
    /**
     * Created once by prepareAdRequester and reused. displayNextAd posts AD_REQUEST_MSG to its
     * handler. It is stopped and nulled on detach.
     */
    private AdRequestThread adRequestThread;

    private boolean mFirstTime;
    /**
     * Index, 0 or 1, of the slot most recently filled by setAdView. While mFirstTime is true,
     * getNextChildIndex forces it to 0, so the first ad after init or reset lands in slot 0.
     */
    private int mWhichChild;

    // set to true when the window loses focus and to false when it gains focus
    private boolean suspendAutoRefresh;
    private AdRequestParams adRequestParams;
    private DeviceContext deviceContext;

    private static final int MSG = 9999; // for ads
    private static final int AGE_AD_MSG = 8888; // for age based ads
    /**
     * Message code that displayNextAd sends to the request thread's handler.
     */
    private static final int AD_REQUEST_MSG = 7777; // on-demand ad request

    /**
     * Created in init with UI-thread delivery off; setAdEventsListener can replace the listener
     * and that flag.
     */
    private EventDispatcher eventDispatcher;

    /**
     * Fallback that setAdView shows when given null; it is created at most once, by setDefaultAd.
     */
    private AdImageView defaultAdView;

    /**
     * Built lazily by prepareAd and discarded by setRequestMode, so the next prepareAd builds the
     * service that matches the current mode.
     */
    AdRequestService adService = null;

    /**
     * Taken from the constructor argument in init and forced to true by displayNextAd; in this
     * class it is only read through isStartDisplayingAds.
     */
    private boolean startDisplayingAds = false;

    /**
     * Filled by prepareAd and consumed by showNextAd, which clears it afterwards. setAdView passes
     * it to onDisplayAd, so it must still be set while the ad view is being installed.
     */
    private Ad _ad;
    private AdResponse adResponse;

    /**
     * One listener per view, attached to every interstitial that setAdView installs; it holds this
     * view only weakly.
     */
    private SkipListener interstitialSkipListener = new InterstitialViewSkipListener(this);

    /**
     * Creates the request params before any setter runs, because the setters write into them. init
     * is called last because it reads displayMode and adInterval to decide which refresher thread
     * to start. An interval of 10 is stored as 30.
     */
    public QWAdView(Context context, String siteId, String publisherId, MediaType mediaType, Placement placement, DisplayMode displayMode,
            int adInterval, AnimationType animationType, AdEventsListener listener, boolean startDisplayingAds) {
        super(context);

        deviceContext = new DeviceContext(context);
        adRequestParams = new AdRequestParams(deviceContext);
        this.displayMode = displayMode;

        this.setAnimationType(context, animationType);

        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(lp);

        setSiteId(siteId);
        setPublisherId(publisherId);
        // A view built here starts with exactly one media type, requested once; more can be added
        // with addMediaType.
        addMediaType(mediaType, 1);
        setPlacement(placement);

        setAdInterval(adInterval);
        setAnimationType(context, animationType);

        // do init
        init(context, listener, startDisplayingAds);

        setPadding(0, 0, 0, 0);
        setBackgroundColor(Color.BLACK);

    }

    /**
     * Reads the QWAdView styleable attributes and fails fast. An unknown enum name, an unparsable
     * number or colour, or a missing mediaType, siteId or publisherId logs an error and throws
     * QWAdViewException. requestMode is read before mediaType because it decides how mediaType is
     * parsed, and init runs last so it sees the final display mode and interval.
     */
    public QWAdView(Context context, AttributeSet attrs) throws QWAdViewException {
        super(context, attrs);

        deviceContext = new DeviceContext(context);
        adRequestParams = new AdRequestParams(deviceContext);

        // Bind to our new styleable properties
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.QWAdView);

        // get requestMode
        CharSequence value = a.getString(R.styleable.QWAdView_requestMode);
        if (value != null) {
            try {
                // valueOf needs the exact constant name, so a difference in case or stray
                // whitespace is rejected.
                this.setRequestMode(RequestMode.valueOf(value.toString()));
            } catch (IllegalArgumentException e) {
                String error = "invalid value for requestMode : [" + value + "]";
                Log.e("QuattroWirelessSDK/2.0", error);
                throw new QWAdViewException(error);
            }

        } else {
            Log.d("QuattroWirelessSDK/2.0", "requestMode not provided using single request mode");
            this.setRequestMode(RequestMode.single);
        }

        /*
         * Multiple mediaTypes are given as a comma separated String. In batch request mode each entry is
         * mediaTypeName:Count, otherwise each entry is just a mediaTypeName with a count of 1. Invalid entries
         * cause an exception.
         */

        String mediaType = null;
        value = a.getString(R.styleable.QWAdView_mediaType);
        // checking on attribute value then.
        if (value != null) {
            if (this.getRequestMode() == RequestMode.batch) {
                mediaType = value.toString();
                // separate by comma
                String[] entries = mediaType.split(",");
                // Each comma-separated entry must split into exactly two parts. With names A and
                // B, A:3,B:2 adds two types with counts 3 and 2, while A or A:3:4 is invalid and
                // throws. split does not trim, so A:3, B:2 leaves a leading space that valueOf
                // rejects.
                for (int i = 0; i < entries.length; i++) {
                    String[] parts = entries[i].split(":");
                    if (parts.length == 2) {
                        // properly formatted single/batch creative type.
                        try { // may throw integer parse exception
                            // A bad count raises NumberFormatException, a subclass of
                            // IllegalArgumentException, so a bad name and a bad count both reach
                            // the same handler.
                            addMediaType(MediaType.valueOf(parts[0]), Integer.parseInt(parts[1]));
                        } catch (IllegalArgumentException ex) {
                            String error = "invalid value for mediaType in batch request mode : [" + parts[0] + "] count : [" + parts[1] + "]";
                            Log.e("QuattroWirelessSDK/2.0", error);
                            throw new QWAdViewException(error);
                        }
                    } else {
                        String error = "invalid value for mediaType in batch request mode : [" + value + "]";
                        Log.e("QuattroWirelessSDK/2.0", error);
                        throw new QWAdViewException(error);
                    }
                }

            } else {
                // process attribute as a mediaType Enum comma separated.
                mediaType = value.toString();
                // separate by comma into multiple mediaTypes.
                String[] entries = mediaType.split(",");

                // Every entry gets a count of 1. An entry written in batch form, such as A:3, is
                // not a valid enum name and throws here.
                for (int i = 0; i < entries.length; i++) {
                    try {
                        addMediaType(MediaType.valueOf(entries[i]), 1);
                    } catch (IllegalArgumentException e) {
                        String error = "invalid value for mediaType in single request mode : [" + entries[i] + "]";
                        Log.e("QuattroWirelessSDK/2.0", error);
                        throw new QWAdViewException(error);
                    }
                }
            }

        } else {
            Log.e("QuattroWirelessSDK/2.0", "mediaType is a required property.");

            // if no attribute and no override, throw startup exception
            throw new QWAdViewException("mediaType is a required property.");

        }

        // Standard REST API Parameters
        // Placement
        value = a.getString(R.styleable.QWAdView_placement);
        // Placement is optional; when it is absent, setPlacement is not called and the request
        // params keep their own value.
        if (value != null) {
            try {
                this.setPlacement(Placement.valueOf(value.toString()));
            } catch (IllegalArgumentException e) {
                String error = "invalid value for placement : [" + value + "]";
                Log.e("QuattroWirelessSDK/2.0", error);
                throw new QWAdViewException(error);
            }

        }

        // refreshInterval
        value = a.getString(R.styleable.QWAdView_refreshInterval);
        // Missing attribute gives 30; 10 is raised to 30 with a warning; 45 is kept; text such as
        // abc fails parseInt and throws. The catch takes any exception, so a failure inside
        // setAdInterval is reported as the same parse error.
        if (value != null) {
            try {
                int interval = Integer.parseInt(value.toString());
                if (interval < MIN_INTERVAL) {
                    Log.w("QuattroWirelessSDK/2.0", "adInterval is smaller than the min interval of [" + MIN_INTERVAL + "] setting interval to [" + MIN_INTERVAL
                            + "]");
                    interval = MIN_INTERVAL;
                }
                this.setAdInterval(interval);
            } catch (Exception e) {
                String error = "Problem parsing refreshInterval : [" + value + "]";
                Log.e("QuattroWirelessSDK/2.0", error);
                throw new QWAdViewException(error);
            }
        } else {
            this.setAdInterval(MIN_INTERVAL);
        }

        // siteId
        value = a.getString(R.styleable.QWAdView_siteId);
        // Both ids are required: a missing or empty value throws. setPublisherId also hands the id
        // to AdApiConfig.
        if ((value != null) && (value.length() > 0)) {
            setSiteId(value.toString());
        } else {
            String error = "siteId is a required parameter";
            Log.e("QuattroWirelessSDK/2.0", error);
            throw new QWAdViewException(error);
        }

        value = a.getString(R.styleable.QWAdView_publisherId);
        if ((value != null) && (value.length() > 0)) {
            this.setPublisherId(value.toString());
        } else {
            String error = "publisherId is a required parameter";
            Log.e("QuattroWirelessSDK/2.0", error);
            throw new QWAdViewException(error);
        }
        // animation
        value = a.getString(R.styleable.QWAdView_animation);
        // When no animation is given, slide is applied.
        if (value != null) {
            try {
                this.setAnimationType(context, AnimationType.valueOf(value.toString()));
            } catch (IllegalArgumentException e) {
                String error = "invalid value for animation : [" + value + "]";
                Log.e("QuattroWirelessSDK/2.0", error);
                throw new QWAdViewException(error);
            }
        } else {
            this.setAnimationType(context, AnimationType.slide);
            Log.d("QuattroWirelessSDK/2.0", "animation parameter was not provided using default value of slide");
        }

        // property section
        value = a.getString(R.styleable.QWAdView_section);
        if (value != null) {
            setSection(value.toString());
        }
        // displayMode
        value = a.getString(R.styleable.QWAdView_displayMode);
        // When no displayMode is given, normal is used, a mode that starts neither refresher
        // thread in init.
        if (value != null) {
            try {
                this.setDisplayMode(DisplayMode.valueOf(value.toString()));
            } catch (IllegalArgumentException e) {
                String error = "invalid value for displayMode : [" + value + "]";
                Log.e("QuattroWirelessSDK/2.0", error);
                throw new QWAdViewException(error);
            }
        } else {
            this.setDisplayMode(DisplayMode.normal);
            Log.d("QuattroWirelessSDK/2.0", "displayMode parameter was not provided using default value of autoRotate");
        }

        Drawable drawable = a.getDrawable(R.styleable.QWAdView_defaultAdImage);
        // The default ad is built only when an image is given; the action text is optional and may
        // stay null.
        if (drawable != null) {
            // action text
            String defaultActionText = null;
            value = a.getString(R.styleable.QWAdView_defaultActionText);
            if (value != null) {
                defaultActionText = value.toString();
            }
            this.setDefaultAd(drawable, defaultActionText);
        }
        // adEventsListener class
        value = a.getString(R.styleable.QWAdView_adEventsListenerClass);
        if (value != null) {
            this.setEventListenerClassName(value.toString());
        }

        AdEventsListener listener = null;
        String err = null;
        // The listener class is loaded by name and created through its no-argument constructor, so
        // it needs an accessible one. Any of the three caught failures is recorded in err and
        // turned into QWAdViewException after the try.
        if ((this.getEventListenerClassName() != null) && (this.getEventListenerClassName().length() > 0)) {
            try {
                listener = (AdEventsListener) Class.forName(this.getEventListenerClassName()).newInstance();
            } catch (InstantiationException ex) {
                err = "adEventsListenerClass : Instantiation issue while trying to instantiate : [" + this.getEventListenerClassName() + "]";
            } catch (IllegalAccessException ea) {
                err = "adEventsListenerClass : Illegal Access issue while trying to instantiate : [" + this.getEventListenerClassName() + "]";
            } catch (ClassNotFoundException ec) {
                err = "adEventsListenerClass : Class Not Found, issue while trying to instantiate : [" + this.getEventListenerClassName() + "]";
            }

        }
        // if there were problems instantiating here, then throw exception
        if (err != null) {
            Log.e("QuattroWirelessSDK/2.0", err);
            throw new QWAdViewException(err);
        }

        // renderOnCreate
        value = a.getString(R.styleable.QWAdView_startDisplayingAds);
        // Defaults to true when the attribute is absent. parseBoolean yields true only for the
        // text true, in any letter case, so any other value, such as yes, gives false.
        boolean startDisplaying = true; // default to true;
        if (value != null) {
            String startAdsStringVal = value.toString();
            try {

                startDisplaying = Boolean.parseBoolean(startAdsStringVal);
            } catch (Exception ex) {
                Log.e("QuattroWirelessSDK/2.0", "Invalid renderOnCreate:" + ex.getMessage());
                throw new QWAdViewException("Invalid renderOnCreate : " + ex.getMessage());
            }
        } else {
            Log.d("QuattroWirelessSDK/2.0", "renderOnCreate parameter not provided using default value of true");
        }

        // testMode
        value = a.getString(R.styleable.QWAdView_testMode);
        // Defaults to false; the parsed value is applied with setTestMode just before init.
        boolean testMode = false;
        if (value != null) {

            try {

                testMode = Boolean.parseBoolean(value.toString());
            } catch (Exception ex) {
                Log.e("QuattroWirelessSDK/2.0", "Invalid testMode value must be true|false : [" + value + "]");
                throw new QWAdViewException("Invalid testMode value must be true|false : [" + value + "]");
            }
        } else {
            Log.d("QuattroWirelessSDK/2.0", "testMode parameter not provided using default value of false");
        }

        value = a.getString(R.styleable.QWAdView_adLayoutBgColor);
        if (value != null) {
            // parse bgColor out as a string in the hex format
            // e.g. #ff000000 = black; #ff0000ff = blue; #ffffffff = white;
            try {
                // Color.parseColor returns an int, so this resolves to the
                // View.setBackgroundColor(int) inherited method and colours the view itself. The
                // Color-typed overload declared below, which writes into the request params, is
                // not the one called.
                this.setBackgroundColor(Color.parseColor(value.toString()));
            } catch (IllegalArgumentException ex) {
                Log.e("QuattroWirelessSDK/2.0",
                        "Invalid bgColor value must be a valid color format as defined by android.graphics.Color.parseColor(String)  : [" + value
                                + "]");
                throw new QWAdViewException(
                        "Invalid bgColor value must be a valid color format as defined by android.graphics.Color.parseColor(String) : [" + value + "]");
            }
        } else {
            this.setBackgroundColor(Color.BLACK);
        }

        // textColor
        value = a.getString(R.styleable.QWAdView_adLayoutTextColor);
        if (value != null) {
            try {

                // Unlike the background, the text colour goes into the request params as an int;
                // yellow is used when the attribute is absent.
                this.setTextColor(Color.parseColor(value.toString()));
            } catch (IllegalArgumentException ex) {
                Log.e("QuattroWirelessSDK/2.0",
                        "Invalid textColor value must be a valid color format as defined by android.graphics.Color.parseColor(String)  : [" + value + "]");
                throw new QWAdViewException(
                        "Invalid textColor value must be a valid color format as defined by android.graphics.Color.parseColor(String) : [" + value + "]");
            }
        } else {
            this.setTextColor(Color.YELLOW);
        }

        // set test mode
        this.setTestMode(testMode);

        // do init
        init(context, listener, startDisplaying);

    }

    /**
     * Shared tail of both constructors. It must run after displayMode and adInterval are set,
     * because it starts the refresher thread from them. The request thread is started even when
     * startDisplaying is false.
     */
    private void init(Context ctxt, AdEventsListener eventsListener, boolean startDisplaying) {
        // activity stays null for a non-Activity context. showNextAd posts through
        // activity.runOnUiThread, and the event dispatcher and the batch service also receive this
        // value.
        if (ctxt instanceof Activity) {
            this.activity = (Activity) ctxt;
        }

        this.mFirstTime = true;
        // expandable ads sync their cookies through the CookieSyncManager, which must exist first
        CookieSyncManager.createInstance(ctxt);
        // Two placeholder children fill slots 0 and 1, so the animator has something to flip
        // between before the first ad arrives.
        this.addView(new EmptyView(ctxt));
        this.addView(new EmptyView(ctxt));

        eventDispatcher = new EventDispatcher(this.activity, eventsListener, false);

        // Hides the placeholders and keeps mFirstTime set, so the first setAdView targets slot 0.
        reset();

        this.startDisplayingAds = startDisplaying;

        // call prepare independent of startDisplayingAds
        prepareAdRequester();

        // autoRotate starts AdRefresherThread; the aged refresher is tried only when that one
        // declines.
        if (!this.prepareAdFetcher()) {
            this.prepareAgeAdRefresher();
        }
    
        setPadding(0, 0, 0, 0);
    }

    public boolean isStartDisplayingAds() {
        return startDisplayingAds;
    }

    /**
     * Maps each animation type to an in and out pair: fade and slide use platform resources, and
     * the other types use this package's own resources. A null or unmatched type leaves the
     * current animations untouched. If loading a resource throws, slide is applied instead.
     */
    public void setAnimationType(Context ctxt, AnimationType type) {
        try {
            if (type == AnimationType.fade) {
                // uses platform default style
                setInAnimation(ctxt, android.R.anim.fade_in);
                setOutAnimation(ctxt, android.R.anim.fade_out);
            } else if (type == AnimationType.slide) {
                // uses platform default slide
                setInAnimation(ctxt, android.R.anim.slide_in_left);
                setOutAnimation(ctxt, android.R.anim.slide_out_right);

            } else if (type == AnimationType.hyperspace) {
                setInAnimation(ctxt, R.anim.hyperspace_in);
                setOutAnimation(ctxt, R.anim.hyperspace_out);

            } else if (type == AnimationType.pushUp) {
                setInAnimation(ctxt, R.anim.push_up_in);
                setOutAnimation(ctxt, R.anim.push_up_out);

            } else if (type == AnimationType.pushLeft) {
                setInAnimation(ctxt, R.anim.push_left_in);
                setOutAnimation(ctxt, R.anim.push_left_out);
            }
        } catch (Exception e) {
            Log.w("QuattroWirelessSDK/2.0", "Unable to set the requested Animation Type:" + type);
            setInAnimation(ctxt, android.R.anim.slide_in_left);
            setOutAnimation(ctxt, android.R.anim.slide_out_right);
        }
    }

    public void testParent() {
        Log.d("QWAdview", "testParent successful");
    }

    public void addMediaType(MediaType mediaType, int count) {
        adRequestParams.addMediaType(mediaType, count);

    }

    public Map<MediaType, Integer> getMediaTypes() {
        return adRequestParams.getMediaTypes();

    }

    public void removeMediaType(MediaType mediaType) {
        adRequestParams.removeMediaType(mediaType);
    }

    /**
     * Marks the view as displaying, makes sure the request thread exists, and then asks it by
     * message to fetch. If the thread's handler is not yet available, getHandler returns null and
     * no message is sent for this call.
     */
    public void displayNextAd() {
        startDisplayingAds = true;
        prepareAdRequester();
        // sending message to service to fetch the ad.
        if (adRequestThread.getHandler() != null) {
            adRequestThread.getHandler().sendEmptyMessage(AD_REQUEST_MSG);
        }
    }

    
    /**
     * remove all views and add Empty view to effectively clear the container
     */
    private void clearViews() {
        // Leaves exactly one EmptyView at index 0, so slot 1 stays empty until setAdView fills it.
        // It runs when the view kind changes, when an interstitial is skipped, and on detach.
        removeAllViews();
        this.addView(new EmptyView(getContext()));
        invalidate();
    }
    
    /**
     * Main method to set the AdView of the ViewAnimator. 
     * @param adWebView the view to display; if null, the default ad or an empty view is shown
     */
    public void setAdView(View adWebView) {
        if (adWebView == null) {
            // fall back to the default ad or an empty view
            if (this.defaultAdView != null) {
                adWebView = this.defaultAdView;
            } else {
                adWebView = new EmptyView(this.getContext());
            }
        } else {
            // Only real ad views report onDisplayAd, using the current _ad; the default or empty
            // fallback reports nothing. Interstitials also get the skip listener, so skipping
            // clears the container.
            if (adWebView instanceof AdInterstitialView) {
                ((AdInterstitialView) adWebView).setSkipListener(interstitialSkipListener);

                eventDispatcher.onDisplayAd(this._ad);
            } else if (adWebView instanceof AdWebView) {
                eventDispatcher.onDisplayAd(this._ad);
            } else if (adWebView instanceof AdExpandableView) {
                eventDispatcher.onDisplayAd(this._ad);
            }
        }

        // rm decides whether the old view can stay alongside the new one. Two web views, two
        // interstitials or two empty views keep both slots. Any other pairing clears everything
        // first, leaving one EmptyView at index 0.
        boolean rm = true;
        View v = getChildAt(mWhichChild);
        if (v != null) {

            // check the type of view. If the view is same as pre-existing, don't remove
            if (adWebView instanceof AdWebView && v instanceof AdWebView) {
                rm = false;
            } else if (adWebView instanceof AdInterstitialView && v instanceof AdInterstitialView) {
                rm = false;
            } else if (adWebView instanceof EmptyView && v instanceof EmptyView) {
                rm = false;
            }

            if (rm) {
                // Removes all the views that are currently being displayed.
                this.clearViews();
            }
        }

        // the new view takes the next slot in place of the view shown before the current one
        if (getChildAt(getNextChildIndex()) != null) {
            // Example from a fresh start: v is the placeholder in slot 0 and the new web view
            // differs, so clearViews leaves one EmptyView. Because mFirstTime is set, the next
            // index is 0, so that EmptyView is removed and the ad goes in at 0. The next web view
            // keeps the slots and is added at index 1; the one after that replaces index 0, and so
            // on.
            removeViewAt(getNextChildIndex());
        }

        LayoutParams lparams = null;
        // if there are no layoutparams for this ad view, then set it to the default of FILL_PARENT, WRAP_CONTENT
        if (adWebView.getLayoutParams() == null) {
            // Missing layout params fall back to full width and content height, the same shape the
            // programmatic constructor gives the animator itself.
            lparams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            super.addView(adWebView, getNextChildIndex(), lparams);
        } else {
            super.addView(adWebView, getNextChildIndex(), adWebView.getLayoutParams());

        }

        // Switching the displayed child runs the in and out animations chosen by setAnimationType.
        this.setDisplayedChild(getNextChildIndex());

        // make sure track the next one
        mWhichChild = getNextChildIndex();
        // From here on getNextChildIndex alternates, because mFirstTime stays false until reset
        // runs again.
        mFirstTime = false;

        if (adWebView instanceof AdInterstitialView) {
            final AdInterstitialView inter = (AdInterstitialView) adWebView;

            // need to do this to bring interstitial to top..
            inter.getParent().bringChildToFront(inter);
        }
        // clean up the previously shown interstitial
        if (v != null) {
            // v was captured before any removal, so it still refers to the previous view even if
            // clearViews detached it. Its cleanup runs only after the new view is in place.
            if (v instanceof AdInterstitialView) {
                ((AdInterstitialView) v).cleanup();
            }
        }

    }

    public void setAdResponse(AdResponse response) {
        adResponse = response;
    }

    /**
     * Returns null unless the current service is a batch service, which exists only after a
     * prepareAd in batch mode with no later setRequestMode call.
     */
    public List<AdResponse> getCachedBatchAds() {
        List<AdResponse> result = null;
        if (adService instanceof BatchAdRequestService) {
            BatchAdRequestService service = (BatchAdRequestService) adService;
            result = service.getAllAds();
        }
        return result;
    }

    /**
     * starts the ad request thread if it is not running yet.
     */
    boolean prepareAdRequester() {
        // Starts the thread only when none exists, so displayNextAd and onAttachedToWindow can
        // both call it; the result is always true.
        if (adRequestThread == null) {

            adRequestThread = new AdRequestThread(this);

            adRequestThread.start();

        }
        return true;
    }

    /**
     * Must follow prepareAd, which fills _ad. The work is posted to the activity's UI thread
     * because it builds and adds views.
     */
    public void showNextAd() {

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                View tempChild = null;
                // avoid unnecessary creation of View by checking for ad field in QWAdView

                if (_ad != null) {
                    // With no ad, tempChild stays null and setAdView falls back to the default or
                    // empty view.
                    tempChild = AdViewFactory.getAdView(getContext(), _ad, eventDispatcher, QWAdView.this);
                } else {
                    Log.d("QuattroWirelessSDK/2.0", "No ad in showNextAd");
                }

                setAdView(tempChild);
                invalidate();
                // Clearing _ad means a second call without a new prepareAd shows the fallback
                // instead of repeating the ad.
                _ad = null;
            }
        });

    }

    /*
     * Hides all children
     */
    public void reset() {
        // make sure the first added view will goto visible at next
        this.mFirstTime = true;
        // Hides every child without removing it and sets mFirstTime again, so the next setAdView
        // writes into slot 0.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child != null) {
                child.setVisibility(View.GONE);
            }
        }
    }

    /**
     * May return null while only one child exists, for example after clearViews.
     */
    public View getNextView() {
        // the next child would be the one that is not 'mWhichChild'
        int which = getNextChildIndex();
        return getChildAt(which);

    }

    // Returns 0 or 1 (i.e. for this animator which child index is next)
    private int getNextChildIndex() {
        // While mFirstTime is true, this call also resets mWhichChild to 0. Afterwards it returns
        // the other slot: 1 when slot 0 was filled last, and 0 otherwise.
        if (this.mFirstTime) {
            this.mWhichChild = 0;
            return this.mWhichChild;
        } else {
            // this should be either 0 or 1.
            return (mWhichChild == 0) ? 1 : 0;
        }
    }

    /**
     * In autoRotate mode every call starts a new thread without checking adRefresher, so callers
     * stop or null-check the old one first, as resetAutoRefresh and onAttachedToWindow do.
     */
    boolean prepareAdFetcher() {
        if (this.displayMode == DisplayMode.autoRotate) {
            adRefresher = new AdRefresherThread(this, this.displayMode, this.adInterval);
            adRefresher.start();
            return true;

        }
        return false;
    }

    /**
     * Mirrors prepareAdFetcher for the aged mode and has the same rule: it starts a new thread on
     * each call that matches the mode.
     */
    boolean prepareAgeAdRefresher() {
        if (this.displayMode == DisplayMode.aged) {
            ageAdRefresher = new AgeAdRefresherThread(this, this.displayMode, this.adInterval);
            ageAdRefresher.start();
            return true;
        }
        return false;

    }

    public String getSiteId() {
        return adRequestParams.getSiteId();
    }

    public void setSiteId(String siteId) {
        adRequestParams.setSiteId(siteId);
    }

    public Placement getPlacement() {
        return adRequestParams.getPlacement();
    }

    public void setPlacement(Placement placement) {
        adRequestParams.setPlacement(placement);
    }

    public int getAdInterval() {
        return adInterval;
    }

    /**
     * Values below 30, including 0 and negative numbers, become 30. Running refresher threads keep
     * the interval they were created with.
     */
    public void setAdInterval(int adInterval) {
        if (adInterval < MIN_INTERVAL) {
            adInterval = MIN_INTERVAL;
        }
        this.adInterval = adInterval;
    }

    public String getDefaultAdImage() {
        return defaultAdImage;
    }

    public void setDefaultAdImage(String defaultAdImage) {
        this.defaultAdImage = defaultAdImage;
    }

    public String getSection() {
        return adRequestParams.getSection();
    }

    public void setSection(String section) {
        adRequestParams.setSection(section);
    }

    public Gender getGender() {
        return adRequestParams.getGender();
    }

    public void setGender(Gender gender) {
        adRequestParams.setGender(gender);
    }

    public Age getAge() {
        return adRequestParams.getAge();
    }

    public void setAge(Age age) {
        adRequestParams.setAge(age);
    }

    public Date getBirthDate() {
        return adRequestParams.getBirthDate();
    }

    public void setBirthDate(Date birthDate) {
        adRequestParams.setBirthDate(birthDate);
    }

    public Income getIncome() {
        return adRequestParams.getIncome();
    }

    public void setIncome(Income income) {
        adRequestParams.setIncome(income);
    }

    public Education getEducation() {
        return adRequestParams.getEducation();
    }

    public void setEducation(Education education) {
        adRequestParams.setEducation(education);
    }

    public Ethnicity getEthnicity() {
        return adRequestParams.getEthnicity();
    }

    public void setEthnicity(Ethnicity ethnicity) {
        adRequestParams.setEthnicity(ethnicity);
    }

    public String getDmaCode() {
        return adRequestParams.getDmaCode();
    }

    public void setDmaCode(String dmaCode) {
        adRequestParams.setDmaCode(dmaCode);
    }

    public String getAreaCode() {
        return adRequestParams.getAreaCode();
    }

    public void setAreaCode(String areaCode) {
        adRequestParams.setAreaCode(areaCode);
    }

    public String getZipCode() {
        return adRequestParams.getZipCode();
    }

    public void setZipCode(String zipCode) {
        adRequestParams.setZipCode(zipCode);
    }

    public String getPublisherId() {
        return this.adRequestParams.getPubId();
    }

    public void setPublisherId(String publisherId) {
        // The id also goes to the static AdApiConfig.setPublisherId, outside this view's own
        // params.
        AdApiConfig.setPublisherId(publisherId);
        this.adRequestParams.setPubId(publisherId);
    }

    public boolean getTestMode() {

        return this.adRequestParams.getTestMode();
    }

    public void setTestMode(boolean testMode) {
        this.adRequestParams.setTestMode(testMode);
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        // Only stores the mode; resetAutoRefresh has to run afterwards for the refresher threads
        // to follow it.
        this.displayMode = displayMode;
    }

    /**
     * If set is called using null parameter, then request mode will be set to single
     * 
     * @param requestMode
     */
    public void setRequestMode(RequestMode requestMode) {
        // A null mode falls back to single. Dropping adService makes the next prepareAd build the
        // service that matches useBatch; with a batch service, this also drops the ads that
        // getCachedBatchAds would have returned.
        if (requestMode == null) {
            Log.e("QuattroWirelessSDK/2.0", "requestMode not provided using single requestMode");
            this.requestMode = RequestMode.single;
            useBatch = false;
        } else {

            if (requestMode == RequestMode.batch) {
                useBatch = true;
            } else {
                useBatch = false;
            }
            this.requestMode = requestMode;
        }
        adService = null;
    }

    public RequestMode getRequestMode() {
        return requestMode;
    }

    public String getEventListenerClassName() {
        return eventListenerClassName;
    }

    public void setEventListenerClassName(String eventListenerClassName) {
        this.eventListenerClassName = eventListenerClassName;
    }

    /**
     * Requests the next Ad from the ad service and notifies the event dispatcher of the outcome.
     */
    public void prepareAd() {
        // auto configure application registration

        if (!AdApiRegistration.isRegistered(this.getContext())) {
            // Registers the application first whenever AdApiRegistration reports it as
            // unregistered.
            AdApiRegistration.registerApplication(this.getContext());
        }

        if (useBatch) {

            if (adService == null) {
                synchronized (this) {

                    // The batch service receives the activity and asks for 5 ads at a time; the
                    // single service is built without arguments.
                    BatchAdRequestService tempService = new BatchAdRequestService(this.activity);

                    // set the size for the batch here
                    tempService.setBatchSize(5);

                    adService = tempService;

                }
            }

        } else {
            if (adService == null) {
                synchronized (this) {
                    adService = new SingleAdRequestService();

                }
            }

        }

        // dispatching onAdRequest event here. This is independent of success/failure
        eventDispatcher.onAdRequest(this.adRequestParams);
        // fetch the ad.
        this.adResponse = adService.getAd(this.adRequestParams);

        // onAdRequest has already fired for this attempt. A null response fires neither success
        // nor failure. A response whose first ad is null reports failure with its status;
        // otherwise _ad keeps the ad for showNextAd.
        if (adResponse != null) {
            this._ad = adResponse.getAd(0);

            if (this._ad != null) {
                eventDispatcher.onAdRequestSuccessful(this.adRequestParams, this._ad);

            } else {
                eventDispatcher.onAdRequestFailed(this.adRequestParams, adResponse.getStatus());
            }
        }

    }

    /*
     * Stops and restarts the refresher threads
     */
    public void resetAutoRefresh() {
        // Stops and drops both refreshers before recreating them, because the prepare methods
        // start new threads without checking. The new threads use the current displayMode and
        // adInterval.
        if (this.ageAdRefresher != null) {
            this.ageAdRefresher.stopThread();
            ageAdRefresher = null;
        }

        if (this.adRefresher != null) {
            adRefresher.stopThread();
            adRefresher = null;
        }

        // preparing fetchers
        if (!this.prepareAdFetcher()) {
            this.prepareAgeAdRefresher();
        }

    }

    /**
     * Rebuilds what onDetachedFromWindow stopped: each refresher is recreated only if it is null
     * and its prepare method starts it only when displayMode matches, and prepareAdRequester
     * restarts the request thread.
     */
    @Override
    protected void onAttachedToWindow() {

        suspendAutoRefresh = false;

        // if for some reason a refresher has not been created, then we should do that now.
        if (this.adRefresher == null) {
            this.prepareAdFetcher();
        }
        if (this.ageAdRefresher == null) {
            this.prepareAgeAdRefresher();
        }

        prepareAdRequester();

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops and nulls all three threads, so a later attach creates fresh ones, then clears the
        // children down to one EmptyView so the old ad views are released.
        if (this.ageAdRefresher != null) {
            ageAdRefresher.stopThread();
            ageAdRefresher = null;
        }

        if (this.adRefresher != null) {
            adRefresher.stopThread();
            adRefresher = null;
        }

        if (this.adRequestThread != null) {
            adRequestThread.stopThread();
            adRequestThread = null;
        }
        // clear the views
        clearViews();

        super.onDetachedFromWindow();
    }

    @Override
    public void dispatchWindowFocusChanged(boolean hasFocus) {
        // The base class passes the focus change to the children first; the flag then follows the
        // new focus state.
        super.dispatchWindowFocusChanged(hasFocus);

        if (!hasFocus) {
            suspendAutoRefresh = true;
        } else {
            suspendAutoRefresh = false;
        }
    }

    /**
     * Pauses whichever refreshers exist. The request thread is not touched, so displayNextAd still
     * works while the refreshers are suspended; resumeRefresherThreads is the counterpart.
     */
    public void suspendRefresherThreads() {

        if (this.ageAdRefresher != null) {
            ageAdRefresher.suspendThread();
        }

        if (this.adRefresher != null) {
            adRefresher.suspendThread();
        }
    }

    public void resumeRefresherThreads() {

        if (this.ageAdRefresher != null) {
            ageAdRefresher.resumeThread();
        }

        if (this.adRefresher != null) {
            adRefresher.resumeThread();
        }
    }

    /**
     * This overload takes a Color object, not an int, so it only stores the value in the request
     * params. The int overload inherited from View, which both constructors call, paints the view
     * instead.
     */
    public void setBackgroundColor(Color bgColor) {

        this.adRequestParams.setBackgroundColor(bgColor);
    }

    public Color getBackgroundColor() {

        return this.adRequestParams.getBackgroundColor();
    }

    /**
     * Stored only in the request params; the view's own drawing is not changed.
     */
    public void setTextColor(int textColor) {

        this.adRequestParams.setTextColor(textColor);
    }

    public String getTextColor() {

        return this.adRequestParams.getTextColor();
    }

    public void setDefaultAd(Drawable defaultImage, String defaultAction) {
        // Builds the fallback view once: later calls are ignored while a default exists, and a
        // null image leaves it unset.
        if ((defaultAdView == null) && (defaultImage != null)) {
            this.defaultAdView = new AdImageView(this.getContext(), defaultImage, defaultAction);
        }
    }

    public AdEventsListener getAdEventsListener() {
        return this.eventDispatcher.getEventListener();

    }

    /**
     * Replaces the listener and sets whether events are delivered on the UI thread; init starts
     * with that flag off.
     */
    public void setAdEventsListener(AdEventsListener listener, boolean runOnUiThread) {
        this.eventDispatcher.setEventListener(listener);
        this.eventDispatcher.setRunOnUIThread(runOnUiThread);
    }

    /**
     * internal inner class used to keep a reference to this view and call clearViews() on it.
     */
    static class InterstitialViewSkipListener implements SkipListener {

        /**
         * Weak, so an interstitial holding this listener does not keep the ad view from being
         * garbage collected.
         */
        private WeakReference<QWAdView> parentViewRef = null;

        public InterstitialViewSkipListener(QWAdView view) {
            this.parentViewRef = new WeakReference<QWAdView>(view);
        }

        /**
         * Does nothing once the view has been collected; otherwise it clears all children, and any
         * exception is logged rather than rethrown.
         */
        public void onSkip() {
            if (this.parentViewRef.get() != null) {
                try {
                    this.parentViewRef.get().clearViews();
                } catch (Exception ex) {
                    Log.e("QuattroWirelessSDK/2.0", ex.getMessage());
                }
            }

        }

    }

}
