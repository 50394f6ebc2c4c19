/*
 * Stopwatch that posts a tick every 10 ms on a main-thread Handler. Each tick works the elapsed
 * time out from the start on uptimeMillis, redraws the enabled fields, and stops and calls the
 * listener once the maximum is reached. Stopping keeps the elapsed time, so start() resumes from
 * it, and reset() sets it back to zero.
 */
package net.selvovex.mind.skillz.rcomponents;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * Stopwatch that counts up from zero and shows the elapsed time in the chosen fields. On reaching
 * the maximum set by setMaxMillis it stops and tells its OnMaxTimeElapsedListener.
 */
public class RCountdown extends LinearLayout {

    /**
     * A 10 ms tick matches the hundredths shown in the millis field.
     */
    private static final long TICK = 10;

    private final DecimalFormat twoDigitFormat = new DecimalFormat("00");
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView timeText;
    /**
     * Only seconds are shown by default. With every field turned off, the text is empty.
     */
    private boolean showHours, showMinutes, showSeconds = true, showMillis;
    /**
     * Long.MAX_VALUE works as no limit until setMaxMillis is called.
     */
    private long maxMillis = Long.MAX_VALUE;
    private long startTime;
    private long elapsed;
    private boolean running;
    private OnMaxTimeElapsedListener listener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            elapsed = SystemClock.uptimeMillis() - startTime;
            // Clamped so the display and getTimeElapsed() never show more than the maximum once it
            // has stopped.
            if (elapsed >= maxMillis) {
                elapsed = maxMillis;
                stop();
                updateText();
                if (listener != null) listener.onTimeElapsed();
                return;
            }
            updateText();
            handler.postDelayed(this, TICK);
        }
    };

    public RCountdown(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        timeText = new TextView(context);
        timeText.setTextSize(32);
        addView(timeText);
        updateText();
    }

    public void start() {
        // Moves the start back by the time already counted, so it resumes: elapsed 4000 at uptime
        // 100000 gives startTime 96000.
        startTime = SystemClock.uptimeMillis() - elapsed;
        running = true;
        handler.removeCallbacks(tick);
        // Posted at once rather than delayed, so the display updates on the next loop pass.
        handler.post(tick);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    /**
     * Stops and goes back to zero.
     */
    public void reset() {
        stop();
        elapsed = 0;
        updateText();
    }

    public long getTimeElapsed() {
        // While running, the value is worked out fresh, so it can be ahead of the last tick and is
        // not clamped to the maximum.
        return running ? SystemClock.uptimeMillis() - startTime : elapsed;
    }

    public void setMaxMillis(long maxMillis) {
        this.maxMillis = maxMillis;
    }

    public void setOnMaxTimeElapsedPassed(OnMaxTimeElapsedListener listener) {
        this.listener = listener;
    }

    public void setShowHours(boolean show) {
        showHours = show;
        updateText();
    }

    public void setShowMinutes(boolean show) {
        showMinutes = show;
        updateText();
    }

    public void setShowSeconds(boolean show) {
        showSeconds = show;
        updateText();
    }

    public void setShowMillis(boolean show) {
        showMillis = show;
        updateText();
    }

    public void setTypeface(Typeface typeface) {
        timeText.setTypeface(typeface);
    }

    /**
     * The millis field holds hundredths: 8150 ms with seconds and millis shown reads "08:15".
     */
    private void updateText() {
        long t = elapsed;
        StringBuilder b = new StringBuilder();
        // Hours do not wrap. Minutes and seconds are taken modulo the larger unit: 3725000 ms with
        // every field shown reads "01:02:05:00".
        if (showHours) b.append(twoDigitFormat.format(t / 3600000));
        if (showMinutes) {
            // A separator is only added once an earlier field has written something.
            if (b.length() > 0) b.append(":");
            b.append(twoDigitFormat.format(t % 3600000 / 60000));
        }
        if (showSeconds) {
            if (b.length() > 0) b.append(":");
            b.append(twoDigitFormat.format(t % 60000 / 1000));
        }
        if (showMillis) {
            if (b.length() > 0) b.append(":");
            b.append(twoDigitFormat.format(t % 1000 / 10));
        }
        timeText.setText(b.toString());
    }

    public interface OnMaxTimeElapsedListener {
        void onTimeElapsed();
    }
}
