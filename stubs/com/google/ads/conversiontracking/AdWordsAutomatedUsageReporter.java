// Stand-in for the AdWords conversion tracking AdWordsAutomatedUsageReporter: records the
// conversion ids it is enabled for in memory.
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdWordsAutomatedUsageReporter {
    public static final Set<String> enabledConversionIds = new LinkedHashSet<String>();

    public static synchronized void enableAutomatedUsageReporting(Context context, String conversionId) {
        enabledConversionIds.add(conversionId);
    }
}
