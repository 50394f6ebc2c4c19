// Stand-in for the anjlab in-app billing library (Google Play billing), which cannot be had here: it answers unpaid.
package com.anjlab.android.iab.v3;

public class PurchaseInfo {
}
