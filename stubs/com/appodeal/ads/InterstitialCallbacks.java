// Stand-in for the Appodeal ads SDK, which cannot be had here: caching succeeds, showing calls the app's callbacks; nothing is fetched.
package com.appodeal.ads;

public interface InterstitialCallbacks {
    void onInterstitialLoaded(boolean isPrecache);

    void onInterstitialFailedToLoad();

    void onInterstitialShown();

    void onInterstitialClicked();

    void onInterstitialClosed();
}
