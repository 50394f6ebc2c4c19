/*
 * A stopwatch-style layout that shows elapsed or remaining time in a text view and ends when its
 * stop card is tapped. Inflation wires the child views and builds a tick runnable. start() records
 * a start timestamp and posts that runnable, which reposts itself every 50 ms on the view's
 * handler until stop() or a tap sets the stopped flag and removes pending callbacks. Each tick
 * computes currentMillis from the start time, the base time and the direction set by setTimeState
 * or setIsAscending, then formats it in updateText. A tap also reports to the
 * OnMaxTimeElapsedListener when one is set.
 */
package net.selvovex.mind.skillz.rcomponents;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.text.DecimalFormat;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.utils.AppUtils;

public class Level118CountDown extends LinearLayout implements View.OnClickListener {

    /**
     * Pads every field to two digits, so 5 becomes "05".
     */
    private final DecimalFormat twoDigitFormat = new DecimalFormat("00");
    /**
     * These flags choose which fields updateText writes. By default only minutes and seconds are
     * on, giving mm:ss.
     */
    private boolean showHours = false;
    private boolean showMinutes = true;
    private boolean showMillis = false;
    private boolean showSeconds = true;
    private OnMaxTimeElapsedListener maxTimeListener;
    private boolean ascending;
    private TextView timeText;
    private CardView stopCardView;
    /**
     * Checked at the top of each tick, so a tick that runs after stop() or a tap returns without
     * posting another.
     */
    private volatile boolean stopped;
    private Handler handler;
    /**
     * Wall-clock time captured by start(). Each tick measures elapsed time from it.
     */
    private long startTime;
    /**
     * Offset in ms. It is the starting value when counting up and the total when counting down.
     */
    private long baseTime;
    private long extraTimeDiff;
    private Runnable tickRunnable;
    private long currentMillis;

    public Level118CountDown(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Level118CountDown(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Called from onFinishInflate, so the child ids must belong to this view's inflated layout.
     * The handler and runnable exist only after this runs, so start(), stop(), clicks and
     * setEnabled depend on inflation having finished.
     */
    private void initViews() {
        timeText = (TextView) findViewById(R.id.textView);
        stopCardView = (CardView) findViewById(R.id.stop_card_view);
        stopCardView.setOnClickListener(this);
        AppUtils.TextViewUtils.applyAppTypeface(timeText);
        AppUtils.TextViewUtils.applyAppTypeface((TextView) findViewById(R.id.text_view_stop));
        setClickable(false);
        handler = new Handler();
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                if (stopped) return;
                baseTime -= extraTimeDiff;
                // Counting up, a base of 10 000 plus 2 500 ms since start gives 12 500. Counting
                // down, a base of 60 000 minus 2 500 ms gives 57 500.
                if (ascending) {
                    currentMillis = System.currentTimeMillis() - startTime + baseTime;
                } else {
                    currentMillis = baseTime - (System.currentTimeMillis() - startTime);
                }
                currentMillis -= extraTimeDiff;
                updateText();
                // Reposts itself every 50 ms, so the display refreshes about twenty times a second
                // while running.
                handler.postDelayed(this, 50);
            }
        };
    }

    /**
     * Splits currentMillis into hours, minutes within the hour, seconds within the minute and
     * hundredths. For 3 725 430 ms this gives 1 h, 2 min and 5 s, and 430 ms becomes 43
     * hundredths. The default fields then show "02:05", and with all fields on the text is
     * "01:02:05:43".
     */
    private void updateText() {
        long mills = currentMillis;
        int hours = (int) (mills / (1000 * 60 * 60));
        int minutes = (int) ((mills % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) (((mills % (1000 * 60 * 60)) % (1000 * 60)) / 1000);
        mills = (int) mills % 1000;
        long rem = mills % 10;
        mills -= rem;
        int millis = (int) (mills / 10);
        StringBuilder b = new StringBuilder();
        // A colon goes before a field only when an earlier field was written, so the text never
        // starts with a separator.
        if (showHours) {
            b.append(twoDigitFormat.format(hours));
        }
        if (showMinutes) {
            if (showHours) {
                b.append(":");
            }
            b.append(twoDigitFormat.format(minutes));
        }
        if (showSeconds) {
            if (showHours || showMinutes) {
                b.append(":");
            }
            b.append(twoDigitFormat.format(seconds));
        }

        if (showMillis) {
            if (showHours || showMinutes || showSeconds) {
                b.append(":");
            }
            b.append(twoDigitFormat.format(millis));
        }
        timeText.setText(b.toString());
    }

    public long getCurrentMillis() {
        return currentMillis;
    }

    /**
     * Shakes the stop card for one second. The end listener does nothing.
     */
    public void playShakeAnimation() {
        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
        builder.duration(1000);
        builder.onEnd(new AnimationHelper.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {

            }
        });
        builder.playOn(stopCardView);
    }

    /**
     * Sets direction, base and offset, then redraws the last computed currentMillis. It neither
     * starts ticking nor resets startTime.
     */
    public void setTimeState(boolean ascending, long baselineTimeAscendMillis, long extraTimeDiff) {
        this.ascending = ascending;
        this.baseTime = baselineTimeAscendMillis;
        this.extraTimeDiff = extraTimeDiff;
        updateText();
    }

    /**
     * Tapping the stop card ends the count the same way stop() does, then notifies the listener,
     * which can read the final value through getCurrentMillis.
     */
    @Override
    public void onClick(View v) {
        stopped = true;
        handler.removeCallbacks(tickRunnable);
        if (maxTimeListener != null) maxTimeListener.onMaxTimeElapsed(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    /**
     * Each call takes a fresh start timestamp, so elapsed time restarts from zero while baseTime
     * is kept. The first tick runs on the handler's next turn.
     */
    public void start() {
        stopped = false;
        startTime = System.currentTimeMillis();
        handler.post(tickRunnable);
    }

    public void stop() {
        stopped = true;
        handler.removeCallbacks(tickRunnable);
    }

    /**
     * Enabling sets the accent colour at once. Disabling fades the card from the accent colour to
     * the green background over 300 ms. Only the stop card's enabled state and colour change here.
     */
    @Override
    public void setEnabled(boolean enabled) {
        stopCardView.setEnabled(enabled);
        if (enabled) {
            stopCardView.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
        } else {
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), AppUtils.ColorUtils.colorAccent, AppUtils.ColorUtils.greenBg);
            colorAnimation.setDuration(300); // milliseconds
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    stopCardView.setCardBackgroundColor((int) animator.getAnimatedValue());
                }
            });
            colorAnimation.start();
        }
    }

    public void setExtraTimeDiff(long extraTimeDiff) {
        this.extraTimeDiff = extraTimeDiff;
    }

    public void setIsAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public void setOnMaxTimeElapsedPassed(OnMaxTimeElapsedListener l) {
        maxTimeListener = l;
    }

    /**
     * Colours only the time text.
     */
    public void setTextColor(int color) {
        timeText.setTextColor(color);
    }

    public interface OnMaxTimeElapsedListener {
        void onMaxTimeElapsed(Level118CountDown v);
    }
}
