/*
 * Sends a Firebase Analytics event named after the unlocked level (level 5 gives level_5_unlocked,
 * with an int parameter level = 5), then stores a flag saying one was sent.
 */
package net.selvovex.mind.skillz.utils;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import net.selvovex.mind.skillz.fonts.AppPreferences;

public class LevelEvents {

    public static void logLevelUnlocked(int level) {
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppPreferences.appContext);
            Bundle bundle = new Bundle();
            bundle.putInt("level", level);
            firebaseAnalytics.logEvent("level_" + level + "_unlocked", bundle);
            // Reached only if logging did not throw; the flag is written in the background.
            AppPreferences.saveBooleanAsync("FIREBASE_LEVEL_EVENT_SENT", true);
        } catch (Throwable e) {
            Logger.logException(e, "newLevelUnlocked FirebaseEventUtil");
        }
    }

}
