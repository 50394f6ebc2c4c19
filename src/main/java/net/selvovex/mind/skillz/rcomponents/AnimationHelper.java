/*
 * Builds a one-shot animation from an AnimationType. with() creates a builder whose setters return
 * the builder itself, and playOn() creates a fresh Animator from the type, applies the duration
 * and listeners, and starts it now or after the delay.
 */
package net.selvovex.mind.skillz.rcomponents;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Plays an AnimationType on a view: with(type), then duration/delay/listeners, then playOn(view).
 */
public final class AnimationHelper {

    private AnimationHelper() {
    }

    public static AnimationBuilder with(AnimationType type) {
        return new AnimationBuilder(type);
    }

    public interface AnimationEndListener {
        void onAnimationEnd(Animator animation);
    }

    public static class AnimationBuilder {
        private final AnimationType type;
        /**
         * The default duration is 1000 ms unless duration() is called.
         */
        private long duration = 1000;
        private long delay;
        private AnimationEndListener startListener;
        private AnimationEndListener endListener;

        AnimationBuilder(AnimationType type) {
            this.type = type;
        }

        public AnimationBuilder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public AnimationBuilder delay(long delay) {
            this.delay = delay;
            return this;
        }

        /**
         * The start listener uses the end-listener interface and receives the animator when it
         * starts.
         */
        public AnimationBuilder onStart(AnimationEndListener listener) {
            this.startListener = listener;
            return this;
        }

        public AnimationBuilder onEnd(AnimationEndListener listener) {
            this.endListener = listener;
            return this;
        }

        /**
         * The animation starts after the delay; the start listener runs then, the end listener
         * when it ends or is cancelled.
         */
        public void playOn(final View target) {
            // A delay of zero or less starts the animation immediately on the calling thread.
            if (delay > 0) {
                // The delay is applied by posting to the main looper, so a delayed start always
                // runs on the main thread. It is not passed to the animator.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        start(target);
                    }
                }, delay);
            } else {
                start(target);
            }
        }

        private void start(View target) {
            // A new animator is built on each start, so one builder can play on several views.
            Animator animator = type.build(target);
            animator.setDuration(duration);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Both listeners are read from the builder when each event fires, so a
                    // listener set after playOn but before the event is still used.
                    if (startListener != null) startListener.onAnimationEnd(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (endListener != null) endListener.onAnimationEnd(animation);
                }
            });
            animator.start();
        }
    }
}
