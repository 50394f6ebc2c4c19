/*
 * Level-select screen: a paged strip of level cards with a level label, a banner ad, a one-time
 * tutorial, and the choice of ad or promo after a level is played. Most page moves go through
 * changeSelectedPage. It posts to the pager, raises programmaticScroll and schedules that flag's
 * reset. While the flag is up, PageChangeHandler ignores scroll positions; otherwise it updates
 * currentPage and the label. initViews needs to run before onStart, because onStart posts its
 * first positioning through pager, which happens once until onDestroy clears the static
 * firstStartDone flag. Results from a played level arrive in onActivityResult, which refreshes the
 * pages and may show an interstitial or promo.
 */
package net.selvovex.mind.skillz;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import net.selvovex.mind.skillz.crosspromo.CrossPromoManager;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.fonts.BillingManager;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.rcomponents.LevelPagerAdapter;
import net.selvovex.mind.skillz.rcomponents.RVelocityPager;
import net.selvovex.mind.skillz.rcomponents.RecycledLevelPage;
import net.selvovex.mind.skillz.rcomponents.tutorial.TutorialOverlay;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.InterstitialHelper;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public abstract class GameActivity extends BaseActivity {

    private AdView bannerAd;
	protected RVelocityPager pager;
	private LevelPagerAdapter adapter;
	private PageChangeHandler pageChangeHandler;
	/**
	 * Static, so it outlives this instance. onStart sets it after the first positioning and
	 * onDestroy clears it, so a new instance positions the pager again but a restart of the same
	 * one does not.
	 */
	public static boolean firstStartDone = false;
    protected TextView currentLevelView;
    protected boolean tutorialShowing;
    /**
     * Normal mode has pages 0 to 389 labelled levels 1 to 390. Random mode adds page 0 as the
     * random card, and page n there is labelled level n.
     */
    protected boolean randomMode;

    /**
     * Index of the page the label shows, updated in onPageSelected. It is 1 until the first
     * selection.
     */
    public int currentPage = 1;

    /**
     * Makes the next refreshLevelPage skip its automatic move once; the delayed runnable clears
     * it.
     */
    protected boolean suppressNextSelection = false;

    /**
     * True during a move started by code, so PageChangeHandler ignores scroll positions.
     * scrollFlagReset clears it, and so does the pager going idle.
     */
    private boolean programmaticScroll;

    /**
     * One shared instance, so changeSelectedPage can remove a pending reset before it posts a new
     * one.
     */
    private final Runnable scrollFlagReset = new Runnable() {
        @Override
        public void run() {
            programmaticScroll = false;
        }
    };

    private void scrollToStart() {
        changeSelectedPage(0);
    }

    private void scrollToEnd() {
        // The last valid page is 389 in normal mode and 390 in random mode, where page 0 is the
        // extra random card.
        changeSelectedPage(randomMode ? 390 : 389);
    }

    /**
     * Lets the subclass update level state, refreshes the adapter, then 100 ms later moves to the
     * saved level's page. The saved level is read before the delay. Example: saved level 12 gives
     * lastLevel 11, so the target is page 11 in normal mode and page 12 in random mode; both carry
     * the label for level 12.
     */
    private void refreshLevelPage(){
        try{
            updateLevelState();
            final int lastLevel = AppPreferences.getLevel() - 1;
            adapter.notifyDataSetChanged();
            pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (suppressNextSelection) {
                        suppressNextSelection = false;
                    } else {
                        changeSelectedPage(randomMode ? lastLevel + 1 : lastLevel);
                    }
                }
            }, 100);
        }catch(Throwable t){
            Logger.logException(t, "Exception in refreshLevelPage in GameActivity");
        }
    }

    private void updateBannerAd(){
        try{
            if(BillingManager.shouldShowAds()){
                boolean showAdd = false;
                // A new ad request is made only when the banner goes from GONE to VISIBLE, so
                // resuming with the banner already visible does not reload it.
                if(bannerAd.getVisibility() == View.GONE){
                    bannerAd.setVisibility(View.VISIBLE);
                    showAdd = true;
                }
                if(showAdd){
                    AdRequest adRequest = new AdRequest.Builder().build();
                    bannerAd.loadAd(adRequest);
                }
            }
        }catch(Throwable t){
            Logger.logException(t,"Exception checking for showing ad");
        }
    }

    /**
     * Applies only when the current level is 11 to 39, the unlock-itself tutorial is pending and
     * the first-level tutorial is done. tutorialShowing blocks re-entry until the user completes
     * it. changeSelectedPage and the tutorial builder both post to the pager, so the tutorial is
     * created after the page move has run. Returns true when a tutorial was scheduled.
     */
    private boolean maybeShowTutorial() {
        if(tutorialShowing) return false;
        int currentLevel = StarsData.getCurrentLevel();
        if(currentLevel > 10 && currentLevel < 40 && AppPreferences.needsTutorialUnlockItself() && !AppPreferences.needsTutorialFirstLevel()) {
            tutorialShowing = true;
            changeSelectedPage(currentLevel);

            pager.post(new Runnable() {
                @Override
                public void run() {
                    try{

                        createDefaultTutorial(getString(R.string.tutorial_earn_stars_unlock_itself), "", pager, new TutorialOverlay.TutorialListener() {
                                    @Override
                                    public void onTutorialComplete() {
                                        // Completing the tutorial clears the block, records the
                                        // tutorial as seen so the condition no longer matches, and
                                        // returns to the first page.
                                        tutorialShowing = false;
                                        AppPreferences.markTutorialUnlockItself();
                                        scrollToStart();
                                    }
                                }).show();
                    }catch(Throwable t){
                        Logger.logException(t, " viewPager.post createTutorial");
                    }
                }
            });
            return true;
        }

        return false;
    }
	
	private class PageChangeHandler implements ViewPager.OnPageChangeListener{

        /**
         * position plus offset from the previous callback, after any rounding; compared with the
         * new sum to tell the scroll direction. Example: position 4 at offset 0.6 stores 5.6.
         */
        float lastOffset = 0f;

        @Override
        public void onPageScrollStateChanged(int state) {
            // Idle ends a programmatic move before scrollFlagReset fires, and lets the pager run
            // its own idle handling.
            if(state == ViewPager.SCROLL_STATE_IDLE) {
                programmaticScroll = false;
                pager.onScrollIdle();
            }
        }

        /**
         * While a programmatic scroll stays within one page of currentPage, the raw position is
         * kept. Otherwise an offset above 0.5 rounds up in either direction, e.g. position 4 at
         * offset 0.6 becomes 5. onPageSelected runs only on a change outside programmatic scrolls.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Classic settle logic
            if (programmaticScroll && Math.abs(position - currentPage) < 2) {
                // still settling, keep old page
            } else if ((position + positionOffset) > lastOffset) {
                if (positionOffset > 0.5f) position += 1;
            } else {
                if (positionOffset > 0.5f) position += 1;
            }

            if (currentPage != position && !programmaticScroll) {
                onPageSelected(position);
            }
            lastOffset = position + positionOffset;
        }

        @Override
		public void onPageSelected(int position) {
			try{
                // Label mapping: in random mode page 0 reads as the random card and page 7 as
                // level 7; otherwise page 7 reads as level 8. currentPage is set after the text,
                // so if setting the text throws, currentPage keeps its old value.
                if (randomMode) {
                    if (position == 0) {
                        currentLevelView.setText(getString(R.string.random));
                    } else {
                        currentLevelView.setText(String.format(getResources().getString(R.string.level_upper_format), position));
                    }
                }else{
                    currentLevelView.setText(String.format(getResources()
                            .getString(R.string.level_upper_format), position + 1));
                }
                currentPage = position;
			}catch(Throwable t){
				Logger.reportException(t, "onPageSelected in RGameActivity: " + randomMode, true);
			}
		}
	}
	
	/**
	 * Scales each page by 0.97 minus half its distance from 0.5, floored at 0.72. Examples:
	 * position 0.5 gives 0.97, positions 0 and 1 give 0.72, and -0.5 would give 0.47, which is
	 * raised to 0.72.
	 */
	public class ZoomPageTransformer implements RVelocityPager.PageTransformer {

	    @Override
	    public void transformPage(View view, float position) {
            float scale = .97f;
            scale -= Math.abs((position - .5f) / 2);

            // don't scale below this
            if (scale < .72f) scale = .72f;

            view.setScaleX(scale);
            view.setScaleY(scale);
	    }
	}

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Unlike changeSelectedPage, this moves at once, with no range check and no jump for distant
     * pages.
     */
    public void scrollToPage(int targetPage) {
        try{
            // No reset is scheduled here; the flag clears only when the pager reports state 0
            // through onPageScrollStateChanged.
            programmaticScroll = true;
            pager.setCurrentItemWithVelocity(targetPage,true,true,700); // use smooth
        }catch(Throwable t){
            Logger.logException(t, "Exception in setCurrentItem in GameActivity: ");
        }
    }

    @Override
    public void onContentRefresh(){
        super.onContentRefresh();
        refreshLevelPage();
    }
	
	/**
	 * Every view here comes from findViewById, so the subclass layout has to be set first.
	 */
	public void initViews(){

        currentLevelView = (TextView) findViewById(R.id.viewCurrentLevel);
        currentLevelView.setTypeface(AppPreferences.font);
        currentLevelView.setGravity(Gravity.CENTER);

        TextView btnStart = (TextView) findViewById(R.id.btnStart);
        btnStart.setTypeface(AppPreferences.font);
        btnStart.setGravity(Gravity.CENTER);

		pager = (RVelocityPager)findViewById(R.id.pager);
		int height = AppPreferences.getScreenHeight();
		int width = AppPreferences.getScreenWidth();
		// Static value shared by all pages: one eighteenth of the screen height. For example, 1920
		// px gives 106 px after integer division.
		RecycledLevelPage.starsLayoutHeight = height/18;
		adapter = new LevelPagerAdapter(this, randomMode);
		pager.setAdapter(adapter);
        pager.setClipToPadding(false);
        // A quarter of the width as padding on each side, with clipping off, leaves the centred
        // page half the width and lets its neighbours show at the edges. For example, width 1080
        // gives 270 px on each side.
        pager.setPadding((int)(width * .25), 0, (int)(width * .25), AppUtils.ViewUtils.dpToPx(8.0F));
        pager.setOffscreenPageLimit(5);
        pager.setPageTransformer(false, new ZoomPageTransformer());
		pageChangeHandler = new PageChangeHandler();
        pager.setOnPageChangeListener(pageChangeHandler);

        // A long press on the left arrow goes to the first page; a long press on the right arrow,
        // the only other view given this listener, goes to the last.
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(v.getId() == R.id.left_imageView){
                    scrollToStart();
                }else{
                    scrollToEnd();
                }
                return true;
            }
        };

        findViewById(R.id.left_imageView).setOnLongClickListener(onLongClickListener);
        findViewById(R.id.right_imageView).setOnLongClickListener(onLongClickListener);

        Picasso.with(this).load(R.drawable.back_wood_1).into((ImageView)findViewById(R.id.background_image_view));

        requestPromoImage();

        // Startup checks run only while the application is not yet initialized; runStartupChecks
        // initializes it first.
        if(!MainApplication.initialized){
            runStartupChecks();
        }
	}
	
	/**
	 * Detaches the adapter and releases the pager, then drops the view references. Exceptions are
	 * only logged.
	 */
	public void releaseViews(){
        try{
        	if(pager != null){
        		pager.setAdapter(null);
                pager.removeAllViews();
                pager.release();
        	}
            pager = null;
            adapter = null;
            currentLevelView = null;
            pageChangeHandler = null;
        }catch(Throwable t){
        	Logger.logException(t, "Exception in _release() in RGameActivity");
        }
	}
	
	/**
	 * Called from onDestroy after releaseViews.
	 */
	public abstract void releaseResources();
    /**
     * Called by refreshLevelPage before the adapter is notified.
     */
    public abstract void updateLevelState();
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try{
            Logger.logTrace("Android: onActivityResult() RGameActivity");
            super.onActivityResult(requestCode, resultCode, data);
            // The billing manager sees each result first. A result it does not handle only
            // refreshes the pages. A handled result with request code 5 also refreshes, counts
            // toward the interstitial, and picks at most one follow-up: the cross-promo, an
            // interstitial, or the promo image.
            boolean handled = BillingManager.handleActivityResult(requestCode, resultCode, data);
            if(!handled){
                refreshLevelPage();
            }else if(requestCode == 5){
                refreshLevelPage();
                InterstitialHelper.incrementCounter();
                // When the saved level equals 390 and network and ads are on, the first such
                // result sets bonusLevelChristmasPlayed and shows the cross-promo directly. Later
                // results follow the same interstitial-then-promo order as other levels.
                if(AppPreferences.getLevel() == 390 && AppUtils.NetworkUtils.isNetworkAvailable() && BillingManager.shouldShowAds()){
                    if(!AppPreferences.bonusLevelChristmasPlayed){
                        AppPreferences.bonusLevelChristmasPlayed = true;
                        showCrossPromo();
                    }else if(InterstitialHelper.shouldShowAd()){
                        InterstitialHelper.showInterstitial(this,null);
                    }else if(CrossPromoManager.getInstance().isEligibleLevelThree() && AppUtils.NetworkUtils.isNetworkAvailable() && BillingManager.shouldShowAds()) {
                        // With the image already fetched the promo can run; otherwise the fetch
                        // starts now, so a later result can show it.
                        if(promoImageLoaded){
                            showCrossPromoIfReady();
                        }else{
                            requestPromoImage();
                        }
                    }
                }else if(InterstitialHelper.shouldShowAd()){
                    InterstitialHelper.showInterstitial(this,null);
                }else if(CrossPromoManager.getInstance().isEligibleLevelThree() && AppUtils.NetworkUtils.isNetworkAvailable() && BillingManager.shouldShowAds()) {
                    if(promoImageLoaded){
                        showCrossPromoIfReady();
                    }else{
                        requestPromoImage();
                    }
                }
            }
        }catch(Throwable t){
            Logger.logException(t, "Exception in onActivityResult in GameActivity: ");
        }
    }
	
	@Override
	public void onDestroy() {
		try {
            // Cleared so the next instance positions its pager on start.
            firstStartDone = false;
            // Pending UiHandler callbacks are cancelled before the views are released, and
            // releaseViews runs before releaseResources. super.onDestroy sits after the try, so an
            // Exception during cleanup does not skip it.
            UiHandler.cancelAll();
            releaseViews();
            releaseResources();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

    @Override
    protected void onPause() {
        super.onPause();
        try{
            bannerAd.pause();
        }catch (Throwable t){
            Logger.logException(t,"hide banner");
        }
    }

    @Override
	protected void onResume() {
		super.onResume();
        try{
            // With ads on, the banner is resumed and, if it was hidden, made visible and loaded.
            // With ads off, nothing happens here.
            if(BillingManager.shouldShowAds()){
                bannerAd.resume();
                updateBannerAd();
            }
        }catch (Throwable t){
            Logger.logException(t, "onResume Appodeal.resume()");
        }
	}

    @Override
    public void onStart() {
        super.onStart();

        // Looked up and loaded on every start, so the current layout needs the ad view before
        // onStart.
        bannerAd = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);

        preloadContent();

        try{
            // Runs 100 ms later through the pager, and only until firstStartDone is set. Normal
            // mode opens at the current level's page, level minus 1. Random mode opens at page 0
            // and skips the tutorial.
            pager.postDelayed(new Runnable() {
                public void run() {
                    try{
                        if(!firstStartDone){
                            changeSelectedPage(randomMode ? 0 : StarsData.getCurrentLevel() - 1);
                            pager.setOffscreenPageLimit(5);
                            firstStartDone = true;
                            if(!randomMode) maybeShowTutorial();
                        }
                    }catch(Throwable t){
                        Logger.reportException(t, "onStart() in RGameActivity: " + randomMode, true);
                    }
                }
            }, 100);
        }catch(Throwable t){
            Logger.reportException(t, "onStart() in RGameActivity: " + randomMode, true);
        }
    }
	
	private void preloadContent(){
	}

    /**
     * Range limits live in changeSelectedPage, so next on the last page or previous on page 0 is
     * ignored. For example, page 0 asks for -1 and returns.
     */
    public void nextLevelClicked(View view){
        changeSelectedPage(currentPage + 1);
    }

    public void prevLevelClicked(View view){
        changeSelectedPage(currentPage - 1);
    }

    /**
     * Posted to the pager, so the move runs on the UI thread after earlier queued work and reads
     * currentPage at that moment. Targets below 0 or above 389 (390 in random mode) are ignored.
     */
    protected void changeSelectedPage(final int position) {
        try{
            pager.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (position < 0) return;
                        if (randomMode) {
                            if (position > 390) return;
                        } else {
                            if (position > 389) return;
                        }

                        // distance between current and target
                        int distance = position > currentPage ? position - currentPage : currentPage - position;

                        // Each call restarts the 200 ms window: the pending reset is removed and a
                        // new one posted. Rapid moves therefore keep the flag up until 200 ms
                        // after the last one, or until the pager goes idle.
                        programmaticScroll = true;

                        pager.removeCallbacks(scrollFlagReset);
                        pager.postDelayed(scrollFlagReset, 200);

                        // Example: from page 3 to 10 the distance is 7, so the pager jumps; from 3
                        // to 4 it scrolls.
                        if (distance > 1) {
                            // jump directly
                            pager.jumpToItem(position, false);
                        } else {
                            // smooth scroll exactly 1 page
                            pager.setCurrentItemWithVelocity(position, true, false, 700);
                        }
                    }catch(Throwable t){
                        Logger.reportException(t, "changeSelectedPage in RGameActivity in Post: " + randomMode, true);
                    }
                }
            });
        }catch(Throwable t){
            Logger.reportException(t, "changeSelectedPage in RGameActivity: " + randomMode, true);
        }
    }

    public abstract void start(View view);
}
