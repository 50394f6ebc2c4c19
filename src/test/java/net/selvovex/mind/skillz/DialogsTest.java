/*
 * Opens the settings, about and what's new dialogs from a MainActivity built through a kept
 * controller, and taps their controls, idling the main looper after each step. It then checks the
 * effects in AppPreferences, StarsData and BrainsWallet, in the recreated activity, or in the
 * intent started. The controller is kept so that the activity replacing the first one after a
 * language change can be fetched.
 */
package net.selvovex.mind.skillz;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.fonts.BrainsWallet;
import net.selvovex.mind.skillz.fonts.StarsData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Settings, about and what's new, opened from the home screen as the player opens them. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity home;

    @Before
    public void start() {
        MainApplication.initialized = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
    }

    /**
     * Idles first, so a dialog shown through a posted task is already recorded before the latest
     * one is read.
     */
    private static Dialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog open(int homeButton) {
        home.findViewById(homeButton).performClick();
        return latest();
    }

    /**
     * The chooser must be an AlertDialog with a list, and the item is picked by position, so the
     * indexes 1 and 0 used below depend on the order of its entries.
     */
    private static void choose(int index) {
        AlertDialog chooser = (AlertDialog) latest();
        chooser.getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void changedLanguageShowsTheHomeScreenInIt() {
        tap(open(R.id.main_settings), R.id.language_layout);
        choose(1);
        assertEquals("de", AppPreferences.getLanguageCode());
        // MainActivity.onLanguageChanged brings the home screen back in the chosen language.
        MainActivity recreated = controller.get();
        // A different instance shows that the activity was recreated.
        assertNotSame(home, recreated);
        assertEquals("Spielen", ((TextView) recreated.findViewById(R.id.main_play)).getText().toString());
    }

    @Test
    public void colourBlindModeRecomputesTheStarTotal() {
        StarsData.updateLevelStars(1, 3);
        StarsData.updateLevelStars(4, 1);
        // 3 stars on level 1 plus 1 on level 4 give 4.
        assertEquals(4, StarsData.getTotalStars());
        tap(open(R.id.main_settings), R.id.color_blind_layout);
        // After the switch, level 4 counts 5 instead of 1 and level 5 adds 5, so 3 + 5 + 5 = 13.
        choose(0);
        // Levels 4 and 5 are among those colour-blind players are given 5 stars for.
        assertEquals(13, StarsData.getTotalStars());
    }

    @Test
    public void resetProgressClearsStarsAndBrains() {
        StarsData.updateLevelStars(1, 5);
        BrainsWallet.addBrains(30);
        Dialog settings = open(R.id.main_settings);
        tap(settings, R.id.resetScore_layout);
        tap(latest(), R.id.yes_card_view);
        assertEquals(0, StarsData.getTotalStars());
        assertEquals(0, BrainsWallet.getBrains());
        // Confirming the reset also closes the settings dialog it was started from.
        assertFalse(settings.isShowing());
    }

    @Test
    public void aboutContactWritesToTheDeveloper() {
        Intent email = new Intent(Intent.ACTION_SENDTO);
        email.setData(android.net.Uri.parse("mailto:"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "Compose";
        // Registers a mail app for a mailto SENDTO intent, so the contact tap finds a handler and
        // starts an activity the shadow can capture.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(email, mailApp);
        tap(open(R.id.main_about), R.id.contactDeveloper_linearLayout);
        Intent sent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals(home.getString(R.string.email), sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void whatsNewIsShownOnce() throws InterruptedException {
        Dialog whatsNew = latest();
        assertEquals(home.getString(R.string.dialog_whats_new_title),
                ((TextView) whatsNew.findViewById(R.id.header_text_view)).getText().toString());
        tap(whatsNew, R.id.card_view_ok);
        // AppPreferences writes the flag on a thread of its own.
        for (int i = 0; i < 100 && !AppPreferences.getBoolean("WAS_WHATS_NEW_4_0.0"); i++) {
            // Polls at most 100 times at 10 ms, about one second, and goes on either way.
            Thread.sleep(10);
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        // A second home screen shows no new dialog once the flag is set, so the latest dialog is
        // still the first one.
        assertSame(whatsNew, latest());
    }
}
