/*
 * Builds View animations for slides, fades, a sideways shake and a blinking prompt, creating a new
 * instance on every call so callers can start them independently. Separately, preload and init
 * read the system animator duration scale and, when it is not 1, set this process's ValueAnimator
 * scale back to 1 through reflection. init goes through isAnimationScaleNormal and
 * setAnimDurationScale and logs failures, while preload uses the silent API 17+ path. Both read
 * AppPreferences.appContext, so it must be set before either runs.
 */
package net.selvovex.mind.skillz.utils;

import android.os.Build;
import android.provider.Settings;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import java.lang.reflect.Method;

import net.selvovex.mind.skillz.fonts.AppPreferences;

public class AnimationFactory {

    public static Animation slideInFromBottom() {
        // Offsets are fractions of the parent's size: Y runs from 1 (one parent height below) to
        // 0, so the view rises into place over 300 ms and slows at the end.
        Animation slideIn = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideIn.setDuration(300);
        slideIn.setInterpolator(new DecelerateInterpolator());
        return slideIn;
    }

    public static Animation slideOutToTop() {
        // Y ends at -1, a full parent height above; setFillAfter keeps the view there after the
        // 500 ms run instead of letting it snap back.
        Animation outtoTop = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f);
        outtoTop.setRepeatCount(0);
        outtoTop.setDuration(500);
        outtoTop.setFillAfter(true);
        outtoTop.setInterpolator(new AccelerateInterpolator());
        return  outtoTop;
    }

    public static Animation slideInFromRight(){
        // X starts one parent width to the right and ends at 0, over 250 ms with deceleration, and
        // is held at the end.
        Animation slideIn = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT,0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideIn.setDuration(250);
        slideIn.setInterpolator(new DecelerateInterpolator());
        slideIn.setFillAfter(true);
        return slideIn;
    }

    public static Animation slideInFromLeft(){
        // Mirror of slideInFromRight: X starts at -1, one parent width to the left.
        Animation slideIn = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT,0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideIn.setDuration(250);
        slideIn.setInterpolator(new DecelerateInterpolator());
        slideIn.setFillAfter(true);
        return slideIn;
    }

    public static Animation slideOutToLeft(){
        // X goes from 0 to -1 parent width in 200 ms, shorter than the 250 ms entries, speeding
        // up; fill-after leaves the view off screen.
        Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setRepeatCount(0);
        outtoLeft.setDuration(200);
        outtoLeft.setFillAfter(true);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return  outtoLeft;
    }

    public static Animation slideOutToRight(){
        // Mirror of slideOutToLeft, ending one parent width to the right.
        Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f,Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoRight.setRepeatCount(0);
        outtoRight.setDuration(200);
        outtoRight.setFillAfter(true);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return  outtoRight;
    }

    public static Animation createFadeInAnimation() {
        // Alpha 0 to 1 over 300 ms; fill-after holds full opacity once the run ends.
        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(300);
        fadeIn.setFillAfter(true);
        return fadeIn;
    }

    /**
     * Fills after, so the view stays hidden until another animation or layout change shows it.
     */
    public static Animation createFadeOutAnimation() {
        Animation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(300);
        fadeOut.setFillAfter(true);
        return fadeOut;
    }

    /**
     * Shakes sideways by a tenth of the view's width, five times in 500 ms.
     */
    public static Animation createWrongAnimation() {
        Animation shake = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        shake.setDuration(500);
        shake.setInterpolator(new CycleInterpolator(5));
        return shake;
    }

    /**
     * Fades the prompt in and out twice (4 passes of 900 ms) and ends faded out.
     */
    public static Animation createTapToContinueAnimation() {
        Animation blink = new AlphaAnimation(0f, 1f);
        blink.setDuration(900);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(3);
        blink.setFillAfter(true);
        return blink;
    }

    /**
     * Silent variant: on API 17+, whenever the global animator scale is not 1, it resets this
     * process's scale through reflection. A missing setting reads as 1, the platform default. All
     * errors are swallowed.
     */
    public static void preload(){
        try {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1
                    && Settings.Global.getFloat(AppPreferences.appContext.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1)!=1)
                setAnimDurationScaleApi17();
        } catch (Throwable ignored) {
        }
    }


    /**
     * Logged variant of preload that also covers pre-17 devices.
     */
    public static void init() {
        if (!isAnimationScaleNormal())
            setAnimDurationScale();
    }

    /**
     * Reads Settings.Global on API 17 and up and Settings.System below it, each with a default of
     * 1. Only an exact 1 counts as normal, so a scale of 0.5 or 0 returns false.
     */
    public static boolean isAnimationScaleNormal() {
        try {
            float scale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                scale = Settings.Global.getFloat(AppPreferences.appContext.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1);
            else
                scale = Settings.System.getFloat(AppPreferences.appContext.getContentResolver(), Settings.System.ANIMATOR_DURATION_SCALE, 1);
            return scale == 1;
        } catch (Throwable e) {
            Logger.logException(e, "checkIfAnimationIsOk");
        }
        // Any read failure reports "not normal", so init then forces the scale.
        return false;
    }

    @SuppressWarnings("unchecked")
    private static void setAnimDurationScale() {
        try {
            // ValueAnimator.setDurationScale is looked up by name. Invoking it with a null
            // receiver works because the method is static, and passing 1f gives animators in this
            // process their normal durations.
            Class valueAnimatorClass = Class.forName("android.animation.ValueAnimator");
            Method setDurationScale = valueAnimatorClass.getMethod("setDurationScale", new Class[]{float.class});
            setDurationScale.invoke(null, new Object[]{1f});
        } catch (Throwable e) {
            Logger.logException(e, "overrideAnimationDurationScale");
        }
    }

    @SuppressWarnings("unchecked")
    private static void setAnimDurationScaleApi17(){
        try{
            // Same reflective call as setAnimDurationScale, except that failures are dropped
            // instead of logged.
            Class valueAnimatorClass = Class.forName("android.animation.ValueAnimator");
            Method setDurationScale = valueAnimatorClass.getMethod("setDurationScale", new Class[] { float.class });
            setDurationScale.invoke(null, new Object[] { 1f });
        } catch (Throwable ignored) {
        }
    }

}
