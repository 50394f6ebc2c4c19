/*
 * Performs the app's one-time static set-up: preferences, star thresholds, the stored brains
 * balance, then ads, billing and the cross-promo instance. Later calls return at once because of
 * the initialized flag.
 */
package net.selvovex.mind.skillz;

import android.app.Application;
import android.content.Context;

import net.selvovex.mind.skillz.crosspromo.CrossPromoManager;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.fonts.BillingManager;
import net.selvovex.mind.skillz.fonts.BrainsWallet;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.utils.InterstitialHelper;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * The application named in the manifest. initialize does the static set-ups every screen reads;
 * the first screen runs it through BaseActivity.runStartupChecks.
 */
public class MainApplication extends Application {

    public static boolean initialized;

    /**
     * Synchronized, so two callers cannot both pass the initialized check and run the set-up
     * twice.
     */
    public static synchronized void initialize(Context context) {
        if (initialized) return;
        Context appContext = context.getApplicationContext();
        AppPreferences.init(appContext);
        StarsData.initThresholds();
        BrainsWallet.loadBrains();
        // Failures here are only logged. Exceptions from the three set-ups above are not caught,
        // so they propagate and initialized stays false.
        try {
            InterstitialHelper.initAds(appContext);
            BillingManager.setupBilling(appContext);
            CrossPromoManager.createInstance();
        } catch (Throwable t) {
            Logger.logException(t, "MainApplication initialize");
        }
        // Set even if the ads, billing or cross-promo step threw, so that step is not tried again
        // in this process.
        initialized = true;
    }
}
