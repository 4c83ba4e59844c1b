// Stand-in for the AdWords conversion tracking AdWordsConversionReporter: logs its calls instead
// of reporting them.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class AdWordsConversionReporter {
    private static final String TAG = "AdWordsConversionReporter";

    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean repeatable) {
        Log.i(TAG, "conversion " + conversionId + " label=" + label + " value=" + value + " repeatable=" + repeatable);
    }

    /** Logs the referrer; false when there is none. */
    public static boolean registerReferrer(Context context, Uri referrer) {
        if (referrer == null) {
            return false;
        }
        Log.i(TAG, "referrer " + referrer);
        return true;
    }
}
