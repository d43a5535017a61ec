// Stand-in for Google Mobile Ads' interstitial ad (see MobileAds). loadAd answers later on the
// main looper, as the real service does; show opens the ad and the user closes it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    public static int loads = 0;
    public static int shows = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    /**
     * The id is ignored, so loadAd works without one; the SDK throws if loadAd comes first.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loads++;
        final boolean filled = MobileAds.fill;
        handler.post(new Runnable() {
            public void run() {
                loaded = filled;
                if (listener == null) return;
                if (filled) listener.onAdLoaded();
                else listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        shows++;
        final AdListener shown = listener;
        if (shown == null) return;
        shown.onAdOpened();
        handler.post(new Runnable() {
            public void run() {
                shown.onAdClosed();
            }
        });
    }
}
