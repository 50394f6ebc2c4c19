/*
 * Counts from a base value towards a limit on a main-thread Handler and shows whole seconds in a
 * centred TextView. configure() sets the direction and the values, and start() begins posting a
 * tick every 50 ms. Each tick works the time out from the start of uptimeMillis, stops at the
 * limit and reports to the listener. A tap stops the counter and reports onTimeStopped.
 */
package net.selvovex.mind.skillz.rcomponents;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A seconds counter the player stops with a tap. configure() sets whether it counts up or down,
 * its start value and its limit; a tap stops it and reports onTimeStopped, passing the limit
 * stops it and reports onTimeElapsed.
 */
public class Level85CountDown extends LinearLayout implements View.OnClickListener {

    /**
     * Only whole seconds are shown, so checking every 50 ms keeps the limit check and the display
     * within one tick of the real time.
     */
    private static final long TICK = 50;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView timeText;
    private boolean ascending;
    private long baseMillis;
    private long limitMillis;
    private long startTime;
    private long currentMillis;
    private boolean running;
    private CountDownListener listener;

    /**
     * Works the value out from the start time instead of adding TICK each run, so late Handler
     * runs do not pile up into drift.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            long elapsed = SystemClock.uptimeMillis() - startTime;
            currentMillis = ascending ? baseMillis + elapsed : baseMillis - elapsed;
            // With ascending, base 0 and limit 10000, a tick at elapsed 10030 is clamped to 10000
            // and shows "10". When counting down, the limit is the floor.
            if (ascending ? currentMillis >= limitMillis : currentMillis <= limitMillis) {
                currentMillis = limitMillis;
                stop();
                updateText();
                if (listener != null) listener.onTimeElapsed(Level85CountDown.this);
                return;
            }
            updateText();
            handler.postDelayed(this, TICK);
        }
    };

    public Level85CountDown(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        timeText = new TextView(context);
        timeText.setTextSize(28);
        addView(timeText);
        setOnClickListener(this);
    }

    /**
     * Only shows the base value. Nothing is posted until start().
     */
    public void configure(boolean ascending, int baseMillis, long limitMillis) {
        this.ascending = ascending;
        this.baseMillis = baseMillis;
        this.limitMillis = limitMillis;
        currentMillis = baseMillis;
        updateText();
    }

    /**
     * Each start begins again from the base. Removing pending ticks first keeps a second start()
     * from running two tick loops.
     */
    public void start() {
        startTime = SystemClock.uptimeMillis();
        currentMillis = baseMillis;
        running = true;
        updateText();
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public long getCurrentMillis() {
        return currentMillis;
    }

    public void setTextColor(int color) {
        timeText.setTextColor(color);
    }

    /**
     * Shakes the counter to show it was the wrong one.
     */
    public void markWrong() {
        AnimationHelper.with(AnimationType.Shake).duration(1000).playOn(timeText);
    }

    public void setOnMaxTimeElapsedPassed(CountDownListener listener) {
        this.listener = listener;
    }

    /**
     * Reports onTimeStopped on every tap, even when the counter is not running or has already
     * reached its limit.
     */
    @Override
    public void onClick(View v) {
        stop();
        if (listener != null) listener.onTimeStopped(this);
    }

    private void updateText() {
        // Integer division cuts the value down to whole seconds: 9950 ms shows "9".
        timeText.setText(String.valueOf(currentMillis / 1000));
    }

    public interface CountDownListener {
        void onTimeStopped(Level85CountDown countDown);

        void onTimeElapsed(Level85CountDown countDown);
    }
}
