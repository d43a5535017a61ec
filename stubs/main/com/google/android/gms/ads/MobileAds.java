// Stand-in for Google Mobile Ads, an ad service that can't be had here. It serves ads from this
// machine: an ad loads when the service has one to fill (fill), else the load fails with no fill.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static String appId = null;
    public static boolean fill = true;

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }
}
