/*
 * A touch listener that counts rapid successive taps and reports the final count once tapping
 * pauses. Each qualifying touch cancels the pending report and updates tapCount from the time
 * since the previous tap. It then copies the event and posts a delayed call to onMultiTap with
 * that copy. A further tap inside the delay replaces the post, so only the last post of a burst
 * fires. isTapOnDown chooses whether taps are counted on ACTION_DOWN or on a short ACTION_UP, and
 * tapTimeoutScale stretches the time windows in the down mode only.
 */
package net.selvovex.mind.skillz.rcomponents;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import net.selvovex.mind.skillz.utils.Logger;

public abstract class MultiTapTouchListener implements View.OnTouchListener {

    /**
     * Runs the delayed reports. It is bound to the thread that constructs the listener, which
     * therefore needs a Looper.
     */
    Handler handler = new Handler();
    private int tapCount = 0;
    private long lastTapTime = 0;
    private long lastDownTime = 0;
    private boolean isTapOnDown;
    private float tapTimeoutScale;
    /**
     * The copy owned by the currently posted report, kept so it can be recycled if that report is
     * cancelled.
     */
    private MotionEvent pendingCopy;

    public MultiTapTouchListener() {
        this(false, 1);
    }

    /**
     * tapTimeoutScale multiplies the system tap timeouts in the down mode, and a value of 1 keeps
     * them unchanged.
     */
    public MultiTapTouchListener(boolean isTapOnDown, float tapTimeoutScale) {
        this.isTapOnDown = isTapOnDown;
        this.tapTimeoutScale = tapTimeoutScale;
    }

    /**
     * Receives a copy of the last event of the burst together with the tap count. The copy is
     * recycled as soon as this returns, so it must not be kept.
     */
    public abstract void onMultiTap(MotionEvent e, int tapCount);

    /** Recycles a posted event copy, forgetting it if it is the pending one. Null is ignored. */
    private void releaseCopy(MotionEvent copy) {
        if (copy == null) return;
        if (pendingCopy == copy) pendingCopy = null;
        copy.recycle();
    }

    private void handleDownTouch(View v, final MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastDownTime = System.currentTimeMillis();
                // Removing every message drops the report still pending from the previous tap, and
                // releasing its copy recycles the event that report would have used.
                handler.removeCallbacksAndMessages(null);
                releaseCopy(pendingCopy);
                // A down continues the burst only if it comes within the scaled tap timeout of the
                // previous tap. With a 100 ms timeout and scale 2, a down 150 ms after the last
                // tap makes the count 2, while one 250 ms later starts over at 1.
                if (tapCount > 0 && (System.currentTimeMillis() - lastTapTime) < ViewConfiguration.getTapTimeout() * tapTimeoutScale) {
                    tapCount++;
                } else {
                    tapCount = 1;
                }
                lastTapTime = System.currentTimeMillis();
                // The count is at least 1 here, so a report is posted on every down.
                if (tapCount > 0) {
                    final MotionEvent copy = MotionEvent.obtain(e);
                    pendingCopy = copy;
                    // The report waits the scaled double-tap timeout. onMultiTap then reads
                    // tapCount as it stands when the post runs.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                onMultiTap(copy, tapCount);
                            } finally {
                                releaseCopy(copy);
                            }
                        }
                    }, (long) (ViewConfiguration.getDoubleTapTimeout() * tapTimeoutScale));
                }
                break;
            // Other actions are ignored in this mode.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                break;
        }
    }

    private void handleUpTouch(View v, final MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastDownTime = System.currentTimeMillis();
                break;

            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_OUTSIDE:
                break;
            case MotionEvent.ACTION_UP:

                handler.removeCallbacksAndMessages(null);
                releaseCopy(pendingCopy);
                // A press held longer than the tap timeout is not a tap. It resets the count and
                // posts no report.
                if ((System.currentTimeMillis() - lastDownTime) > ViewConfiguration.getTapTimeout()) {
                    tapCount = 0;
                    lastTapTime = 0;
                } else {
                    // In this mode the window between taps is the unscaled double-tap timeout,
                    // measured from the previous counted up.
                    if (tapCount > 0 && (System.currentTimeMillis() - lastTapTime) < ViewConfiguration.getDoubleTapTimeout()) {
                        tapCount++;

                    } else {
                        tapCount = 1;
                    }
                    lastTapTime = System.currentTimeMillis();
                    if (tapCount > 0) {

                        final MotionEvent copy = MotionEvent.obtain(e);
                        pendingCopy = copy;

                        handler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    onMultiTap(copy, tapCount);
                                } catch (Throwable t) {
                                    Logger.logException(t, "onTouch MultipleTapListener2");
                                } finally {
                                    releaseCopy(copy);
                                }
                            }
                        }, ViewConfiguration.getDoubleTapTimeout());
                    }
                }
                break;
        }
    }

    @Override
    public final boolean onTouch(View v, final MotionEvent e) {

        if (isTapOnDown) {
            handleDownTouch(v, e);
        } else {
            handleUpTouch(v, e);
        }
        // Returns true for every event so the view keeps receiving the rest of the gesture.
        return true;
    }
}
