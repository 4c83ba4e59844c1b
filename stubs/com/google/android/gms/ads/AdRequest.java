// Stand-in for the Google Mobile Ads AdRequest and its Builder: the stand-in ads need nothing from
// the request.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest.Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
