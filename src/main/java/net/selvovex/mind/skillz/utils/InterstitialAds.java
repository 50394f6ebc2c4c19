/*
 * Decides when to show an Appodeal interstitial and shows it, calling back when the user can
 * continue. A static counter, advanced by incrementAdCounter, is checked by shouldShowInterstitial
 * against one of two schedules. showInterstitial either shows a loaded ad or requests one to be
 * cached and lets the caller continue at once. A single shared InterstitialListener, installed by
 * registerCallbacks, holds the dismiss callback of the ad being shown and runs it on close.
 */
package net.selvovex.mind.skillz.utils;

import android.app.Activity;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;

import net.selvovex.mind.skillz.fonts.BillingManager;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.utils.Callbacks.DismissCallback;

public class InterstitialAds {

    /**
     * Advanced only by incrementAdCounter, and reset to 0 in one branch of shouldShowInterstitial.
     */
    private static int adCounter = 0;

    private static final InterstitialListener callbacks = new InterstitialListener();

    private static int closedCount = 0;

    public static void registerCallbacks() {
        Appodeal.setInterstitialCallbacks(callbacks);
    }

    public static boolean shouldShowInterstitial() {
        // Needs ads enabled in BillingManager and a network; otherwise the result is false
        // whatever the counter.
        if (BillingManager.shouldShowAds() && AppUtils.NetworkUtils.isNetworkAvailable()) {
            if (StarsData.isUnlocked(20)) {
                // 0 is already a multiple of 3, so this is true for 0, 3, 6, 8, 9, 12, 15, 16, 18
                // and so on.
                return adCounter % 3 == 0 ||
                        adCounter == 0 ||
                        adCounter % 8 == 0;
            } else {
                // Fixed schedule: gaps of 3 up to 15, then 4, 4 and 3.
                if (adCounter == 3 ||
                        adCounter == 6 ||
                        adCounter == 9 ||
                        adCounter == 12 ||
                        adCounter == 15 ||
                        adCounter == 19 ||
                        adCounter == 23 ||
                        adCounter == 26) {
                    return true;
                }
                else if (adCounter > 28) {
                    // Past 28 the counter restarts at 0 and this call shows an ad, so the schedule
                    // repeats.
                    adCounter = 0;
                    return true;
                }
            }
        }
        return false;
    }

    public static void showInterstitial(Activity activity, DismissCallback dismissCallback) {
        showOrCache(activity, dismissCallback);
    }

    private static void showOrCache(Activity activity, DismissCallback dismissCallback) {
        try {
            // With nothing loaded, the callback runs at once so the caller moves on, and a load is
            // requested for a later call.
            if (!Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                if (dismissCallback != null) {
                    dismissCallback.onDismissed();
                }
                Appodeal.cache(activity, Appodeal.INTERSTITIAL);
            } else {
                // Stored before show so onInterstitialClosed finds this ad's callback; it stays
                // stored until the next shown ad replaces it.
                callbacks.dismissCallback = dismissCallback;
                Appodeal.show(activity, Appodeal.INTERSTITIAL);
            }
        } catch (Throwable e) {
            Logger.logException(e, "showInterstitial()");
        }

    }

    public static void incrementAdCounter() {
        adCounter++;
    }

    /**
     * Shared by every show, so it keeps only the most recent callback.
     */
    private static final class InterstitialListener implements InterstitialCallbacks {
        private DismissCallback dismissCallback;

        @Override
        public void onInterstitialLoaded(boolean isPrecache) {
            logEvent("onInterstitialLoaded");
        }

        @Override
        public void onInterstitialFailedToLoad() {
            logEvent("onInterstitialFailedToLoad");
        }

        @Override
        public void onInterstitialShown() {
            logEvent("onInterstitialShown");
        }

        @Override
        public void onInterstitialClicked() {
            logEvent("onInterstitialClicked");
        }

        // Called when interstitial is closed
        @Override
        public void onInterstitialClosed() {
            // Runs the stored callback; an error thrown inside it is logged, not rethrown.
            try {
                logEvent("onInterstitialClosed");
                closedCount++;
                if (dismissCallback != null) {
                    dismissCallback.onDismissed();
                }
            } catch (Throwable e) {
                Logger.logException(e, "onInterstitialClosed NewAdsManager");
            }

        }

        void logEvent(String event) {
            Logger.logTrace(event);
        }
    }

}
