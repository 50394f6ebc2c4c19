// Stand-in for Google Mobile Ads (AdMob), which cannot be had here: loading succeeds, showing calls the app's callbacks; nothing is fetched.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
