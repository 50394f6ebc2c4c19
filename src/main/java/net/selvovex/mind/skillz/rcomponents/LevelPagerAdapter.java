package net.selvovex.mind.skillz.rcomponents;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import net.selvovex.mind.skillz.R;

/**
 * The picker's pages: one RecycledLevelPage per level (390), or in random mode a random entry on
 * page 0 followed by the 390 levels.
 */
public class LevelPagerAdapter extends PagerAdapter {

    private final Activity activity;
    private final boolean randomMode;
    /**
     * The pages currently attached to the pager, by position.
     */
    private final SparseArray<RecycledLevelPage> attachedPages = new SparseArray<>();

    public LevelPagerAdapter(Activity activity, boolean randomMode) {
        this.activity = activity;
        this.randomMode = randomMode;
    }

    @Override
    public int getCount() {
        return randomMode ? 391 : 390;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RecycledLevelPage page = (RecycledLevelPage) activity.getLayoutInflater().inflate(R.layout.level_page, container, false);
        page.buildLayout();
        page.bind(randomMode, position);
        container.addView(page);
        attachedPages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        attachedPages.remove(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Also refreshes the attached pages, so locks and stars follow the player's progress.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        for (int i = 0; i < attachedPages.size(); i++) {
            attachedPages.valueAt(i).refresh();
        }
    }
}
