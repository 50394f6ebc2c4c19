/*
 * Shows the adapter's views from currentPosition as a stack of up to three, with the current one
 * on top. A swipe, either by a drag past a third of the width or by the swipe methods, animates
 * the top view off, advances currentPosition, picks the next child as top and adds a new view at
 * the bottom. The listener hears the swiped position and, once every position is gone,
 * onStackEmpty. Adapter changes rebuild the stack from the current position.
 */
package net.selvovex.mind.skillz.rcomponents.swipecards;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * A stack of the adapter's views, the one at the current position on top. The top view is swiped
 * away to the left or right, by a drag past a third of the width or by swipeTopViewToLeft/Right;
 * the listener hears the swiped position and, after the last one, that the stack is empty.
 */
public class SwipeStack extends FrameLayout {

    /**
     * At most this many views are children at once, apart from a swiped view still animating out.
     */
    private static final int VISIBLE_VIEWS = 3;
    private static final long SWIPE_DURATION = 250;

    private Adapter adapter;
    private SwipeListener listener;
    private int currentPosition;
    private boolean canSwipe = true;
    private View topView;
    private float downX;

    /**
     * Both callbacks rebuild from currentPosition, so data changes keep the player's place in the
     * stack.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillStack();
        }

        @Override
        public void onInvalidated() {
            fillStack();
        }
    };

    public SwipeStack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(Adapter adapter) {
        // Unregistering first stops an old adapter from still rebuilding this stack. A null
        // adapter throws at registerDataSetObserver.
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        resetStack();
    }

    public void setListener(SwipeListener listener) {
        this.listener = listener;
    }

    /**
     * Only drags are switched off; swipeTopViewToLeft/Right still work.
     */
    public void setCanSwipe(boolean canSwipe) {
        this.canSwipe = canSwipe;
    }

    public void resetStack() {
        currentPosition = 0;
        fillStack();
    }

    public void swipeTopViewToLeft() {
        swipeTopView(false);
    }

    public void swipeTopViewToRight() {
        swipeTopView(true);
    }

    private void fillStack() {
        removeAllViews();
        topView = null;
        if (adapter == null) return;
        // With 5 items at position 3, last is min(5, 6) - 1 = 4, so positions 4 and 3 are added.
        int last = Math.min(adapter.getCount(), currentPosition + VISIBLE_VIEWS) - 1;
        // Added bottom first, so the view at the current position is drawn on top.
        for (int position = last; position >= currentPosition; position--) {
            // No view is recycled, so the adapter makes a new view each time.
            View view = adapter.getView(position, null, this);
            addView(view);
            topView = view;
        }
    }

    private void swipeTopView(boolean toRight) {
        if (topView == null) return;
        final View swiped = topView;
        int position = currentPosition;
        // Advanced right away, before the animation ends, so a second swipe during the flight
        // takes the next view.
        currentPosition++;
        // Moving by the stack width plus the view's own width takes it fully off either side.
        float distance = getWidth() + swiped.getWidth();
        swiped.animate().translationX(toRight ? distance : -distance).setDuration(SWIPE_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Removed only after the animation, so it stays a child while it flies and
                        // is skipped when the new top is picked.
                        removeView(swiped);
                    }
                });
        topView = null;
        // Children are ordered bottom to top, so the nearest child below the swiped one is the
        // next position.
        for (int i = indexOfChild(swiped) - 1; i >= 0; i--) {
            if (getChildAt(i) != swiped) {
                topView = getChildAt(i);
                break;
            }
        }
        // After the first swipe currentPosition is 1, so position 3 is added at index 0, at the
        // bottom of the stack.
        int next = currentPosition + VISIBLE_VIEWS - 1;
        if (next < adapter.getCount()) addView(adapter.getView(next, null, this), 0);

        if (listener == null) return;
        if (toRight) listener.onViewSwipedToRight(position);
        else listener.onViewSwipedToLeft(position);
        // Comes after the swipe report, so the last position is reported before onStackEmpty.
        if (currentPosition >= adapter.getCount()) listener.onStackEmpty();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Takes every touch, the down included, whenever a drag is possible, so children get no
        // touches then.
        return canSwipe && topView != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canSwipe || topView == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The top view follows the finger from the down point.
                topView.setTranslationX(event.getX() - downX);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float dx = event.getX() - downX;
                // The threshold is a third of the stack width: at 900 px wide, a drag past 300 px
                // swipes towards its side.
                if (Math.abs(dx) > getWidth() / 3f) swipeTopView(dx > 0);
                else topView.animate().translationX(0).setDuration(SWIPE_DURATION);
                return true;
        }
        return false;
    }

    public interface SwipeListener {
        void onViewSwipedToLeft(int position);

        void onViewSwipedToRight(int position);

        void onStackEmpty();
    }
}
