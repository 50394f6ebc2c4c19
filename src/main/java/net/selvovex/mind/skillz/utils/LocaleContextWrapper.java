/*
 * Returns a LocaleContextWrapper around a context whose resources use the requested language. The
 * current locale is read and, when the request names a different language, the new one is written
 * back, using the API-specific getters and setters below.
 */
package net.selvovex.mind.skillz.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper {
    public LocaleContextWrapper(Context base) {
        super(base);
    }

    /**
     * @param newLanguage language code, ex: "fr", "en", "de"
     */
    public static ContextWrapper wrapWithLocale(Context context, String newLanguage)
    {
        Configuration config = context.getResources().getConfiguration();
        Locale currentLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            currentLocale = getLocaleApi24(config);
        else
            currentLocale = getLocaleCompat(config);

        // different than the current one
        if ((newLanguage!=null) && (!newLanguage.equals("")) && (!currentLocale.getLanguage().equals(newLanguage)))
        {
            // Reached only for a non-empty language that differs from the current one. Only the
            // language is compared: with en_US current, "en" changes nothing while "fr" switches.
            Locale newLocale = new Locale(newLanguage);

            // Also changes the process-wide default Locale, which affects locale-dependent
            // formatting outside these resources.
            Locale.setDefault(newLocale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                setLocaleApi24(config, newLocale);
            else
                setLocaleCompat(config, newLocale);

            // From API 17 a new context is built from the edited configuration. Older versions
            // update the existing resources in place, which affects everything that shares them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                context = context.createConfigurationContext(config);
            else
                context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }

        // A wrapper is returned even when nothing changed.
        return new LocaleContextWrapper(context);
    }

    @SuppressWarnings("deprecation")
    public static Locale getLocaleCompat(Configuration config) {
        return config.locale;
    }

    @TargetApi(24)
    public static Locale getLocaleApi24(Configuration config) {
        return config.getLocales().get(0);
    }

    @SuppressWarnings("deprecation")
    public static void setLocaleCompat(Configuration config, Locale newLocale) {
        config.locale = newLocale;
    }

    @TargetApi(24)
    public static void setLocaleApi24(Configuration config, Locale newLocale) {
        config.setLocale(newLocale);
    }
}
