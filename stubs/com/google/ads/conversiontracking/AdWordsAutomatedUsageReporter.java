// Stand-in for the AdWords conversion tracking AdWordsAutomatedUsageReporter: logs the conversion
// ids it is enabled for.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsAutomatedUsageReporter {
    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
        Log.i("AdWordsAutomatedUsageReporter", "automated usage reporting enabled for " + conversionId);
    }
}
