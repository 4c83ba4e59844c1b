/*
 * Static wrapper around Google Analytics screen and event hits and AdWords conversion reporting.
 * initTracker must run before trackScreenNameHit or trackEvent, because both send through the
 * static tracker it creates, and a later initTracker call replaces that tracker for every caller.
 * The three setters fill static conversion fields that trackConversion reads when it is called.
 * conversionOnResume works on its own and uses the id passed to it, not the stored one.
 */
package com.dalrilio.viz.track;

import android.app.Activity;
import android.util.Log;

import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Collections;
import java.util.Map;

public class TrackerUtil
{
    private final static String TAG = TrackerUtil.class.getSimpleName();
    final static String RF_TEST_GA_TRACKING_ID = "UA-XXXXXXXX-X";

    private static Tracker tracker;
    private static String trackingConversionId;
    private static String trackingLabel;
    /**
     * Defaults to "0", so a conversion reports a zero value unless setTrackingValue is called
     * first.
     */
    private static String trackingValue = "0";

    
    public static void initTracker(Activity activity, String trackingId)
    {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);
        tracker = analytics.newTracker(trackingId);
        // Safe to call here only because tracker was assigned on the line above; this sends the
        // first screen view as soon as the tracker exists.
        TrackerUtil.trackScreenNameHit("Home Screen");
        Log.d(TAG, "INIT GOOGLE ANALYTICS TRACKER");
    }
    
    public static void stopTracker(Activity activity)
    {
        
    }

    public static void trackScreenNameHit(String hitStr)
    {
       // The screen name is set on the tracker itself, so later event hits also carry it until
       // another screen name replaces it.
       tracker.setScreenName(hitStr);
       tracker.send(new HitBuilders.ScreenViewBuilder().build());
       Log.d(TAG, "Track Screen Name: " + hitStr);
    }

    public static void trackEvent(String action, Map<String, String> eventParams)
    {

        // A null map is treated as empty, so the defaults below apply: category "[System]", empty
        // label and no value.
        if ( eventParams == null )
            eventParams = Collections.emptyMap();
        String category = eventParams.containsKey("category") ? eventParams.get("category") : "[System]";
        String label = eventParams.containsKey("label") ? eventParams.get("label") : "";
        Long value = null;
        try {
            // For example "value" = "12" gives 12L; "abc", or a key mapped to null, throws
            // NumberFormatException, which is logged, and the hit is sent without a value.
            value = eventParams.containsKey("value") ? Long.valueOf(eventParams.get("value")) : null;
        } catch ( Exception ex )
        {
            Log.e(TAG, "ERROR parsing event value to number", ex);
        }
        
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label);
        if ( value != null )
            event.setValue(value);
        tracker.send(event.build());

        Log.d(TAG, "Track Event: cat=" + category + " name=" + action + " lbl=" + label + " val=" + value);
    }

    public static void trackConversion(Activity activity)
    {
        // Nothing is reported until setTrackingConversionId has stored a non-null id; the label
        // may still be null at that point.
        if (trackingConversionId != null)
        {
            AdWordsConversionReporter.reportWithConversionId(activity.getApplicationContext(), trackingConversionId, trackingLabel, trackingValue, false);
        }
    }

    public static void conversionOnResume(Activity activity, String conversionId)
    {
        // Register the launching intent's data as referrer and enable
        // automated usage reporting.
        AdWordsConversionReporter.registerReferrer(activity.getApplicationContext(), activity.getIntent().getData());
        AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(activity.getApplicationContext(), conversionId);
    }

    public static void setTrackingConversionId(String id)
    {
        trackingConversionId = id;
    }

    public static void setTrackingLabel(String label)
    {
        trackingLabel = label;
    }

    public static void setTrackingValue(String value)
    {
        trackingValue = value;
    }
}
