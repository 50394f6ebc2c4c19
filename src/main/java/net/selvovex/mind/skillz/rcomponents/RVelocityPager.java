package net.selvovex.mind.skillz.rcomponents;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The level picker's pager: a ViewPager with the calls the pickers use to move between pages.
 */
public class RVelocityPager extends ViewPager {

    public RVelocityPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * ViewPager keeps its own velocity-based scroll internal, so this scrolls as setCurrentItem
     * does; always and velocity are not used.
     */
    public void setCurrentItemWithVelocity(int item, boolean smoothScroll, boolean always, int velocity) {
        setCurrentItem(item, smoothScroll);
    }

    public void jumpToItem(int item, boolean smoothScroll) {
        setCurrentItem(item, smoothScroll);
    }

    /**
     * Runs when a scroll has settled. No scroll speed is kept here, so there is nothing to reset.
     */
    public void onScrollIdle() {
    }

    public void release() {
        clearOnPageChangeListeners();
        setPageTransformer(false, null);
    }
}
