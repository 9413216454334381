/*
 * Stand-in for AdMob's com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK), because no
 * registry here serves it. A plain request object, made by its Builder, that AdView.loadAd takes.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
