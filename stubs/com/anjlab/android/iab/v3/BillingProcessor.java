// Stand-in for the anjlab in-app billing library (Google Play billing), which cannot be had here: it answers unpaid.
// Nothing is ever owned and every purchase attempt ends in a billing error, unless a test
// records a purchase with recordPurchase(); the licence key is never checked. Prices come from a
// small catalogue of the app's products.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BillingProcessor {

    public interface IBillingHandler {
        void onProductPurchased(String productId, PurchaseInfo details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    public interface IPurchasesResponseListener {
        void onPurchasesSuccess();

        void onPurchasesError();
    }

    public interface ISkuDetailsResponseListener {
        void onSkuDetailsResponse(List<SkuDetails> products);

        void onSkuDetailsError(String error);
    }

    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** The application whose purchases are held here; another application starts empty. */
    private static Context application;
    private static final Set<String> owned = new HashSet<>();
    /** The processor the app holds now (the last one made, until released): a purchase reaches it alone. */
    private static BillingProcessor current;

    /** Each product's price in micros; a promo product costs more than its regular one. */
    private static final Map<String, Long> CATALOGUE = new HashMap<>();

    static {
        CATALOGUE.put("brains_test", 990000L);
        CATALOGUE.put("buy_10_brainz", 990000L);
        CATALOGUE.put("buy_50_brainz", 2990000L);
        CATALOGUE.put("buy_100_brainz", 4990000L);
        CATALOGUE.put("buy_500_brainz", 14990000L);
        CATALOGUE.put("buy_1000_brainz", 24990000L);
        CATALOGUE.put("buy_no_ads", 2990000L);
        CATALOGUE.put("buy_unlock_all_levels", 4990000L);
        CATALOGUE.put("promo_buy_500_brainz", 19990000L);
        CATALOGUE.put("promo_buy_1000_brainz", 39990000L);
        CATALOGUE.put("promo_buy_no_ads", 4990000L);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IBillingHandler eventHandler;
    private boolean initialized;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        attach(context);
        eventHandler = handler;
        current = this;
        initialize();
    }

    private static void attach(Context context) {
        Context app = context.getApplicationContext();
        if (app != application) {
            application = app;
            owned.clear();
            current = null;
        }
    }

    /** For tests only: records that the player completed the purchase of productId. */
    public static void recordPurchase(Context context, String productId) {
        attach(context);
        owned.add(productId);
        if (current != null && current.eventHandler != null) {
            current.eventHandler.onProductPurchased(productId, new PurchaseInfo());
        }
    }

    public void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (eventHandler != null) {
                    eventHandler.onBillingInitialized();
                }
            }
        });
    }

    public void release() {
        if (current == this) {
            current = null;
        }
    }

    public boolean isPurchased(String productId) {
        return owned.contains(productId);
    }

    public void consumePurchaseAsync(String productId, final IPurchasesResponseListener listener) {
        final boolean consumed = owned.remove(productId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (consumed) {
                    listener.onPurchasesSuccess();
                } else {
                    listener.onPurchasesError();
                }
            }
        });
    }

    /** The products of the catalogue are listed, each at its own price. */
    public void getPurchaseListingDetailsAsync(ArrayList<String> productIdList, final ISkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String productId : productIdList) {
            Long micros = CATALOGUE.get(productId);
            if (micros != null) {
                details.add(new SkuDetails(productId, String.format(Locale.US, "US$%.2f", micros / 1e6), micros));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(details);
            }
        });
    }

    /** No payment can be made here: the attempt ends in a billing error and nothing is owned. */
    public boolean purchase(Activity activity, String productId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (eventHandler != null) {
                    eventHandler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            new Throwable("Billing is not available here"));
                }
            }
        });
        return false;
    }
}
