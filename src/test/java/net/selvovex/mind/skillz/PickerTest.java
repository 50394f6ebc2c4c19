/*
 * Drives GameActivity, the single-player picker, with the player reset before every test to no
 * stars, no brains, colour-blind mode off and no bonus-level state. Helpers find a level's page
 * among the pager's children, read its lock, start a level by setting currentPage and pressing
 * start, and tap past a level's rules screen to its game fragment. The tests check locking and
 * refusal dialogs, the banner on a 360 dp wide screen, a level played until it earns stars and
 * reports back, and the bonus level offered after 24 levels with 5 stars.
 */
package net.selvovex.mind.skillz;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.fonts.BillingManager;
import net.selvovex.mind.skillz.fonts.BrainsWallet;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.rcomponents.RecycledLevelPage;
import net.selvovex.mind.skillz.rcomponents.RVelocityPager;
import net.selvovex.mind.skillz.singleplayer.GameActivity;
import net.selvovex.mind.skillz.singleplayer.activities.BonusLevelActivity;
import net.selvovex.mind.skillz.singleplayer.activities.Level1Activity;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.BonusLevelFragment2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The single-player level picker: pages locked by stars, start refusals, a level played from it
 * (its banner on a 360 dp screen), and the bonus level it offers.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    @Before
    public void freshPlayer() {
        // Static state survives between tests in the same run, so each flag and store is put back
        // to a new player's values here.
        MainApplication.initialized = false;
        MainApplication.initialize(RuntimeEnvironment.getApplication());
        StarsData.resetStars();
        BrainsWallet.resetBrains();
        AppPreferences.setColorBlind(false);
        BillingManager.unlockAllLevels = false;
        AppPreferences.bonusLevel25Played = false;
        AppPreferences.saveBooleanAsync("DONT_SHOW_AGAIN_BONUS_LEVEL", false);
        // Written fully qualified because the imported GameActivity is the singleplayer picker, a
        // different class with the same simple name.
        net.selvovex.mind.skillz.GameActivity.firstStartDone = false;
    }

    private static void idle() {
        // Advancing one second of looper time lets posts delayed by up to a second run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private GameActivity openPicker() {
        GameActivity picker = Robolectric.buildActivity(GameActivity.class).setup().get();
        idle();
        return picker;
    }

    private static RecycledLevelPage page(GameActivity picker, int level) {
        RVelocityPager pager = picker.findViewById(R.id.pager);
        // Only pages the pager has attached are its children, so a level without an attached page
        // makes the helper throw.
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecycledLevelPage page = (RecycledLevelPage) pager.getChildAt(i);
            if (page.getLevel() == level) return page;
        }
        throw new AssertionError("no page for level " + level);
    }

    private static boolean locked(RecycledLevelPage page) {
        return page.findViewById(R.id.lock_view).getVisibility() == View.VISIBLE;
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Taps through the rules screen and returns the level's game fragment. */
    private static BaseLevelFragment game(Activity level) {
        // At most 4 taps: each tap on bg_layout moves the rules screen on, and the loop returns as
        // soon as a BaseLevelFragment is shown.
        for (int tap = 0; tap < 4; tap++) {
            Fragment shown = level.getFragmentManager().findFragmentById(R.id.frameLayout);
            if (shown instanceof BaseLevelFragment) return (BaseLevelFragment) shown;
            shown.getView().findViewById(R.id.bg_layout).performClick();
            idle();
        }
        throw new AssertionError("the game does not start");
    }

    private static void startLevel(GameActivity picker, int level) {
        // currentPage is zero-based, so level 5 is page 4.
        picker.currentPage = level - 1;
        picker.start(picker.findViewById(R.id.btnStart));
        idle();
    }

    @Test
    public void levelOneOpenAndALaterLevelLocked() {
        GameActivity picker = openPicker();
        assertEquals(false, locked(page(picker, 1)));
        RecycledLevelPage level5 = page(picker, 5);
        assertTrue(locked(level5));
        // Level 5 shows that 2 stars are still needed, the same 2 that the refusal message is
        // formatted with in the next test.
        assertEquals("2", ((TextView) level5.findViewById(R.id.text_view_stars_needed_text)).getText().toString());
    }

    @Test
    public void lockedLevelIsRefused() {
        GameActivity picker = openPicker();
        startLevel(picker, 5);
        assertEquals(picker.getString(R.string.level_locked), dialogText(R.id.header_text_view));
        assertEquals(String.format(picker.getString(R.string.tutorial_level_unlocked_new), 2), dialogText(R.id.text_view_content));
        // A refusal starts no activity, so the next started activity is null.
        assertNull(shadowOf(picker).getNextStartedActivity());
    }

    @Test
    public void colourLevelIsRefusedInColourBlindMode() {
        // Level 1 is given 3 stars before the picker opens, and the text expected is the
        // colour-blind refusal, not the locked one.
        StarsData.updateLevelStars(1, 3);
        AppPreferences.setColorBlind(true);
        GameActivity picker = openPicker();
        startLevel(picker, 4);
        assertEquals(picker.getString(R.string.color_blind_cannot_start_game), dialogText(R.id.text_view_content));
        assertNull(shadowOf(picker).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aLevelOnAScreen360dpWideShowsItsBanner() {
        GameActivity picker = openPicker();
        startLevel(picker, 1);
        Level1Activity level = Robolectric.buildActivity(Level1Activity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        idle();
        // On a w360dp-h640dp screen, the level's adView must be visible once the level has
        // settled.
        assertEquals(View.VISIBLE, level.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void levelOnePlayedToItsEndOpensTheNextLevels() {
        GameActivity picker = openPicker();
        assertTrue(locked(page(picker, 4)));
        startLevel(picker, 1);
        ShadowActivity.IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Level1Activity.class.getName(), started.intent.getComponent().getClassName());
        // Levels are started for a result with request code 5, and the level finishes with result
        // code 5, which the test hands back to the picker unchanged.
        assertEquals(5, started.requestCode);

        Level1Activity level = Robolectric.buildActivity(Level1Activity.class, started.intent).setup().get();
        idle();
        // While the round runs, its empty continue line shows nothing (no empty box).
        TextView next = game(level).getView().findViewById(R.id.tap_to_continue_textView);
        assertTrue(next.length() == 0 && next.getBackground() == null && !next.isClickable());
        // Passes up to 10 rounds until level 1 records stars, idling after each one so the next
        // round is set up before game() is called again.
        for (int round = 0; round < 10 && StarsData.getLevelStars(1) == 0; round++) {
            game(level).passRound();
            idle();
        }
        assertTrue(StarsData.getLevelStars(1) > 0);
        level.finish();
        assertEquals(5, shadowOf(level).getResultCode());
        // receiveResult delivers the level's result intent as if the level had returned to the
        // picker, which then shows the new star total and unlocked pages.
        shadowOf(picker).receiveResult(started.intent, 5, shadowOf(level).getResultIntent());
        idle();

        TextView stars = picker.findViewById(R.id.text_view_stars_number);
        assertTrue(stars.getText().toString().startsWith(StarsData.getTotalStars() + ""));
        assertEquals(false, locked(page(picker, 2)));
        assertEquals(false, locked(page(picker, 4)));
    }

    @Test
    public void bonusLevelIsOfferedAndPlays() throws Exception {
        // 5 stars on each of levels 1 to 24 makes the picker offer bonus level 25 as soon as it
        // opens.
        for (int level = 1; level <= 24; level++) StarsData.updateLevelStars(level, 5);
        GameActivity picker = openPicker();
        assertEquals(String.format(picker.getString(R.string.bonus_level_ask), 25), dialogText(R.id.text_view_content));
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_card_view).performClick();
        Intent started = shadowOf(picker).getNextStartedActivity();
        assertEquals(BonusLevelActivity.class.getName(), started.getComponent().getClassName());

        BonusLevelActivity bonus = Robolectric.buildActivity(BonusLevelActivity.class, started).setup().get();
        idle();
        ViewGroup rows = game(bonus).getView().findViewById(R.id.linearLayout1);
        int brains = BrainsWallet.getBrains();
        // Clicks cell i of row i in the first three rows, a diagonal of three cells, which earns
        // the 3 brains checked below.
        for (int i = 0; i < 3; i++) {
            ((ViewGroup) rows.getChildAt(i)).getChildAt(i).performClick();
        }
        // Polls on the wall clock for up to 20 s, sleeping 200 ms and idling the looper on each
        // pass, until BonusLevelFragment2 replaces the game; the assertion after the loop reports
        // a timeout.
        long end = System.currentTimeMillis() + 20000;
        while (!(bonus.getFragmentManager().findFragmentById(R.id.frameLayout) instanceof BonusLevelFragment2)
                && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            idle();
        }
        assertTrue(bonus.getFragmentManager().findFragmentById(R.id.frameLayout) instanceof BonusLevelFragment2);
        assertTrue(AppPreferences.bonusLevel25Played);
        assertEquals(brains + 3, BrainsWallet.getBrains());
    }
}
