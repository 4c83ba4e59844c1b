// Stand-in for the Google Mobile Ads AdListener: callbacks with empty defaults.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) { }
    public void onAdLoaded() { }
    public void onAdOpened() { }
    public void onAdClosed() { }
    public void onAdLeftApplication() { }

    /** What loadAd does in the stand-ins: tells the listener on the main thread that the ad loaded. */
    static void postAdLoaded(final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }
}
