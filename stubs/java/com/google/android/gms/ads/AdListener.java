/*
 * Stand-in for AdMob's com.google.android.gms.ads.AdListener (Google Mobile Ads SDK), because no
 * registry here serves it. The callbacks an AdView gives; they do nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
