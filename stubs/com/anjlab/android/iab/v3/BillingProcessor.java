// Stand-in for the anjlab in-app billing library (Google Play billing), which cannot be had here: it answers unpaid.
// Nothing is ever owned and every purchase attempt ends in a billing error, unless a test
// records a purchase with recordPurchase(); the licence key is never checked.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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
    private static final List<BillingProcessor> connected = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IBillingHandler eventHandler;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        attach(context);
        eventHandler = handler;
        initialize();
    }

    private static void attach(Context context) {
        Context app = context.getApplicationContext();
        if (app != application) {
            application = app;
            owned.clear();
            connected.clear();
        }
    }

    /** For tests only: records that the player completed the purchase of productId. */
    public static void recordPurchase(Context context, String productId) {
        attach(context);
        owned.add(productId);
        for (BillingProcessor processor : new ArrayList<>(connected)) {
            if (processor.eventHandler != null) {
                processor.eventHandler.onProductPurchased(productId, new PurchaseInfo());
            }
        }
    }

    public void initialize() {
        if (connected.contains(this)) {
            return;
        }
        connected.add(this);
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
        connected.remove(this);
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

    /** Every product is listed, all at one stand-in price. */
    public void getPurchaseListingDetailsAsync(ArrayList<String> productIdList, final ISkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String productId : productIdList) {
            details.add(new SkuDetails(productId, "US$0.99", 990000L));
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
