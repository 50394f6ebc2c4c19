package net.selvovex.mind.skillz.data;

public class AppData {

    /**
     * Whether a promo may be offered before any has been shown. Nothing in this version allows
     * it, so the cross-promo waits for its usual conditions.
     */
    public static boolean isFirstPromoAllowed() {
        return false;
    }

}
