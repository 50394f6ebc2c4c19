/*
 * Drives the level-selection screen shared by single- and multi-player subclasses: a paged
 * carousel of level thumbnails, a level label, a banner ad and a daily brains bonus. _init must
 * run first, because it finds the views and builds the pager and adapter that every later method
 * uses. Page moves from arrow taps, long presses, onStart and refreshes all go through
 * changeSelectedPage, which posts to the pager. PageListener keeps lastPosition, isPagerIdle and
 * the label in step with the pager. Subclasses supply start, beforeRefreshLevelPage and release,
 * and onDestroy calls release after _release.
 */
package net.selvovex.mind.skillz;

import android.content.Intent;
import android.os.Build;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.squareup.picasso.Picasso;

import java.util.Calendar;

import net.selvovex.mind.skillz.rcomponents.LevelPage;
import net.selvovex.mind.skillz.rcomponents.LevelPageAdapter;
import net.selvovex.mind.skillz.rcomponents.RVelocityPager;
import net.selvovex.mind.skillz.userdata.BillingUtils;
import net.selvovex.mind.skillz.userdata.Brains;
import net.selvovex.mind.skillz.userdata.Properties;
import net.selvovex.mind.skillz.userdata.StarsData;
import net.selvovex.mind.skillz.utils.ConsentManager;
import net.selvovex.mind.skillz.utils.NewAdsManager;
import net.selvovex.mind.skillz.utils.RHandler;
import net.selvovex.mind.skillz.utils.RLogger;

public abstract class RGameActivity extends BaseActivity {

	/**
	 * Static, so it is shared by every instance; it stops onStart from reselecting the page again
	 * until onDestroy clears it.
	 */
	public static boolean isLoaded;
	/**
	 * Index of the page that is currently centred, kept by PageListener.onPageSelected and used as
	 * the origin for the arrows and for refreshes.
	 */
	public int lastPosition = 1;
	protected boolean wasLastLevelRandom = false;
	private int consecutive = 0;
	protected TextView viewCurrentLevel;
	protected RVelocityPager viewPager;
	private PageListener pageListener;
	private LevelPageAdapter myPagerAdapter;
	private boolean isPagerIdle = true;
	private boolean isShowingPromoDialog;
	protected boolean isMultiPlayer;
	private AdView adView;
	/**
	 * True while a code-driven page change runs, so that onPageScrolled does not select pages
	 * early on its own.
	 */
	private boolean isClickedArrow;

	public static final int RESULT_REFRESH_LEVELS = 5;

	public void _init() {
		viewCurrentLevel = findViewById(R.id.viewCurrentLevel);
		viewCurrentLevel.setTypeface(Properties.mainTypeFace);
		viewCurrentLevel.setGravity(Gravity.CENTER);

		final TextView btnStart = findViewById(R.id.btnStart);
		btnStart.setTypeface(Properties.mainTypeFace);
		btnStart.setGravity(Gravity.CENTER);

		viewPager = findViewById(R.id.pager);
		int currentHeight = Properties.getScreenHeight();
		int currentWidth = Properties.getScreenWidth();

		// Sizes come from the screen: for a height of 1920 the stars strip is 106 and the thumb
		// height is 480 with divisor 4 or 640 with divisor 3.
		LevelPage.HEIGHT_STARS_LAYOUT = currentHeight / 18;
		int divisor = Build.VERSION.SDK_INT >= 36 ? 4 : 3;
		LevelPage.PREFERRED_THUMB_HEIGHT = currentHeight / divisor;
		LevelPage.PREFERRED_THUMB_WIDTH = currentWidth / divisor;

		myPagerAdapter = new LevelPageAdapter(this, isMultiPlayer);
		viewPager.setAdapter(myPagerAdapter);
		
		// On newer SDKs the pager shows one unpadded page without scaling; on older ones a 25%
		// side padding (270 px on a 1080 px width) lets the neighbouring pages show, scaled by
		// PageTransformer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
            viewPager.setClipToPadding(true);
	        viewPager.setPadding(0, 0, 0, 0);
	        viewPager.setOffscreenPageLimit(1);
	        viewPager.setPageTransformer(false, null);
        } else {
	        viewPager.setClipToPadding(false);
	        viewPager.setPadding((int) (currentWidth * .25), 0, (int) (currentWidth * .25), 0);
	        viewPager.setOffscreenPageLimit(5);
	        viewPager.setPageTransformer(false, new PageTransformer());
        }
		pageListener = new PageListener();
		viewPager.setOnPageChangeListener(pageListener);

		// One listener serves both arrows: a long press on the left one jumps to the first page,
		// and on any other view it jumps to the last.
		View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if (v.getId() == R.id.left_imageView) {
					goToFirstLevelPage();
				} else {
					goToLastLevelPage();
				}
				return true;
			}
		};

		findViewById(R.id.left_imageView)
				. setOnLongClickListener(longClickListener);
		findViewById(R.id.right_imageView)
				. setOnLongClickListener(longClickListener);

		Picasso.get()
				.load(R.drawable.back_wood_1)
				.into((ImageView) findViewById(R.id.background_image_view));
		checkForShowingAd(true);
	}

	private void checkForShowingPromo() {
	}

	/**
	 * Only adds brains once at least 24 hours have passed since the stored midnight of the last
	 * claim. A gap of 48 hours or more resets the streak to 1 and gives 1 brain. Otherwise a
	 * streak under 5 gives that many brains, and from 5 on it gives 5, or the full streak on
	 * multiples of 10. For example, a stored 9 claimed 30 hours ago becomes 10 and gives 10
	 * brains.
	 */
	private void checkForDailyBonus() {
		long lastTime = Properties.getLong("LAST_DAY_WHEN_GOT_DAILY_BONUS", 0);
		if (lastTime == 0) {
			// first time we sign in
			updateDailyBonusDate();
			Properties.putInt("DAYS_CONSECUTIVES", 1);
			Brains.addMore(1);
			refreshLevelPage();
			return;
		}

		int daysConsecutive = Properties.getIntFromPref("DAYS_CONSECUTIVES",  0);
		daysConsecutive += 1;
		if (System.currentTimeMillis() - lastTime < 86400000L) {
			// did not pass yet 24 hours from the last time we got the
			// daily brains bonus
			return;
		}
		if (System.currentTimeMillis() - lastTime >= 172800000L || daysConsecutive == 1) {
			// here daysConsecutive sets as 1
			Brains.addMore(1);
			daysConsecutive = 1;
		} else {
			// daysConsecutive is greater than 1
			if (daysConsecutive < 5) {
				// we add brains as many as the days consecutive
				Brains.addMore(daysConsecutive);
			} else {
				// when we have multiple of 10 we add as many brains as the
				// days consecutive.
				// otherwise we add 5 brains
				if (daysConsecutive % 10 == 0) {
					Brains.addMore(daysConsecutive);
				} else {
					Brains.addMore(5);
				}
			}
		}

		updateDailyBonusDate();
		Properties.putInt("DAYS_CONSECUTIVES", daysConsecutive);
		refreshLevelPage();
	}

	/**
	 * update the last time we got daily bonus now
	 */
	private void updateDailyBonusDate() {
		// Stores today's midnight, not the current time, so the 24 and 48 hour windows count from
		// the start of the claim day.
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
		calendar.set(java.util.Calendar.MINUTE, 0);
		calendar.set(java.util.Calendar.SECOND, 0);

		Properties.putLong("LAST_DAY_WHEN_GOT_DAILY_BONUS", calendar.getTimeInMillis());
	}

	abstract public void start(View v);

	@Override
	public void onStart() {
		super.onStart();
		checkForShowingPromo();
		try {
			// The 100 delay lets the pager lay out before the first selection: the page of the
			// highest reached level in single player, or page 0 in multiplayer.
			viewPager.postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						if (!isLoaded) {
							int currPos = isMultiPlayer ? 0 : (StarsData.getHighLevel() - 1);
							changeSelectedPage(currPos);
							viewPager.setOffscreenPageLimit(Build.VERSION.SDK_INT >= 36 ? 1 : 5);
							isLoaded = true;
						}
					} catch (Throwable e) {
						RLogger.printException(e,"onStart() in RGameActivity: " + isMultiPlayer, true);
					}
				}
			}, 100);
		} catch (Throwable e) {
			RLogger.printException(e,"onStart() in RGameActivity: " + isMultiPlayer, true);
		}
	}



	public int getLastPosition() {
		return lastPosition;
	}

	public boolean isPagerIdle() {
		return isPagerIdle;
	}

	@Override
	public void onDestroy() {

		try {
			// Cleared first so the next instance selects its start page again.
			isLoaded = false;
			RHandler.removeAll();
			// Base teardown runs before the subclass release hook.
			_release();
			release();
			if (adView != null) {
				adView.destroy();
				adView = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	public void setCurrentItem(int pos) {
		try { 
			isClickedArrow = true;
			isPagerIdle = false;
			// The arrow flag is set before the move so that onPageScrolled does not fire
			// selections while the pager animates.
			viewPager.setCurrentItemInternal(pos, true, true, 700);
		} catch (Throwable e) {
			RLogger.printException(e,"Exception in setCurrentItem in GameActivity: ");
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			// The request code, not the result code, is compared with RESULT_REFRESH_LEVELS; on a
			// match the pages refresh, a banner loads and one action counts toward an
			// interstitial.
			if (requestCode == RESULT_REFRESH_LEVELS) {
				refreshLevelPage();
				checkForShowingAd(true);
				NewAdsManager.increaseAction();
				if (NewAdsManager.shouldShowAd()) {
					NewAdsManager.showAd(this, null);
				}
			}
		} catch (Throwable e) {
			RLogger.printException(e,"Exception in onActivityResult in GameActivity: ");
		}
	}

	private void refreshLevelPage() {
		try {
			beforeRefreshLevelPage();
			// Last played level is 1-based, so level 12 gives page 11; multiplayer adds 1 because
			// its page 0 is the random entry.
			final int selected = Properties.getLastPlayedLevel() - 1;
			SparseArray<LevelPage> arrayLevelPages = myPagerAdapter.array;
			/* refresh the levels from the current page onwards */
			for (int i = 0; i <= 96; i++) {
				try {
					LevelPage levelPage = arrayLevelPages.get(i);
					if (null != levelPage && levelPage.getLevel() >= lastPosition) {
						levelPage.refresh();
					}
				} catch (Throwable e) {
					RLogger.printException(e, "Exception in GameActivity in method refreshLevelPage() while iterating levels to refresh. Index: " + i);
				}
			}
			viewPager.postDelayed(new Runnable() {
				public void run() {
					// A random game clears the flag and leaves the pager where it is.
					if (wasLastLevelRandom) {
						wasLastLevelRandom = false;
						return;
					}
					int nextLevel = isMultiPlayer ? selected + 1 : selected;
					changeSelectedPage(nextLevel);
				}
			}, 100);
		} catch (Throwable e) {
			RLogger.printException(e,"Exception in refreshLevelPage in GameActivity");
		}
	}

	/**
	 * Returns with no ad unless consent exists, the user is shown ads and the layout has an
	 * adView, which is looked up once and cached.
	 */
	private void checkForShowingAd(boolean load) {
		try {
			if (!ConsentManager.hasConsent(this)) {
				return;
			}
			if (!BillingUtils.showAdsForThisUser()) {
				return;
			}
			if (adView == null) {
				adView = findViewById(R.id.adView);
			}
			if (adView == null) {
				return;
			}
			if (load) {
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						RLogger.v("Banner loaded");
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						RLogger.v("Banner failed to load: " + (loadAdError != null ? loadAdError.getMessage() : ""));
					}

					@Override
					public void onAdOpened() {
						RLogger.v("Banner opened");
					}

					@Override
					public void onAdClicked() {
						RLogger.v("Banner clicked");
					}
				});
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
		} catch (Throwable e) {
			RLogger.printException(e, "Exception checking for showing ad");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (!ConsentManager.hasConsent(this)) {
				return;
			}
			// Resumes the banner only under the same consent and billing checks used to load it,
			// while onPause pauses any existing banner before the superclass runs.
			if (BillingUtils.showAdsForThisUser() && adView != null) {
				adView.resume();
			}
		} catch (Throwable e) {
			RLogger.printException(e,"onResume adView.resume()");
		}
	}

	@Override
	protected void onPause() {
		try {
			if (adView != null) {
				adView.pause();
			}
		} catch (Throwable e) {
			RLogger.printException(e,"onPause adView.pause()");
		}
		super.onPause();
	}

	/**
	 * Clears the arrow flag 200 after a code-driven move; changeSelectedPage removes any earlier
	 * pending copy first, so an old copy cannot clear the flag too soon.
	 */
	private final Runnable isClickedRunnable = new Runnable() {
		@Override
		public void run() {
			isClickedArrow = false;
		}
	};

	/**
	 * Ignores pages outside 0 to 95 in single player or 0 to 96 in multiplayer. A move of more
	 * than one page jumps without animation, for example 3 to 10, while a move of one page or less
	 * animates with duration 700.
	 */
	private void changeSelectedPage(final int page) {
		
		try { 
			
			viewPager.post(new Runnable() {
			
			public void run() {
				try { 
					if (page < 0) {
						return;
					}
					if (isMultiPlayer) {
						if (page > 96) {
							return;
						}
					} else {
						if (page > 95) {
							return;
						}
					}

					int totalPages = page > lastPosition ? page - lastPosition : lastPosition - page;
					isClickedArrow = true;
					viewPager.removeCallbacks(isClickedRunnable);
					viewPager.postDelayed(isClickedRunnable, 200);
					if (totalPages > 1) {
						viewPager.setCurrentItem(page, false);
					} else {
						viewPager.setCurrentItemInternal(page, true, false, 700);
					}
				} catch (Throwable e) {
					RLogger.printException(e,"changeSelectedPage in RGameActivity in Post: " + isMultiPlayer, true);
				}
			}

		});

		} catch (Throwable e) {
			RLogger.printException(e,"changeSelectedPage in RGameActivity: " + isMultiPlayer, true);
		}
	}

	public void prevLevelClicked(View v) {
		changeSelectedPage(lastPosition - 1);
	}
	
	public void nextLevelClicked(View v) {
		changeSelectedPage(lastPosition + 1);
	}
	
	private void goToFirstLevelPage() {
		changeSelectedPage(0);
	}
	
	private void goToLastLevelPage() {
		changeSelectedPage(isMultiPlayer ? 96 : 95);
	}
	
	public void _release() {
		try {
			if (viewPager != null) {
				viewPager.setAdapter(null);
				viewPager.removeAllViews();
				viewPager.release();
			}
			viewPager = null;
			myPagerAdapter = null;
			viewCurrentLevel =null;
			pageListener = null;
		} catch (Throwable e) {
			RLogger.printException(e,"Exception in _release() in RGameActivity");
		}		
	}

	abstract public void beforeRefreshLevelPage();
	abstract public void release();

	/**
	 * Turns raw pager callbacks into lastPosition, isPagerIdle and label updates.
	 */
	private class PageListener implements ViewPager.OnPageChangeListener {

		/**
		 * Holds the previous i + v so that the next scroll callback can compare against it.
		 */
		float sum = 0;
		
		@Override
		public void onPageScrolled(int i, float v, int currentItemOffset) {
			if (currentItemOffset != 0) {
				isPagerIdle = false;
			}
			// During a user drag, or when the pager is two or more pages off, the page rounds to
			// the nearest: i = 4 with v = 0.6 becomes 5, which is then selected early so the label
			// follows the finger.
			if (!isClickedArrow || Math.abs(i - lastPosition) >= 2) {
				i = sum > i + v ? v > 0.5f ? i + 1 : i : v > 0.5f ? i + 1 : i;
			}
			if (lastPosition != i && !isClickedArrow) {
				onPageSelected(i);
			}
			
			sum = i + v;
		}

		@Override
		public void onPageSelected(int postition) {
			try {
				// Takes the centred look off the old page before the new page is marked.
				SparseArray<LevelPage> array = myPagerAdapter.array;
				LevelPage page = array.get(lastPosition);
				if (null != page) {
					page.setOnCenter(false);
				}
				page = array.get(postition);
				if (null != page) {
					if (isMultiPlayer) {
						if (postition == 0) {
							viewCurrentLevel.setText(getString(R.string.random));
						} else {
							// Multiplayer page p shows level p, since page 0 is the random entry,
							// while single player page p shows level p + 1.
							viewCurrentLevel.setText(String.format(getResources().getString(R.string.level_upper_format), postition));
						}
					} else {
						viewCurrentLevel.setText(String.format(getResources().getString(R.string.level_upper_format), postition + 1));
					}
				}
				lastPosition = postition;
			} catch (Throwable e) {
				RLogger.printException(e,"onPageSelected in RGameActivity: " + isMultiPlayer, true);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				isClickedArrow = false;
				// Once the pager is idle the arrow flag is cleared and the page scales are
				// recomputed for the final position.
				viewPager.transformPages();
			}
			
			isPagerIdle = state == ViewPager.SCROLL_STATE_IDLE;
		}

	}
	
	
	public class PageTransformer implements RVelocityPager.PageTransformer {
	    private static final float MIN_SCALE = 0.72f;

		@Override
		public void transformPage(View view, float position) {
			float s = MIN_SCALE;
			if (!Float.isNaN(position) && !Float.isInfinite(position)) {
				// Scale peaks at 1 when position is 0.5 and falls by half the distance from there,
				// not going below 0.72: position 0 gives 0.75, and -0.5 or 1.5 would give 0.5, so
				// they clamp to 0.72.
				s = Math.max(MIN_SCALE, 1f - Math.abs((position - .5f) / 2));
				s = Float.isNaN(s) || Float.isInfinite(s) ? s = 1 : s;
				
		    	view.setScaleX(s);
			    view.setScaleY(s);
			} else {
				view.setScaleX(1);
			    view.setScaleY(1);		
			}
		}
	}
}
