/*
 * Keeps app-wide settings in static fields backed by one private SharedPreferences store named
 * "properties", and offers typed getters and savers over it. init must run first: it sets the
 * context, opens the store, loads the font and tracker, resolves the language and caches the
 * color-blind and bonus-level flags. The key-based methods all go through prefs and throw a
 * NullPointerException before init has set it. Tutorial and bonus state are boolean keys that
 * count as false until written: the needsTutorial methods invert them, and the mark methods set
 * them true, the bonus ones also setting an in-memory flag. Language changes go from initLanguage
 * to changeLanguage to applyLocale, which updates the resource configuration and currentLocale.
 */
package net.selvovex.mind.skillz.fonts;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.Logger;

public class AppPreferences {
    /**
     * Assigned once in init; every key-based getter and saver reads or writes through it.
     */
    private static SharedPreferences prefs;
    /**
     * Held only in memory: setLevel and getLevel never touch prefs, so it starts at zero in each
     * new process.
     */
    private static int level;
    /**
     * Set by changeLanguage when the locale's language matches an entry of languages_short.
     */
    private static String languageFullName;
    /**
     * Also set by initLanguage; this is the value changeLanguage stores under LANGUAGE.
     */
    private static String languageCode;

    /**
     * checkLanguageChanged is the only method here that writes it, and it always writes false.
     */
    public static boolean languageDirty = false;
    /**
     * The sw flags are cached from boolean resources in init; they are read in one try block, so
     * if one read throws, the flags read after it keep false.
     */
    private static boolean sw330;
    private static boolean sw480;
    private static boolean sw600;
    private static boolean sw720;
    private static boolean swDefault;
    /**
     * Set by initLanguage and applyLocale; getLocale falls back to the system default while it is
     * still null.
     */
    private static Locale currentLocale;
    private static boolean colorBlind;
    /**
     * Zero means not measured yet; the getters fill these lazily from appContext.
     */
    private static int screenWidth;
    private static int screenHeight;

    public static Typeface font;

    /**
     * In-memory copies of the BONUS_LEVEL_..._PLAYED keys, loaded in init and set by the mark
     * methods, so the availability checks need no prefs read.
     */
    public static boolean bonusLevel25Played = false;
    public static boolean bonusLevel50Played = false;
    public static boolean bonusLevel75Played = false;
    public static boolean bonusLevel100Played = false;
    public static boolean bonusLevel125Played = false;
    public static boolean bonusLevel150Played = false;
    public static boolean bonusLevel175Played = false;
    public static boolean bonusLevelChristmasPlayed = false;
    /**
     * Set in init only after the resource booleans are read; isInitialized and the screen-size
     * getters depend on it.
     */
    public static Context appContext;
    private static Tracker tracker;

    /**
     * Measures once and caches; only a zero value triggers a read, so later display changes are
     * not picked up. Needs appContext from init.
     */
    public static int getScreenWidth() {
        if (screenWidth == 0) {
            screenWidth = appContext.getResources().getDisplayMetrics().widthPixels;
        }
        return screenWidth;
    }

    public static String getString(String key) {
        return prefs.getString(key, null);
    }

    /**
     * Returns a copy, so callers can change it without touching the instance held by
     * SharedPreferences, which must not be modified; returns null when the key is absent.
     */
    public static Set<String> getStringSet(String key) {
        Set<String> value = prefs.getStringSet(key, null);
        return value == null ? null : new HashSet<String>(value);
    }

    /**
     * Returns at once on a null context, leaving everything unset. The two resource blocks and the
     * tracker have their own catches, so their failures don't stop the rest; any other failure
     * lands in the outer catch and skips every later step. For example, if the font asset cannot
     * be loaded, the tracker, language and flags are not set up.
     */
    public static void init(Context context) {
        if (context == null) return;
        try {
            try {
                swDefault = context.getResources().getBoolean(R.bool.sw_default);
                sw330 = context.getResources().getBoolean(R.bool.sw_330);
                sw480 = context.getResources().getBoolean(R.bool.sw_480);
                sw600 = context.getResources().getBoolean(R.bool.sw_600);
                sw720 = context.getResources().getBoolean(R.bool.sw_720);
            } catch (Throwable e) {
                Logger.reportException(e, "Properties init booleans 1", true);
            }
            try {
                // The density values are read but not kept
                boolean mdpi = context.getResources().getBoolean(R.bool.mdpi);
                boolean hdpi = context.getResources().getBoolean(R.bool.xhdpi);
                boolean xhdpi = context.getResources().getBoolean(R.bool.xhdpi);
                boolean xxhdpi = context.getResources().getBoolean(R.bool.xxhdpi);
                boolean xxxhdpi = context.getResources().getBoolean(R.bool.xxxhdpi);
            } catch (Throwable e) {
                Logger.reportException(e, "Properties init booleans 2", true);
            }

            // appContext and prefs must be set before initLanguage and getBoolean below, which
            // read the store.
            appContext = context;
            prefs = context.getSharedPreferences(
                    "properties", Context.MODE_PRIVATE);

            font = Typeface.createFromAsset(context.getAssets(), "AcmeRegular.ttf");

            try {
                // A failure here is only logged, so init continues and getTracker then returns
                // null.
                tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
            } catch (Throwable e) {
                Logger.logException(e, "Exception instantiating Tracker " + e);
            }
            // A null config makes changeLanguage use the context's current configuration.
            initLanguage(context, null);
            colorBlind = getBooleanOrDefault("IS_COLOR_BLIND", false);


            // Keys that were never written read as false, so every bonus level counts as unplayed
            // on a fresh install.
            bonusLevel25Played = getBoolean("BONUS_LEVEL_CHRISTMAS_25_PLAYED");
            bonusLevel50Played = getBoolean("BONUS_LEVEL_CHRISTMAS_50_PLAYED");
            bonusLevel75Played = getBoolean("BONUS_LEVEL_CHRISTMAS_75_PLAYED");
            bonusLevel100Played = getBoolean("BONUS_LEVEL_CHRISTMAS_100_PLAYED");
            bonusLevel125Played = getBoolean("BONUS_LEVEL_CHRISTMAS_125_PLAYED");
            bonusLevel150Played = getBoolean("BONUS_LEVEL_CHRISTMAS_150_PLAYED");
            bonusLevel175Played = getBoolean("BONUS_LEVEL_CHRISTMAS_175_PLAYED");
        } catch (Throwable e) {
            Logger.reportException(e, "Properties init", true);
        }
    }

    public static boolean isSw330() {
        return sw330;
    }

    public static boolean isSw480() {
        return sw480;
    }

    public static boolean isSw600() {
        return sw600;
    }

    public static boolean isSw720() {
        return sw720;
    }

    public static boolean isColorBlind() {
        return colorBlind;
    }

    public static boolean isSwDefault() {
        return swDefault;
    }

    /**
     * True as soon as init has assigned prefs, even if a later step of init failed.
     */
    public static boolean isInitialized() {
        return appContext != null && prefs != null;
    }


    public static boolean isSupported() {
        return true;
    }

    /**
     * Each needsTutorial method is true until its matching mark method has stored its key as true;
     * a missing key counts as not done.
     */
    public static boolean needsTutorialRetryCurrentRound() {
        return !prefs.getBoolean("TUTORIAL_FAILED_RETRY_CURRENT_ROUND", false);
    }

    public static boolean needsTutorialRetryR1() {
        return !prefs.getBoolean("TUTORIAL_FAILED_RETRY_R1", false);
    }

    public static boolean needsTutorialUseYourBrains() {
        return !prefs.getBoolean("TUTORIAL_FAILED_USE_YOUR_BRAINS", false);
    }

    public static boolean needsTutorialFirstLevel() {
        return !prefs.getBoolean("TUTORIAL_FIRST_LEVEL_DONE", false);
    }

    public static boolean needsTutorialSecondLevel() {
        return !prefs.getBoolean("TUTORIAL_SECOND_LEVEL_DONE", false);
    }

    public static boolean needsTutorialStarsSuccess() {
        return !prefs.getBoolean("TUTORIAL_STARS_SUCCESS_LEVEL", false);
    }

    public static boolean needsTutorialTimer() {
        return !prefs.getBoolean("TUTORIAL_TIMER", false);
    }

    public static boolean needsTutorialUnlockItself() {
        return !prefs.getBoolean("TUTORIAL_UNLOCK_ITSELF", false);
    }

    /**
     * Available only while not yet played and StarsData.isUnlocked(100) is true; after
     * markBonusLevel100Played it stays false even with level 100 unlocked.
     */
    public static boolean isBonusLevel100Available() {
        return !bonusLevel100Played && StarsData.isUnlocked(100);
    }

    public static boolean isBonusLevel125Available() {
        return !bonusLevel125Played && StarsData.isUnlocked(125);
    }

    public static boolean isBonusLevel150Available() {
        return !bonusLevel150Played && StarsData.isUnlocked(150);
    }

    public static boolean isBonusLevel175Available() {
        return !bonusLevel175Played && StarsData.isUnlocked(175);
    }

    public static boolean isBonusLevel25Available() {
        return !bonusLevel25Played && StarsData.isUnlocked(25);
    }

    public static boolean isBonusLevel50Available() {
        return !bonusLevel50Played && StarsData.isUnlocked(50);
    }

    public static boolean isBonusLevel75Available() {
        return !bonusLevel75Played && StarsData.isUnlocked(75);
    }

    /**
     * Writes on a new thread, so a prefs read right after the call may still see the old value;
     * the mark methods set their in-memory flag first, so those flags are current at once.
     */
    public static void saveBooleanAsync(final String key, final boolean value) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor localEditor = prefs.edit();
                localEditor.putBoolean(key, value);
                localEditor.apply();
            }
        }).start();
    }

    /**
     * apply updates the in-memory map before returning and writes to disk in the background, so
     * getInt right after this call sees the value.
     */
    public static void saveInt(String key, int value) {
        SharedPreferences.Editor localEditor = prefs.edit();
        localEditor.putInt(key, value);
        localEditor.apply();
    }

    public static void saveLong(String key, long value) {
        // As saveInt: a getLong right after sees the new value.
        SharedPreferences.Editor localEditor = prefs.edit();
        localEditor.putLong(key, value);
        localEditor.apply();
    }

    /**
     * Each call starts its own thread, so two calls for the same key may be applied in either
     * order.
     */
    public static void saveLongAsync(final String key, final long value) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor localEditor = prefs.edit();
                localEditor.putLong(key, value);
                localEditor.apply();
            }
        }).start();
    }

    public static void markBonusLevel100Played() {
        bonusLevel100Played = true;
        saveBooleanAsync("BONUS_LEVEL_CHRISTMAS_100_PLAYED", true);
    }

    public static void saveString(String key, String value) {
        SharedPreferences.Editor localEditor = prefs.edit();
        localEditor.putString(key, value);
        localEditor.apply();
    }

    public static void markBonusLevel125Played() {
        bonusLevel125Played = true;
        saveBooleanAsync("BONUS_LEVEL_CHRISTMAS_125_PLAYED", true);
    }

    /**
     * The set is stored as passed, with no copy made here; changing it before the thread runs
     * changes what gets written.
     */
    public static void saveStringSetAsync(final String key, final Set<String> value) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor localEditor = prefs.edit();
                localEditor.putStringSet(key, value);
                localEditor.apply();
            }
        }).start();
    }

    public static void markBonusLevel150Played() {
        bonusLevel150Played = true;
        saveBooleanAsync("BONUS_LEVEL_CHRISTMAS_150_PLAYED", true);
    }

    /**
     * Increments REWARDED_COUNTS, starting from 0 when the key is absent. It then stores day of
     * month, month and year joined with no separators; MONTH is zero-based, so DAY_OF_MONTH 5 with
     * MONTH 2 gives the prefix "52", followed by the year.
     */
    public static void recordRewarded() {
        saveInt("REWARDED_COUNTS", getInt("REWARDED_COUNTS") + 1);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        saveString("last_day_rewarded", "" + calendar.get(Calendar.DAY_OF_MONTH) + calendar.get(Calendar.MONTH) + calendar.get(Calendar.YEAR));
    }

    public static void markBonusLevel175Played() {
        bonusLevel175Played = true;
        saveBooleanAsync("BONUS_LEVEL_CHRISTMAS_175_PLAYED", true);
    }

    /**
     * The stored key is written on a background thread, while the cached flag is already set when
     * StarsData.recalculateTotal runs.
     */
    public static void setColorBlind(boolean isColorBlind) {
        saveBooleanAsync("IS_COLOR_BLIND", isColorBlind);

        colorBlind = isColorBlind;

        StarsData.recalculateTotal();
    }

    public static void markBonusLevel25Played() {
        bonusLevel25Played = true;
        saveBooleanAsync("BONUS_LEVEL_CHRISTMAS_25_PLAYED", true);
    }

    public static void setLevel(int level) {
        AppPreferences.level = level;
    }

    public static void markBonusLevel50Played() {
        bonusLevel50Played = true;
        saveBooleanAsync("BONUS_LEVEL_CHRISTMAS_50_PLAYED", true);
    }

    /**
     * Changes the passed configuration in place. setLocale exists from API 17, and older releases
     * assign the public locale field. In both cases currentLocale follows, so getLocale reports
     * the last locale applied.
     */
    public static void applyLocale(Configuration configuration, Locale locale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }


        currentLocale = locale;
    }

    public static void markBonusLevel75Played() {
        bonusLevel75Played = true;
        saveBooleanAsync("BONUS_LEVEL_CHRISTMAS_75_PLAYED", true);
    }

    public static void markTutorialFailedUseYourBrains() {
        saveBooleanAsync("TUTORIAL_FAILED_USE_YOUR_BRAINS", true);
    }

    public static void markTutorialFirstLevelDone() {
        saveBooleanAsync("TUTORIAL_FIRST_LEVEL_DONE", true);
    }

    /**
     * Finds the language in languages_short and takes the full name at the same index in
     * languages_full. The loop has no break, so a code listed twice takes its last match, and an
     * unlisted code leaves both fields unchanged. It then sets the JVM default locale and pushes
     * the configuration into the context's resources. With refreshLanguage true, the resulting
     * languageCode is stored under LANGUAGE.
     */
    public static void changeLanguage(Context context, Locale newLocale, Configuration config, boolean refreshLanguage) {
        String languageShort = newLocale.getLanguage();

        String[] languagesFull = context.getResources().getStringArray(R.array.languages_full);
        String[] languagesShort = context.getResources().getStringArray(R.array.languages_short);


        for (int i = 0; i < languagesShort.length; i++) {
            if (languageShort.equals(languagesShort[i])) {

                languageFullName = languagesFull[i];
                languageCode = languageShort;
            }
        }
        Locale.setDefault(newLocale);

        // Uses the caller's config when given, otherwise the context's current configuration.
        Configuration configuration = config != null ? config : context.getResources().getConfiguration();

        applyLocale(configuration, newLocale);

        Logger.logTrace("changeLanguage: " + configuration + " locale: " + newLocale.getDisplayName() + " " + languageShort);

        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());


        if (refreshLanguage)
            saveString("LANGUAGE", languageCode);
    }

    public static void markTutorialSecondLevelDone() {
        saveBooleanAsync("TUTORIAL_SECOND_LEVEL_DONE", true);
    }

    /**
     * Reinitializes only when the last applied locale's language differs from the default locale's
     * language, then clears languageDirty.
     */
    public static void checkLanguageChanged(Context context) {
        Logger.logTrace("checkIfConfigurationChangedTheLanguage");
        if (currentLocale == null) Logger.logTrace("Locale is null");
        if (!currentLocale.getLanguage().equals(Locale.getDefault().getLanguage())) {
            initLanguage(context, null);
        }
        languageDirty = false;
    }

    public static void markTutorialFailedRetryCurrentRound() {
        saveBooleanAsync("TUTORIAL_FAILED_RETRY_CURRENT_ROUND", true);
    }

    /**
     * The stored LANGUAGE choice is kept only while the system language still equals
     * LAST_DEFAULT_LANGUAGE. Otherwise the system language is used if it is listed in
     * languages_short, else "en". Example: stored "fr" with LAST_DEFAULT_LANGUAGE "en" and the
     * system now "de" drops "fr" and uses "de" if listed. On first run the null
     * LAST_DEFAULT_LANGUAGE also drops any stored choice.
     */
    public static void initLanguage(Context context, Configuration config) {
        languageCode = getString("LANGUAGE");


        String defaultLocaleLanguage = getString("LAST_DEFAULT_LANGUAGE");
        currentLocale = Locale.getDefault();

        // A changed system language discards the stored choice
        if (defaultLocaleLanguage == null) {
            languageCode = null;
            saveString("LAST_DEFAULT_LANGUAGE", (currentLocale.getLanguage()));
        } else if (!(defaultLocaleLanguage.equals(currentLocale.getLanguage()))) {
            languageCode = null;
            saveString("LAST_DEFAULT_LANGUAGE", (currentLocale.getLanguage()));
        }

        if (languageCode == null) {
            String[] languagesShort = context.getResources().getStringArray(R.array.languages_short);
            languageCode = currentLocale.getLanguage();


            boolean languageFound = false;
            for (String lang : languagesShort) {
                if (lang.equals(languageCode)) {
                    languageCode = lang;
                    languageFound = true;
                    break;
                }
            }

            if (!languageFound) {
                languageCode = "en";
            }
        }

        // Only the language part is kept, so a country or variant from the system locale is
        // dropped.
        Locale locale = new Locale(languageCode);

        currentLocale = locale;


        // Passing true stores the resolved code under LANGUAGE, so the next call keeps it while
        // the system language stays the same.
        changeLanguage(context, locale, config, true);
    }

    public static void markTutorialFailedRetryR1() {
        saveBooleanAsync("TUTORIAL_FAILED_RETRY_R1", true);
    }

    /**
     * Delegates to StarsData and BrainsWallet; no preference key is written here.
     */
    public static void resetGameState() {
        StarsData.resetStars();
        BrainsWallet.resetBrains();
    }

    public static void markTutorialStarsDone() {
        saveBooleanAsync("TUTORIAL_STARS_DONE", true);
    }

    /**
     * A missing key reads as false.
     */
    public static boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public static void markTutorialStarsSuccess() {
        saveBooleanAsync("TUTORIAL_STARS_SUCCESS_LEVEL", true);
    }

    public static boolean getBooleanOrDefault(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public static void markTutorialTimer() {
        saveBooleanAsync("TUTORIAL_TIMER", true);
    }

    /**
     * Null if init has not run or tracker creation failed.
     */
    public static Tracker getTracker() {
        return tracker;
    }

    public static void markTutorialUnlockItself() {
        saveBooleanAsync("TUTORIAL_UNLOCK_ITSELF", true);
    }

    /**
     * A missing key reads as 0, which recordRewarded relies on for its first count.
     */
    public static int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public static int getIntOrDefault(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public static String getLanguageFullName() {
        return languageFullName;
    }

    public static String getLanguageCode() {
        return languageCode;
    }

    public static int getLevel() {
        return level;
    }

    /**
     * Falls back to the system default and caches it, so the result is never null.
     */
    public static Locale getLocale() {
        if (currentLocale == null) {
            currentLocale = Locale.getDefault();
        }

        return currentLocale;
    }

    public static long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    /**
     * Cached the same way as the width, so the value stays whatever heightPixels was on the first
     * call.
     */
    public static int getScreenHeight() {
        if (screenHeight == 0) {
            screenHeight = appContext.getResources().getDisplayMetrics().heightPixels;
        }
        return screenHeight;
    }
}
