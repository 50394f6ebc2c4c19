/*
 * Manages one preloaded full-screen ad held in a static field. initAds starts the ads SDK and
 * loads the first ad. shouldShowAd decides from purchase state, connectivity, a star unlock and a
 * counter the caller advances whether a show is due. showInterstitial displays the loaded ad, or,
 * if none is ready, releases the caller at once and starts a load. A shown ad is dropped once it
 * closes or fails to show, so the next show waits for a fresh load.
 */
package net.selvovex.mind.skillz.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import net.selvovex.mind.skillz.fonts.BillingManager;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.utils.Callbacks.DismissCallback;

public class InterstitialHelper {

    /**
     * Counts show attempts; it rises before show() is called, so a display that fails is counted
     * too.
     */
    public static int adShownCount = 0;


    /**
     * Only incrementCounter raises it, and shouldShowAd reads it and may reset it to zero.
     */
    private static int showCounter = 0;

    public static void incrementCounter() {
        showCounter++;
    }

    private static InterstitialAd interstitialAd;

    public static void initAds(Context context) {
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        InterstitialAdLoadCallback interstitialAdLoadCallback = new InterstitialAdLoadCallback() {

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                super.onAdLoaded(ad);
                // The loaded ad is stored for showAd. A failed load leaves the field as it was, so
                // showAd finds it null and starts another load.
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }
        };


        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(context,
                "ca-app-pub-0000000000000000/0000000000",
                adRequest,
                interstitialAdLoadCallback);


    }

    /**
     * With star 20 unlocked an ad is due at multiples of 3 or 8 (0, 3, 6, 8, 9, 12, 15, 16, 18,
     * ...); otherwise it is due at 3, 5, 8, 10, 13, 16, 18 and 20. The reset assignment comes last
     * in the OR and also yields true, so reaching 23 shows an ad. It runs only when the purchase
     * and network checks pass and the star is locked.
     */
    public static boolean shouldShowAd() {
        // once the counter passes 22 it restarts from zero
        return BillingManager.shouldShowAds() && AppUtils.NetworkUtils.isNetworkAvailable() && (StarsData.isUnlocked(20)?
                            showCounter % 3 == 0 || showCounter == 0 || showCounter % 8 == 0 :
                          showCounter == 3 || showCounter == 5 || showCounter == 8 || showCounter == 10 || showCounter == 13 || showCounter == 16 || showCounter == 18 || showCounter == 20 || (showCounter > 22 && (showCounter = 0) == 0));
    }

    public static void showInterstitial(final Activity activity, DismissCallback adCloseListener) {
        showAd(activity,adCloseListener);
    }


    private static void showAd(Activity activity, DismissCallback adCloseListener) {
        try {

            // With no ad ready the caller is released immediately so its flow goes on, and a load
            // starts for a later call.
            if (interstitialAd == null) {
                if (adCloseListener != null)
                    adCloseListener.onDismissed();

                InterstitialAdLoadCallback interstitialAdLoadCallback = new InterstitialAdLoadCallback() {

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        super.onAdLoaded(ad);
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                    }
                };


                AdRequest adRequest = new AdRequest.Builder().build();

                InterstitialAd.load(activity,
                        "ca-app-pub-0000000000000000/0000000000",
                        adRequest,
                        interstitialAdLoadCallback);

                return;
            }

            // The spent ad is dropped and the caller released when the player closes it.
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    interstitialAd = null;
                    if (adCloseListener != null)
                        adCloseListener.onDismissed();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // A show that fails drops the ad and releases the caller as a dismissal does.
                    onAdDismissedFullScreenContent();
                }
            });
            adShownCount++;
            interstitialAd.show(activity);
        } catch (Throwable t) {
            Logger.logException(t, "showInterstitial()");
        }

    }


}
