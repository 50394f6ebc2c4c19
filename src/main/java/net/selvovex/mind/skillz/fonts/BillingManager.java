/*
 * Wraps the anjlab BillingProcessor for in-app purchases. It loads product prices, credits bought
 * brain packs to BrainsWallet, and records the no-ads and unlock-all-levels entitlements.
 * setupBilling creates a client whose initialization triggers a price query; that query fills
 * skuPrices and re-checks both entitlements. initBilling creates a client bound to an Activity
 * that, once ready, credits and consumes any owned brain packs and then handles new purchases with
 * dialogs. Both replace the single static billingClient, so whichever ran last serves purchase and
 * ownership calls until destroyBilling releases it.
 */
package net.selvovex.mind.skillz.fonts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.BillingProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.selvovex.mind.skillz.BaseActivity;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.multiplayer.googleplay.GoogleApiManager;
import net.selvovex.mind.skillz.utils.Dialogs;
import net.selvovex.mind.skillz.utils.Logger;

public class BillingManager {

    /**
     * Response handler for the most recent product-details query; each query method assigns a new
     * one here before sending its request.
     */
    private static BillingProcessor.ISkuDetailsResponseListener skuListener;
    /**
     * Maps a product id to a (price text, priceLong) pair. It is null until the first details
     * response arrives, and any requested id missing from that response maps to a null pair.
     */
    private static HashMap<String, Pair<String, Long>> skuPrices;

    /**
     * Loaded from the SHOW_ADS preference in setupBilling and only ever set to false afterwards,
     * when the no-ads product is bought or found owned.
     */
    private static boolean showAds;

    /**
     * Loaded from the UNLOCK_ALL_LEVELS preference in setupBilling and set to true when the unlock
     * product is bought or found owned.
     */
    public static boolean unlockAllLevels;
    /**
     * Counts shouldShowAds calls made while skusLoaded is false; it is reset to 0 once it passes
     * 7.
     */
    private static int retryCount;

    /**
     * Null before setup and after destroyBilling; replaced by each call to setupBilling or
     * initBilling.
     */
    private static BillingProcessor billingClient;

    /**
     * Set to true only in storeSkuDetails and never reset in this class.
     */
    private static boolean skusLoaded;

    /**
     * Called from setupBilling's initialization callback; it just forwards to requestSkuDetails.
     */
    static void reloadSkus() {
        requestSkuDetails();
    }

    /**
     * Credits owned brain packs that were not yet consumed. It queries details for the same eleven
     * ids used for pricing. For each returned detail that is one of the five brain packs and that
     * the client reports as purchased, it adds the pack's count, requests consumption and shows a
     * success dialog. Only ids present in the details response are examined.
     */
    private static void consumePendingPurchases(final Activity hostActivity) {
        try {
            // Runs once the details arrive. It does not store prices, so skuPrices is not touched
            // on this path.
            skuListener = new BillingProcessor.ISkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(List<SkuDetails> details) {
                    // Passed to every consume call made for this response; neither outcome changes
                    // any state here.
                    BillingProcessor.IPurchasesResponseListener purchaseListener = new BillingProcessor.IPurchasesResponseListener() {
                        @Override
                        public void onPurchasesSuccess() {

                        }

                        @Override
                        public void onPurchasesError() {

                        }
                    };
                    // Each detail is tested against all five pack ids, and at most one can match.
                    // Each pack has its own try block, so an exception for one pack is logged
                    // without skipping the others.
                    for (SkuDetails skuDetail : details) {
                        // Ownership is checked before the id comparison, so isPurchased runs for
                        // this pack on every detail in the list.
                        if (billingClient.isPurchased("buy_10_brainz") &&
                                skuDetail.productId.equals("buy_10_brainz")) {
                            // The balance is credited before consumption is requested, and the
                            // credit stands whatever the consume call later reports.
                            try {
                                //Success!
                                BrainsWallet.addBrains(10);

                                //Consume this purchase
                                billingClient.consumePurchaseAsync("buy_10_brainz", purchaseListener);

                                String message = "";
                                // The format string gets the pack size as its only argument; the
                                // empty prefix adds nothing to the text.
                                message += String.format(hostActivity.getString(R.string.purchase_success_you_bought_format), 10);

                                Dialogs.showMessageDialog(hostActivity, hostActivity.getString(R.string.purchase_success), message);

                            } catch (Throwable e) {
                                Logger.logException(e, "Exception consuming buy_10_brainz");
                            }
                        }
                        // Example: for a detail with productId buy_50_brainz that isPurchased
                        // reports as owned, this block adds 50 brains, requests consumption of
                        // buy_50_brainz and shows the message formatted with 50.
                        if (billingClient.isPurchased("buy_50_brainz") &&
                                skuDetail.productId.equals("buy_50_brainz")) {
                            try {
                                //Success!
                                BrainsWallet.addBrains(50);

                                //Consume this purchase
                                billingClient.consumePurchaseAsync("buy_50_brainz", purchaseListener);

                                String message = "";
                                message += String.format(hostActivity.getString(R.string.purchase_success_you_bought_format), 50);

                                Dialogs.showMessageDialog(hostActivity, hostActivity.getString(R.string.purchase_success), message);

                            } catch (Throwable e) {
                                Logger.logException(e, "Exception consuming buy_50_brainz");
                            }
                        }
                        if (billingClient.isPurchased("buy_100_brainz") &&
                                skuDetail.productId.equals("buy_100_brainz")) {
                            try {
                                //Success!
                                BrainsWallet.addBrains(100);

                                //Consume this purchase
                                billingClient.consumePurchaseAsync("buy_100_brainz", purchaseListener);

                                String message = "";
                                message += String.format(hostActivity.getString(R.string.purchase_success_you_bought_format), 100);

                                Dialogs.showMessageDialog(hostActivity, hostActivity.getString(R.string.purchase_success), message);

                            } catch (Throwable e) {
                                Logger.logException(e, "Exception consuming buy_100_brainz");
                            }
                        }
                        if (billingClient.isPurchased("buy_500_brainz") &&
                                skuDetail.productId.equals("buy_500_brainz")) {
                            try {
                                //Success!
                                BrainsWallet.addBrains(500);

                                //Consume this purchase
                                billingClient.consumePurchaseAsync("buy_500_brainz", purchaseListener);

                                String message = "";
                                message += String.format(hostActivity.getString(R.string.purchase_success_you_bought_format), 500);

                                Dialogs.showMessageDialog(hostActivity, hostActivity.getString(R.string.purchase_success), message);

                            } catch (Throwable e) {
                                Logger.logException(e, "Exception consuming buy_500_brainz");
                            }
                        }
                        // Largest pack; same steps as above with a count of 1000.
                        if (billingClient.isPurchased("buy_1000_brainz") &&
                                skuDetail.productId.equals("buy_1000_brainz")) {
                            try {
                                //Success!
                                BrainsWallet.addBrains(1000);

                                //Consume this purchase
                                billingClient.consumePurchaseAsync("buy_1000_brainz", purchaseListener);

                                String message = "";
                                message += String.format(hostActivity.getString(R.string.purchase_success_you_bought_format), 1000);

                                Dialogs.showMessageDialog(hostActivity, hostActivity.getString(R.string.purchase_success), message);

                            } catch (Throwable e) {
                                Logger.logException(e, "Exception consuming buy_1000_brainz");
                            }
                        }

                    }
                }

                @Override
                public void onSkuDetailsError(String str) {

                }
            };

            // The loop above can only credit a pack whose id is in this list; the other ids are
            // requested here but not acted on.
            ArrayList<String> skus = new ArrayList<>();
            {
                skus.add("brains_test");
                skus.add("buy_10_brainz");
                skus.add("buy_50_brainz");
                skus.add("buy_100_brainz");
                skus.add("buy_500_brainz");
                skus.add("buy_1000_brainz");
                skus.add("buy_no_ads");
                skus.add("buy_unlock_all_levels");
                skus.add("promo_buy_500_brainz");
                skus.add("promo_buy_1000_brainz");
                skus.add("promo_buy_no_ads");
            }

            // The request is asynchronous, so any crediting happens after this method has
            // returned.
            billingClient.getPurchaseListingDetailsAsync(skus, skuListener);
        } catch (Throwable e) {
            // Also catches the failure raised when billingClient is still null.
            Logger.logException(e, "Exception consuming");
        }
    }

    /**
     * Releases the client if there is one, then clears the field even if release threw, so later
     * calls see null.
     */
    public static void destroyBilling() {
        try {
            if (billingClient != null)
                billingClient.release();
        } catch (Throwable e) {
            Logger.logException(e, "Exception onDestroy IAB");
        }
        billingClient = null;
    }

    /**
     * Creates a client whose handler only acts on initialization, by requesting prices. It first
     * reloads both entitlement flags from preferences, so shouldShowAds answers from stored state
     * before any response arrives. It takes any Context, which lets shouldShowAds pass the context
     * held by AppPreferences.
     */
    public static void setupBilling(final Context hostActivity) {
        try {
            // When nothing is stored, ads default to on and levels to locked.
            showAds = AppPreferences.getBooleanOrDefault("SHOW_ADS", true);
			BillingManager.unlockAllLevels = AppPreferences.getBooleanOrDefault("UNLOCK_ALL_LEVELS", false);
            billingClient = new BillingProcessor(hostActivity,
                    "YOUR_GOOGLE_PLAY_LICENSE_KEY",
                    new BillingProcessor.IBillingHandler() {

                        @Override
                        public void onBillingInitialized() {
                            // Fires after initialize() has connected; the price query needs a
                            // ready client.
                            reloadSkus();
                        }

                        @Override
                        public void onPurchaseHistoryRestored() {

                        }

                        @Override
                        public void onProductPurchased(String productId, PurchaseInfo details) {

                        }

                        @Override
                        public void onBillingError(int errorCode, Throwable error) {

                        }
                    });
            // Nothing is queried until onBillingInitialized fires.
            billingClient.initialize();
        } catch (Throwable e) {
            Logger.logException(e, "Exception starting setup IAB");
        }
    }

    /**
     * Returns the field itself, not a copy. It is null until storeSkuDetails has run, and
     * individual values may be null.
     */
    public static HashMap<String, Pair<String, Long>> getSkuPrices(){
        return skuPrices;
    }

    /**
     * Creates an Activity-bound client. Once ready, its handler credits pending brain packs, and
     * it then processes each new purchase by crediting or flagging the product, syncing and
     * refreshing the screen.
     */
    public static void initBilling(final Activity hostActivity, Dialog dialog) {
        try {
            billingClient = new BillingProcessor(hostActivity,
                "YOUR_GOOGLE_PLAY_LICENSE_KEY",
                new BillingProcessor.IBillingHandler() {

                    @Override
                    public void onBillingInitialized() {
                        // Runs on every initialization, so packs still owned from an earlier
                        // session are credited here.
                        consumePendingPurchases(hostActivity);
                    }

                    @Override
                    public void onProductPurchased(final String sku, PurchaseInfo details) {
                        String message = "mydebug onProductPurchased " + sku;
                        // Passed to whichever consume call the matching branch makes.
                        BillingProcessor.IPurchasesResponseListener purchaseListener = new BillingProcessor.IPurchasesResponseListener() {
                            @Override
                            public void onPurchasesSuccess() {

                            }

                            @Override
                            public void onPurchasesError() {

                            }
                        };
                        // Brain packs are credited and then consumed so they can be bought again.
                        // No-ads and unlock are not consumed; they are only flagged and persisted,
                        // and storeSkuDetails re-derives them from ownership later. Example: sku
                        // buy_100_brainz adds 100 brains, requests consumption and shows the
                        // message formatted with 100.
                        if ("buy_10_brainz".equals(sku)) {
                            //Success!
                            BrainsWallet.addBrains(10);

                            //Consume this purchase
                            billingClient.consumePurchaseAsync("buy_10_brainz", purchaseListener);

                            String message2 = "";
                            message2 += String.format(hostActivity.getString(R.string.purchase_success_you_bought_format), 10);

                            Dialogs.showMessageDialog(hostActivity, hostActivity.getString(R.string.purchase_success), message2);
                        } else if ("buy_50_brainz".equals(sku)) {
                            //Success!
                            BrainsWallet.addBrains(50);

                            //Consume this purchase
                            billingClient.consumePurchaseAsync("buy_50_brainz", purchaseListener);

                            String message2 = "";
                            message2 += String.format(hostActivity.getString(R.string.purchase_success_you_bought_format), 50);

                            Dialogs.showMessageDialog(hostActivity, hostActivity.getString(R.string.purchase_success), message2);
                        } else if ("buy_100_brainz".equals(sku)) {
                            //Success!
                            BrainsWallet.addBrains(100);

                            //Consume this purchase
                            billingClient.consumePurchaseAsync("buy_100_brainz", purchaseListener);

                            String message2 = "";
                            message2 += String.format(hostActivity.getString(R.string.purchase_success_you_bought_format), 100);

                            Dialogs.showMessageDialog(hostActivity, hostActivity.getString(R.string.purchase_success), message2);
                        } else if ("buy_500_brainz".equals(sku)) {
                            //Success!
                            BrainsWallet.addBrains(500);

                            //Consume this purchase
                            billingClient.consumePurchaseAsync("buy_500_brainz", purchaseListener);

                            String message2 = "";
                            message2 += String.format(hostActivity.getString(R.string.purchase_success_you_bought_format), 500);

                            Dialogs.showMessageDialog(hostActivity, hostActivity.getString(R.string.purchase_success), message2);
                        } else if ("buy_1000_brainz".equals(sku)) {
                            //Success!
                            BrainsWallet.addBrains(1000);

                            //Consume this purchase
                            billingClient.consumePurchaseAsync("buy_1000_brainz", purchaseListener);

                            String message2 = "";
                            message2 += String.format(hostActivity.getString(R.string.purchase_success_you_bought_format), 1000);

                            Dialogs.showMessageDialog(hostActivity, hostActivity.getString(R.string.purchase_success), message2);
                        } else if ("buy_no_ads".equals(sku)) {
                            //Remove Ads
                            showAds = false;
                            // Persisted so that setupBilling restores the flag on the next start
                            // without waiting for a query.
                            AppPreferences.saveBooleanAsync("SHOW_ADS", false);
                            Dialogs.showMessageDialog(hostActivity, hostActivity.getString(R.string.purchase_success), hostActivity.getString(R.string.purchase_success_removed_ads));
                        } else if ("buy_unlock_all_levels".equals(sku)) {
                            //Unlocking all levels
                            unlockAllLevels = true;
                            AppPreferences.saveBooleanAsync("UNLOCK_ALL_LEVELS", true);
                            Dialogs.showMessageDialog(hostActivity, hostActivity.getString(R.string.purchase_success), hostActivity.getString(R.string.purchase_success_unlock_levels));
                        } else {
                            // An unrecognized id only gets this dialog; returning here skips the
                            // sync and refresh below.
                            Dialogs.showMessageDialog(hostActivity, "Wrong Product", "We don't match what you bought..");
                            return;
                        }
                        // Reached after any recognized product, so the new totals are pushed when
                        // the Google API connection is up.
                        if (GoogleApiManager.isConnected()) {
                            GoogleApiManager.submitStarsAndBrainsIfNeeded();
                        }
                        // Refreshes the calling screen so the new balance or unlocked content
                        // shows. Any exception from the refresh is swallowed and cannot escape the
                        // purchase callback.
                        if (hostActivity instanceof BaseActivity) {
                            try {
                                ((BaseActivity) hostActivity).onContentRefresh();
                            } catch (Throwable ignore) {
                                //Ignore
                            }
                        }
                    }

                    @Override
                    public void onPurchaseHistoryRestored() {

                    }

                    @Override
                    public void onBillingError(int errorCode, Throwable error) {
                        String message = "mydebug onBillingError " + errorCode;
                    }
                });
            // Pending credits and purchase handling start only after this connects.
            billingClient.initialize();
        } catch (Throwable e) {
            Logger.logException(e, "Exception setuping the mHelper");
        }
    }

    /**
     * Reports every activity result as handled, whatever its codes.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return true;
    }

    /**
     * Turns a details response into a fresh skuPrices map and re-applies the entitlements. Each of
     * the eleven known ids gets a (priceText, priceLong) pair. Ids absent from the response keep a
     * null pair, and if an id appears twice the later detail wins.
     */
    private static void storeSkuDetails(List<SkuDetails> details){
        Pair<String, Long> brainsTestDetails = null;
        Pair<String, Long> buy10BrainzDetails = null;
        Pair<String, Long> buy50BrainzDetails = null;
        Pair<String, Long> buy100BrainzDetails = null;
        Pair<String, Long> buy500BrainzDetails = null;
        Pair<String, Long> buy1000BrainzDetails = null;
        Pair<String, Long> noAdsDetails = null;
        Pair<String, Long> unlockAllLevelsDetails = null;
        Pair<String, Long> promo500 = null;
        Pair<String, Long> promo1000 = null;
        Pair<String, Long> promoNoAds = null;

        for (SkuDetails skuDetail : details) {
            if (skuDetail.productId.equals("buy_10_brainz"))
                buy10BrainzDetails = new Pair<>(skuDetail.priceText, skuDetail.priceLong);
            if (skuDetail.productId.equals("brains_test"))
                brainsTestDetails = new Pair<>(skuDetail.priceText, skuDetail.priceLong);
            if (skuDetail.productId.equals("buy_50_brainz"))
                buy50BrainzDetails = new Pair<>(skuDetail.priceText, skuDetail.priceLong);
            if (skuDetail.productId.equals("buy_100_brainz"))
                buy100BrainzDetails = new Pair<>(skuDetail.priceText, skuDetail.priceLong);
            if (skuDetail.productId.equals("buy_500_brainz"))
                buy500BrainzDetails = new Pair<>(skuDetail.priceText, skuDetail.priceLong);
            if (skuDetail.productId.equals("buy_1000_brainz"))
                buy1000BrainzDetails = new Pair<>(skuDetail.priceText, skuDetail.priceLong);
            if (skuDetail.productId.equals("buy_no_ads"))
                noAdsDetails = new Pair<>(skuDetail.priceText, skuDetail.priceLong);
            if (skuDetail.productId.equals("buy_unlock_all_levels"))
                unlockAllLevelsDetails = new Pair<>(skuDetail.priceText, skuDetail.priceLong);
            if (skuDetail.productId.equals("promo_buy_500_brainz"))
                promo500 = new Pair<>(skuDetail.priceText, skuDetail.priceLong);
            if (skuDetail.productId.equals("promo_buy_1000_brainz"))
                promo1000 = new Pair<>(skuDetail.priceText, skuDetail.priceLong);
            if (skuDetail.productId.equals("promo_buy_no_ads"))
                promoNoAds = new Pair<>(skuDetail.priceText, skuDetail.priceLong);
        }

        // The two flags are decided by ownership, not by the response contents. Here they are only
        // ever switched on, never off, and each is persisted asynchronously.
        if (billingClient.isPurchased("buy_no_ads")) {
            //Remove Ads
            showAds = false;
            AppPreferences.saveBooleanAsync("SHOW_ADS", false);
        }
        if (billingClient.isPurchased("buy_unlock_all_levels")) {
            //Unlocking all levels
            unlockAllLevels = true;
            AppPreferences.saveBooleanAsync("UNLOCK_ALL_LEVELS", true);
        }

        // Marks that a response has arrived, which stops the retry counting in shouldShowAds.
        skusLoaded = true;
        // A new map replaces the old one, so a caller still holding the previous map keeps the old
        // prices.
        skuPrices = new HashMap<>();
        skuPrices.put("brains_test", brainsTestDetails);
        skuPrices.put("buy_10_brainz", buy10BrainzDetails);
        skuPrices.put("buy_50_brainz", buy50BrainzDetails);
        skuPrices.put("buy_100_brainz", buy100BrainzDetails);
        skuPrices.put("buy_500_brainz", buy500BrainzDetails);
        skuPrices.put("buy_1000_brainz", buy1000BrainzDetails);
        skuPrices.put("buy_no_ads", noAdsDetails);
        skuPrices.put("buy_unlock_all_levels", unlockAllLevelsDetails);
        skuPrices.put("promo_buy_500_brainz", promo500);
        skuPrices.put("promo_buy_1000_brainz", promo1000);
        skuPrices.put("promo_buy_no_ads", promoNoAds);

    }

    /**
     * Queries the eleven product ids and passes the response to storeSkuDetails.
     */
    private static void requestSkuDetails() {
        try {
            skuListener = new BillingProcessor.ISkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(List<SkuDetails> details) {
                    storeSkuDetails(details);
                }

                @Override
                public void onSkuDetailsError(String str) {

                }
            };

            ArrayList<String> ids = new ArrayList<>();
            {
                ids.add("brains_test");
                ids.add("buy_10_brainz");
                ids.add("buy_50_brainz");
                ids.add("buy_100_brainz");
                ids.add("buy_500_brainz");
                ids.add("buy_1000_brainz");
                ids.add("buy_no_ads");
                ids.add("buy_unlock_all_levels");
                ids.add("promo_buy_500_brainz");
                ids.add("promo_buy_1000_brainz");
                ids.add("promo_buy_no_ads");
            }

            // Asynchronous: skusLoaded becomes true only when the listener runs, and a failure
            // here is only logged.
            billingClient.getPurchaseListingDetailsAsync(ids, skuListener);

        } catch (Throwable e) {
            Logger.logException(e, "Exception request compain BillingUtils");
        }
    }

    /**
     * Returns the current flag right away. While no prices have loaded, it counts calls and on
     * every eighth such call rebuilds the client. Example: calls 1 to 7 raise retryCount to 7;
     * call 8 makes it 8, which exceeds 7, so it resets to 0 and setupBilling runs again.
     */
    public static boolean shouldShowAds() {
        if (!skusLoaded){
            retryCount++;
            if (retryCount > 7){

                retryCount = 0;
                // This replaces billingClient with a new client built by setupBilling, whatever
                // client was current before.
                setupBilling(AppPreferences.appContext);
            }
        }
        return showAds;
    }

    /**
     * Starts the purchase flow for the string form of id. The result is delivered to the
     * onProductPurchased handler of whichever client is current.
     */
    public static void purchase(Activity hostActivity, Object id) {
        try {
            billingClient.purchase(hostActivity, id.toString());
        } catch (Throwable e) {
            // Any failure, including a null client, is shown to the user together with the
            // exception message.
            Dialogs.showMessageDialog(hostActivity, "Error1! Try again later", e.getMessage());
        }
    }
}
