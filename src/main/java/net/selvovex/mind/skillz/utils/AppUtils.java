/*
 * Groups static helpers that screens across the app call: intents for email, links, store pages
 * and image sharing, plus nested holders for animation, device text, math, view, random, color,
 * text, network and string tasks. The context-free helpers read AppPreferences.appContext, so that
 * context must be set before they or ColorUtils are first used. Most intent helpers catch their
 * failures and log them through Logger instead of throwing, but openMarket leaves its fallback
 * launch uncaught.
 */
package net.selvovex.mind.skillz.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;

public class AppUtils {

    static {
        new SimpleDateFormat("HH:mm MMM/dd/yyyy");
        new SimpleDateFormat("hh:mm a MMM/dd/yyyy");
    }

    /**
     * ACTION_SENDTO with mailto: data limits resolution to email apps, while the recipients travel
     * in EXTRA_EMAIL. resolveActivity is checked first, so a device with no email app shows a
     * toast instead of throwing ActivityNotFoundException.
     */
    public static void sendEmail(Context context, String[] toEmails, String subject, String body) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + ""));

        emailIntent.putExtra(Intent.EXTRA_EMAIL, toEmails);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(emailIntent);
        } else {
            Toast.makeText(context, "You don't have any email client to handle this operation", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a support email to the app's email string resource with the app name and version as
     * subject. The body opens with two blank lines for the user's own text, then gives device
     * model, Android version and the app locale's display language. Any failure shows a toast and
     * is logged.
     */
    public static void contactDeveloper(Context context) {
        try {
            sendEmail(context,
                    new String[]{context.getString(R.string.email)},
                    context.getString(R.string.app_name) + " 5.2.9",
                    "\n\n" +
                            DeviceInfo.getDeviceModel() + "\n" +
                            DeviceInfo.getAndroidVersion() + "\n" +
                            context.getString(R.string.app_name) + " 5.2.9 " + AppPreferences.getLocale().getDisplayLanguage());
        } catch (Throwable controlException) {
            Toast.makeText(context, "RPopupHelper went wrong", Toast.LENGTH_LONG).show();
            Logger.logException(controlException, "Exception while showing contact the developer!");
        }
    }

    public static Bitmap captureView(View view) {
        Bitmap bitmap;

        // The bitmap takes the view's current size, so the view must already be laid out;
        // Bitmap.createBitmap rejects a zero width or height, as before the first layout pass.
        bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Opens url in whatever app handles ACTION_VIEW. A missing handler or a malformed link is
     * logged and swallowed, so the caller gets no signal.
     */
    public static void navigateTo(Context context, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
        } catch (Throwable t) {
            Logger.logException(t, "Exception in navigateTo Utils");
        }
    }

    public static void rateApp(Context context) {
        try {
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the store activity out of the history stack once the user leaves
            // it.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                context.startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                // When no app handles the market: scheme, the same package page opens as a web
                // link; if that also fails, the outer catch logs it.
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in rateUs in Utils");
        }
    }

    public static void shareBitmap(Context context, String message, Bitmap b) {
        FileOutputStream fOut;
        File file;
        try {
            // Each call overwrites the same share.png in the cache directory.
            file = new File(context.getCacheDir(), "share.png");
            fOut = new FileOutputStream(file);
            // The quality argument has no effect for lossless PNG.
            b.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            file.setReadable(true, false);
            final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);

            // From API 24 the file goes out as a content URI from FileProvider with read
            // permission granted, which needs a provider with this authority and a path covering
            // the cache directory. Older releases pass a plain file URI to the file made
            // world-readable above.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri bmpUri = FileProvider.getUriForFile(context, "net.selvovex.mind.skillz.provider", file);
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            } else {
                Uri bmpUri = Uri.fromFile(file);
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            }

            shareIntent.setType("image/png");
            context.startActivity(shareIntent);
        } catch (Exception e) {
            Logger.logThrowable("shareBitmap", e);
            e.printStackTrace();
        }
    }


    /**
     * Uses the same market-then-web fallback as rateApp but has no outer catch, so an
     * ActivityNotFoundException from the web launch reaches the caller.
     */
    public static void openMarket(Context context, String packageSlug) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageSlug)));
        } catch (android.content.ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageSlug)));
        }
    }

    /**
     * Keeps one lazily built pulse animation shared by every caller, so views that run it at the
     * same time share its timing and state.
     */
    public static class ScaleAnimationCache {

        private static ScaleAnimation scaleAnimation;

        public static ScaleAnimation getPulseAnimation() {
            if (scaleAnimation == null) {
                // Shrinks to 70% about the view's center. With 5 repeats in REVERSE mode it plays
                // 6 passes of 400 ms, 2400 ms in all, and ends at full size because the last pass
                // runs in reverse.
                scaleAnimation = new ScaleAnimation(1,.7f,1,.7f,Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                scaleAnimation.setRepeatCount(5);
                scaleAnimation.setRepeatMode(Animation.REVERSE);
                scaleAnimation.setDuration(400);
                scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            }
            return scaleAnimation;
        }
    }

    public static class DeviceInfo {
        public static String getAndroidVersion() {
            // Yields text of the form "Android <release> - SDK <level>" for the support email
            // body.
            return "Android " + Build.VERSION.RELEASE + " - SDK " + Build.VERSION.SDK_INT;
        }

        public static String getDeviceModel() {
            return Build.MANUFACTURER + " " + Build.MODEL;
        }
    }


    public static class MathUtils {

        public static double clamp(final double x, final double min, final double max) {
            // When min exceeds max the result is always max; clamp(5, 0, 3) gives 3 and clamp(-1,
            // 0, 3) gives 0.
            return Math.min(Math.max(x, min), max);
        }


        public static double mapRange(final double x,
                                      final double inMin, final double inMax,
                                      final double outMin, final double outMax) {
            // A linear map without clamping: mapRange(5, 0, 10, 100, 200) is 150, and x = 15
            // extrapolates to 250. Equal inMin and inMax divide by zero and give NaN or infinity.
            return outMin + ((x - inMin) / (inMax - inMin)) * (outMax - outMin);
        }
    }


    public static class ViewUtils {
        public static int dpToPx(float dp) {
            // Scales by the screen's horizontal dpi over the 160 dpi baseline, then rounds; at 320
            // xdpi, 10 dp gives 20 px.
            return Math.round(dp * (AppPreferences.appContext.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
        }

        public static boolean isViewInside(View inspectedView, View area) {
            Rect viewRect = new Rect();
            int[] pos = new int[2];
            area.getDrawingRect(viewRect);
            area.getLocationOnScreen(pos);
            // Moves the area's local drawing rectangle into screen coordinates so both views are
            // compared in one space.
            viewRect.offset(pos[0], pos[1]);
            // Only the inspected view's on-screen top-left point is tested, against the area's
            // on-screen rectangle.
            inspectedView.getLocationOnScreen(pos);
            return viewRect.contains(pos[0], pos[1]);
        }
    }

    public static class RandomUtils {

        private static final Random generator = new Random();

        public static boolean nextBoolean() {
            return generator.nextBoolean();
        }

        public static int nextInt(int maxValue) {
            // Returns 0 to maxValue - 1 and throws IllegalArgumentException when maxValue is not
            // positive.
            return generator.nextInt(maxValue);
        }

        public static int nextIntInRange(final int minValueInclusive, final int maxValueInclusive) {
            // Both ends are included: (3, 5) asks nextInt(3) and adds 3, giving 3, 4 or 5. A
            // minimum above the maximum makes the bound zero or negative, which throws.
            return nextInt(maxValueInclusive - minValueInclusive + 1) + minValueInclusive;
        }


    }

    public static class ColorUtils {

        // Falls back to white when the color can't be resolved.
        public static int getColor(int color) {
            try {
                // From API 23 the color is resolved against the app theme; earlier releases use
                // the older overload without a theme.
                if (Build.VERSION.SDK_INT >= 23)
                    return AppPreferences.appContext.getResources().getColor(color, AppPreferences.appContext.getTheme());
                else return AppPreferences.appContext.getResources().getColor(color);
            } catch (Throwable t) {
                Logger.reportException(t, "Utils.getColor()", true);
                return white;
            }
        }

        public static final int colorAccent, white, black, brightShadow, transparent, greyDark, greyBgStars, textColorPrimary, redBg, lightAccent, greenBg, deepOrangeBg, deepPurpleBg,
                tealBg, backgroundColor, blueBg, deepPurpleDark;

        static {
            // These run on the first use of ColorUtils and go through getColor, so
            // AppPreferences.appContext must be ready by then. A failure is reported as fatal
            // through Logger.reportException, but the class stays usable.
            colorAccent = getColor(R.color.colorAccent);
            white = getColor(R.color.white);
            black = getColor(R.color.black);
            brightShadow = getColor(R.color.bright_shadow);
            transparent = getColor(R.color.transparent);
            greyDark = getColor(R.color.grey_dark_bg);
            greyBgStars = getColor(R.color.grey_bg_stars_layout);
            textColorPrimary = getColor(R.color.text_color_primary);
            redBg = getColor(R.color.red_bg);
            getColor(R.color.light_green_bg);
            lightAccent = getColor(R.color.light_accent);
            greenBg = getColor(R.color.green_bg);
            deepOrangeBg = getColor(R.color.deep_orange_bg);
            deepPurpleBg = getColor(R.color.deep_purple_bg);
            deepPurpleDark = getColor(R.color.deep_purple_dark);
            tealBg = getColor(R.color.teal_bg);
            backgroundColor = getColor(R.color.background_color);
            blueBg = getColor(R.color.blue_bg);
        }

        public static int randomColor() {
            // Alpha is fully opaque and each channel is drawn from 0 to 254.
            return Color.rgb(RandomUtils.nextInt(255), RandomUtils.nextInt(255), RandomUtils.nextInt(255));
        }

    }

    public static class TextViewUtils {

        public static void setHtmlText(TextView view, String htmlText) {
            // Both branches parse with legacy HTML behavior; from Android N the flag form is used,
            // because the single-argument overload is deprecated there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY));
            } else {
                view.setText(Html.fromHtml(htmlText));
            }
        }

        public static void applyAppTypeface(TextView view) {
            view.setTypeface(AppPreferences.font);
        }

    }

    public static class NetworkUtils {

        public static boolean isNetworkAvailable() {
            boolean netInfo = false;
            try {

                ConnectivityManager cm =
                        (ConnectivityManager) AppPreferences.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // True only for an active network that is connected; a missing network or any
                // exception yields false.
                netInfo = activeNetwork != null &&
                        activeNetwork.isConnected();
            } catch (Throwable t) {
                Logger.logException(t, "Exception in Utils.Network.isNetworkAvailable");
            }

            return netInfo;
        }
    }

    public static class StringUtils {

        public static boolean isBlank(final CharSequence cs) {
            // Null, empty and whitespace-only input all count as blank; trim strips every
            // character at or below a space.
            if (cs == null || cs.length() == 0) {
                return true;
            }
            return cs.toString().trim().length() == 0;
        }


        /**
         * Treats the string as digits with one implied decimal place and puts a point before the
         * last character: "123" becomes "12.3", "10" becomes "1.0" and a single "5" becomes "5.0".
         * Null or empty input returns N\A.
         */
        public static String formatDecimal(String decimal) {
            if (decimal == null || decimal.length() < 1) {
                return "N\\A";
            }
            char[] chars = decimal.toCharArray();
            int length = chars.length;

            if (length == 1) {
                return decimal + ".0";
            }
            StringBuilder finalText = new StringBuilder();
            for (int i = 0; i < length; i++) {
                char c = chars[i];

                if (i == length - 1)
                    finalText.append(".");

                finalText.append(c);
            }

            return finalText.toString();
        }

    }


}
