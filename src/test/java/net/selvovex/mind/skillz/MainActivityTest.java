/*
 * Starts MainActivity from the package's launch intent. It checks that setup initializes
 * MainApplication and that the play, multiplayer and settings buttons open GameActivity,
 * MultiPlayerGameActivity and a dialog. A second test seeds a received promo in preferences and
 * checks that it is offered once.
 */
package net.selvovex.mind.skillz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import net.selvovex.mind.skillz.multiplayer.MultiPlayerGameActivity;
import net.selvovex.mind.skillz.singleplayer.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The launcher starts the home screen, which opens the parts that nothing else starts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsTheHomeScreenWhichOpensThePickerLobbyAndSettings() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(MainApplication.initialized);
        assertEquals(home.getString(R.string.main_play), ((Button) home.findViewById(R.id.main_play)).getText().toString());

        home.findViewById(R.id.main_play).performClick();
        // Robolectric records started intents instead of launching them, so each click is checked
        // by reading the next started activity in order.
        assertEquals(GameActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.main_multiplayer).performClick();
        assertEquals(MultiPlayerGameActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.main_settings).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aReceivedPromoIsShownOnceAtTheStart() {
        // The static flag is cleared so the next start runs MainApplication's initialization
        // again.
        MainApplication.initialized = false;
        // commit writes synchronously, so the flag is in the properties file before the activity
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("properties", Context.MODE_PRIVATE)
                .edit().putBoolean("PROMO_RECEIVED", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog promo = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.promo_shop_sale),
                ((TextView) promo.findViewById(R.id.text_view_content)).getText().toString());
        // Yes opens the shop, where the promotion is.
        promo.findViewById(R.id.yes_card_view).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.buy500priceEx_textView));
        // Clearing the recorded dialogs lets the second start be judged alone: null, or a dialog
        // without a yes button, means the promo did not come back.
        ShadowDialog.reset();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest == null || latest.findViewById(R.id.yes_card_view) == null);
    }
}
