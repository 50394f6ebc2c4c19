/*
 * Reports the app as pirated when its first signing certificate does not match a fixed hash,
 * sending an analytics event before returning true.
 */
package net.selvovex.mind.skillz.utils;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.google.android.gms.analytics.HitBuilders;

import net.selvovex.mind.skillz.fonts.AppPreferences;

public class PirateCheck {

    public static boolean isPirated() {
        if(hasInvalidSignature()) {
            try {
                // A send failure is only logged; the result is true either way.
                AppPreferences.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Pirate")
                        .setAction("New pirate Signature changed" + AppUtils.DeviceInfo.getDeviceModel()).build());
            } catch (Throwable e) {
                Logger.logException(e, "checkPirate" + e);
            }
            return true;
        } else
            return false;
    }
    
    private static boolean hasInvalidSignature() {
        try {
            Signature[] sigs = AppPreferences.appContext.getPackageManager().getPackageInfo(AppPreferences.appContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // String.hashCode of the first signature's text form is compared with a fixed value.
            // Only NameNotFoundException is caught, so other errors reach the caller.
            int sigCode = sigs[0].toCharsString().hashCode();
            return sigCode != 1849398492;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

}
