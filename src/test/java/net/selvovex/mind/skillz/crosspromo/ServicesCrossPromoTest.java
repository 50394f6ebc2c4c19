/*
 * Checks that a cross-promotion item stored in the Firebase database ends up in a dialog on
 * MainActivity for a player who has seen enough ads, and not for a new player. setUp writes a
 * small PNG into the cache directory and stores a one-item list under crosspromo. It then creates
 * the CrossPromoManager instance twice, so that an item is picked. tearDown empties the database
 * and the saved crosspromo preference, resets the static counters and rebuilds the manager. Static
 * fields on InterstitialHelper and BaseActivity outlive each test, so that reset is needed.
 */
package net.selvovex.mind.skillz.crosspromo;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import net.selvovex.mind.skillz.BaseActivity;
import net.selvovex.mind.skillz.MainActivity;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.utils.InterstitialHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesCrossPromoTest {

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File image = new File(app.getCacheDir(), "promo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CrossPromoItem item = new CrossPromoItem();
        item.id = "memory-app";
        item.title = "Try our memory app";
        item.url = "net.selvovex.memory";
        item.imageUrl = "file://" + image.getAbsolutePath();
        item.isActive = true;
        // The item expires one day from now: 24 * 60 * 60 * 1000 = 86,400,000 ms. The L suffix
        // makes the last multiplication a long one.
        item.maxTimestamp = System.currentTimeMillis() + 24 * 60 * 60 * 1000L;
        item.maxShows = 3;
        FirebaseDatabase.getInstance().getReference("crosspromo").setValue(Collections.singletonList(item));
        AppPreferences.init(app);
        CrossPromoManager.createInstance(); // a start: the list is fetched
        CrossPromoManager.createInstance(); // the next start: an item is picked from it
        // The flag is set directly rather than waiting on the image; tearDown puts it back to
        // false.
        BaseActivity.promoImageLoaded = true;
    }

    @After
    public void tearDown() {
        // Leave no promo behind for the other tests' screens
        InterstitialHelper.adShownCount = 0;
        BaseActivity.promoImageLoaded = false;
        // Setting the root to null deletes every path in the database, not only crosspromo.
        FirebaseDatabase.getInstance().getReference().setValue(null);
        AppPreferences.saveString("crosspromo", null);
        // The manager is rebuilt from the emptied database and cleared preference, so its instance
        // holds nothing from this test.
        CrossPromoManager.createInstance();
    }

    @Test
    public void itemFromTheDatabaseIsShownToAnEligiblePlayer() throws Exception {
        // A count of 3 shown ads is the eligible case; the new-player test below uses 0 with the
        // same activity setup.
        InterstitialHelper.adShownCount = 3;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.showCrossPromoIfReady());
        // The dialog appears asynchronously. Each pass sleeps 20 ms of wall time for background
        // work, then advances the main looper 100 ms. There are at most 100 passes, about 2 s of
        // real time, before the final assertion decides.
        for (int i = 0; i < 100 && !promoShown(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(promoShown());
    }

    @Test
    public void newPlayerIsNotShownThePromo() {
        InterstitialHelper.adShownCount = 0;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With no ads shown, the method returns false and no shown dialog carries the item's
        // title.
        assertFalse(activity.showCrossPromoIfReady());
        assertFalse(promoShown());
    }

    /**
     * Searches every dialog shown so far, not just the latest, for the header text set in setUp.
     * contentEquals compares with the CharSequence directly.
     */
    private static boolean promoShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView header = dialog.findViewById(R.id.header_text_view);
            if (header != null && "Try our memory app".contentEquals(header.getText())) {
                return true;
            }
        }
        return false;
    }
}
