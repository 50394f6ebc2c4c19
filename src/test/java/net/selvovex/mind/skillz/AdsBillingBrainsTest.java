/*
 * Checks the brains wallet's spend rules from a fresh app start. Each trySpend call either takes
 * its full price, or returns false and leaves the balance unchanged when the balance is short.
 */
package net.selvovex.mind.skillz;

import net.selvovex.mind.skillz.fonts.BrainsWallet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The brains spending rules: save me 2, pass round 90, pass level 250; a refused spend takes nothing. */
@RunWith(RobolectricTestRunner.class)
public class AdsBillingBrainsTest {

    @Before
    public void start() {
        MainApplication.initialized = false;
        MainApplication.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aSpendNeedsTheWholePriceAndTakesExactlyIt() {
        // 89 is one short of the medium price, so the medium spend fails and the small one leaves
        // 87. Adding 163 then gives exactly 250 for the large spend, which leaves nothing for a
        // small one.
        BrainsWallet.setBrains(89);
        assertFalse(BrainsWallet.trySpendMedium());
        assertEquals(89, BrainsWallet.getBrains());
        assertTrue(BrainsWallet.trySpendSmall());
        assertEquals(87, BrainsWallet.getBrains());

        BrainsWallet.addBrains(163);
        assertTrue(BrainsWallet.trySpendLarge());
        assertEquals(0, BrainsWallet.getBrains());
        assertFalse(BrainsWallet.trySpendSmall());
        assertEquals(0, BrainsWallet.getBrains());
    }
}
