// Stand-in for the anjlab in-app billing library (Google Play billing), which cannot be had here: it answers unpaid.
package com.anjlab.android.iab.v3;

public class SkuDetails {

    public final String productId;
    public final String priceText;
    public final Long priceLong;

    SkuDetails(String productId, String priceText, Long priceLong) {
        this.productId = productId;
        this.priceText = priceText;
        this.priceLong = priceLong;
    }
}
