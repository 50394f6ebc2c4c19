/*
 * Inflates the level-100 layout in a bare activity, sets the cent_10_layout coin to a count of 0,
 * then clicks minus and plus while a listener records every count it is told.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Level 300's coins: minus on a count of 0 leaves it at 0 and reports no change to the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class CoinMinusAtZeroTest {

    @Test
    public void minusAtZeroReportsNoChange() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AppPreferences.init(activity);
        View screen = LayoutInflater.from(activity).inflate(R.layout.fragment_level100, null);
        Level100CoinLayout coin = screen.findViewById(R.id.cent_10_layout);
        coin.setNumber(0);
        final List<Integer> counts = new ArrayList<>();
        coin.setCoinListener((change, count) -> counts.add(count));
        coin.findViewById(R.id.minus_button).performClick();
        coin.findViewById(R.id.plus_button).performClick();
        // From 0, minus should leave the count at 0 and plus should make it 1, so the listener
        // hears one count, 1. A report from minus would add an entry before it.
        assertEquals(1, coin.getNumber());
        assertEquals("counts told", List.of(1), counts);
    }
}
