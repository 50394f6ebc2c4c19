/*
 * Drives the shop dialog opened from the home screen's shop button. The first test reads prices
 * and taps three buy cards without completing any purchase. The second records purchases through
 * BillingProcessor and checks what each one changes in BrainsWallet, BillingManager,
 * InterstitialHelper and StarsData.
 */
package net.selvovex.mind.skillz;

import android.app.Dialog;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;

import net.selvovex.mind.skillz.fonts.BillingManager;
import net.selvovex.mind.skillz.fonts.BrainsWallet;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.utils.InterstitialHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shop: prices from billing, an attempt that stays unpaid, and what a completed purchase gives. */
@RunWith(RobolectricTestRunner.class)
public class AdsBillingShopTest {

    private MainActivity home;

    @Before
    public void start() {
        MainApplication.initialized = false;
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the latest dialog after idling, so the result is the shop only if the click actually
     * showed it.
     */
    private Dialog openShop() {
        home.findViewById(R.id.main_shop).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theShopShowsPricesAndAPurchaseAttemptLeavesEverythingUnpaid() {
        BrainsWallet.setBrains(3);
        Dialog shop = openShop();
        assertEquals("US$4.99", ((TextView) shop.findViewById(R.id.buy100price_textView)).getText().toString());
        // The promo's higher price, struck through, beside the regular one.
        TextView promo = (TextView) shop.findViewById(R.id.buy500priceEx_textView);
        assertEquals("US$19.99", promo.getText().toString());
        assertTrue(promo.isShown() && (promo.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // Each buy card is tapped in a newly opened shop, and none of the taps completes a
        // purchase, so brains stay 3, ads stay on and level 390 stays locked.
        shop.findViewById(R.id.buy100_cardView).performClick();
        idle();
        openShop().findViewById(R.id.buyNoAds_cardView).performClick();
        idle();
        openShop().findViewById(R.id.buyUnlockAllLevels_cardView).performClick();
        idle();

        assertEquals(3, BrainsWallet.getBrains());
        assertTrue(BillingManager.shouldShowAds());
        assertFalse(StarsData.isUnlocked(390));
    }

    @Test
    public void aCompletedPurchaseGivesBrainsRemovesAdsOrUnlocksAllLevels() {
        BrainsWallet.setBrains(3);
        openShop();
        openShop();
        openShop();

        // buy_100_brainz adds 100 to the 3 set above, giving 103; the looper is idled before the
        // balance is read.
        BillingProcessor.recordPurchase(home, "buy_100_brainz");
        idle();
        assertEquals(103, BrainsWallet.getBrains());

        // Removing ads is checked in both places asked about ads, BillingManager and
        // InterstitialHelper.
        BillingProcessor.recordPurchase(home, "buy_no_ads");
        assertFalse(BillingManager.shouldShowAds());
        assertFalse(InterstitialHelper.shouldShowAd());

        // Unlocking all levels is checked on level 390, the same level that stayed locked in the
        // unpaid test.
        BillingProcessor.recordPurchase(home, "buy_unlock_all_levels");
        assertTrue(StarsData.isUnlocked(390));
    }
}
