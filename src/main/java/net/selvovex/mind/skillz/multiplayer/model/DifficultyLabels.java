/*
 * Turns a numeric score into a localized difficulty label, reading the strings through
 * AppPreferences.appContext.
 */
package net.selvovex.mind.skillz.multiplayer.model;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;

public class DifficultyLabels {

    /**
     * Each upper bound is exclusive: 49 and any negative give beginner, 50 to 199 give advanced,
     * and 200 or more give expert.
     */
    public static String labelFor(long s) {
        if (s < 50) {
            return beginnerLabel();
        } else if (s < 200) {
            return advancedLabel();
        } else {
            return expertLabel();
        }
    }

    public static String advancedLabel() {
        return AppPreferences.appContext.getString(R.string.advanced);
    }

    public static String beginnerLabel() {
        return AppPreferences.appContext.getString(R.string.beginner);
    }

    public static String expertLabel() {
        return AppPreferences.appContext.getString(R.string.expert);
    }
}
