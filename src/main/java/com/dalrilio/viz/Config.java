package com.dalrilio.viz;

import android.content.Context;

import com.dalrilio.viz.cache.BitmapCache;
import com.dalrilio.viz.cache.TextCache;

import java.util.Timer;

/**
 * App-wide shared objects: the timer that timer widgets schedule on, the text cache of data
 * providers and the bitmap cache of image widgets. init(Context) runs when the activity starts.
 */
public class Config {
    /** Age and size the bitmap cache is trimmed to when memory runs low. */
    public static final long BITMAP_CACHE_MAX_AGE = 24L * 60 * 60 * 1000;
    public static final long BITMAP_CACHE_MAX_BYTES = 4L * 1024 * 1024;

    private static Context sContext;
    private static Timer sTimer;
    private static TextCache sTextCache;
    private static BitmapCache sBitmapCache;

    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext();
        sBitmapCache = null;
    }

    public static synchronized TextCache getTextCache() {
        if (sTextCache == null) {
            sTextCache = new TextCache();
        }
        return sTextCache;
    }

    public static synchronized BitmapCache getBitmapCache() {
        if (sBitmapCache == null) {
            sBitmapCache = new BitmapCache(sContext);
        }
        return sBitmapCache;
    }

    public static synchronized Timer getTimer() {
        if (sTimer == null) {
            sTimer = new Timer("RFTimer", true);
        }
        return sTimer;
    }
}
