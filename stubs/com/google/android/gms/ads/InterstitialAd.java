// Stand-in for the Google Mobile Ads InterstitialAd: loadAd reports onAdLoaded to its listener
// on the main thread.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String unitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        AdListener.postAdLoaded(adListener);
    }
}
