/*
 * Stand-in for AdMob's com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK), because no
 * registry here serves it. There is no ad service: initialize only accepts the call.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
