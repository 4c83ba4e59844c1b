// Stand-in for the AdWords conversion tracking AdWordsConversionReporter: records its calls in
// memory instead of reporting them.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class AdWordsConversionReporter {
    /** One entry per report: conversion id, label, value and "repeatable" flag. */
    public static final List<String[]> reports = new ArrayList<String[]>();
    public static final List<Uri> referrers = new ArrayList<Uri>();

    public static synchronized void reportWithConversionId(Context context, String conversionId, String label, String value, boolean repeatable) {
        reports.add(new String[] { conversionId, label, value, String.valueOf(repeatable) });
    }

    /** Records the referrer; false when there is none. */
    public static synchronized boolean registerReferrer(Context context, Uri referrer) {
        if (referrer == null) {
            return false;
        }
        referrers.add(referrer);
        return true;
    }
}
