// Stand-in for the Appodeal ads SDK, which cannot be had here: caching succeeds, showing calls the app's callbacks; nothing is fetched.
package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Appodeal {

    public static final int INTERSTITIAL = 3;

    private static InterstitialCallbacks interstitialCallbacks;
    private static boolean interstitialLoaded;

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static boolean isLoaded(int adTypes) {
        return (adTypes & INTERSTITIAL) != 0 && interstitialLoaded;
    }

    public static void cache(Activity activity, int adTypes) {
        if ((adTypes & INTERSTITIAL) == 0) {
            return;
        }
        // Caching always succeeds here after one main-thread post, with nothing fetched, unlike
        // Appodeal, which can fail to load.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                interstitialLoaded = true;
                if (interstitialCallbacks != null) {
                    interstitialCallbacks.onInterstitialLoaded(false);
                }
            }
        });
    }

    /** Shows the cached interstitial: it is reported shown, then closed. */
    public static boolean show(Activity activity, int adTypes) {
        if (!isLoaded(adTypes)) {
            return false;
        }
        interstitialLoaded = false;
        final InterstitialCallbacks callbacks = interstitialCallbacks;
        if (callbacks != null) {
            callbacks.onInterstitialShown();
            // Closed follows shown right away with nothing on screen, whereas Appodeal reports it
            // when the user dismisses the ad.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onInterstitialClosed();
                }
            });
        }
        return true;
    }
}
