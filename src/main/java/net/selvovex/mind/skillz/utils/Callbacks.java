/*
 * Holds DismissCallback, run when an interstitial closes or is skipped.
 */
package net.selvovex.mind.skillz.utils;

public class Callbacks {


    public interface DismissCallback {

        void onDismissed();

    }

}
