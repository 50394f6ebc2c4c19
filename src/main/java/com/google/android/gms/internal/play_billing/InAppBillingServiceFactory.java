/*
 * Turns a raw IBinder into an InAppBillingService by wrapping it in a zzc and handing that to
 * InAppBillingServiceImpl.
 */
package com.google.android.gms.internal.play_billing;

import android.os.IBinder;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.InAppBillingServiceImpl;

public class InAppBillingServiceFactory {
    /**
     * Each call builds a fresh wrapper pair, since nothing is cached between calls.
     */
    public static InAppBillingService a(IBinder iBinder) {
        return new InAppBillingServiceImpl(
                new zzc(iBinder)
        );
    }
}
