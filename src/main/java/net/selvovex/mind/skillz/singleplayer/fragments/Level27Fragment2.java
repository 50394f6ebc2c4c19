/*
 * Runs a three-round timed touch level on seven rows of tiles, where the player drags one finger
 * across the grid. initViews builds the tiles and, after the first layout pass, wraps each tile in
 * a ClickableCell with slightly enlarged bounds; nextRound then gives every cell a per-round
 * status and starts a Timer. onTouch forwards finger positions to the cells, and onStatusChanged
 * ends the round once no cell is clickable any more. Lifting the finger, a second finger,
 * onCellTapped or the timer running out shows the failed screen instead. The timer thread, the
 * UI-thread touch handler and the cell callbacks share timerRunning, roundEnded and elapsedTicks.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Serves as the listener for every ClickableCell and as the touch listener on the background
 * layout, so finger input reaches the cells only through onTouch.
 */
public class Level27Fragment2 extends BaseLevelFragment implements ClickableCell.StatusListener, View.OnTouchListener {

	private Timer timer;

	private int strokeWidth;
	private ArrayList<View> tileViews;
	/**
	 * Stays null until the first global layout pass; nextRound and onTouch depend on it being
	 * built.
	 */
	private ArrayList<ClickableCell> tiles;
	/**
	 * Set only by round 1 of nextRound; while it is false, the layout callback starts the round
	 * itself.
	 */
	private boolean patternShown;
	private boolean timedOut;
	/**
	 * Gates onTouch, and tells onPauseBlocked whether to restart the timer.
	 */
	private boolean timerRunning;

	private void initViews() {
		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

		final RelativeLayout backgroundLayout = (RelativeLayout) rootView.findViewById(R.id.background_layout);
		backgroundLayout.setOnTouchListener(this);

		ViewGroup firstRow = (ViewGroup) rootView.findViewById(R.id.layout1);
		ViewGroup secondRow = (ViewGroup) rootView.findViewById(R.id.layout2);
		ViewGroup thirdRow = (ViewGroup) rootView.findViewById(R.id.layout3);
		ViewGroup fourthRow = (ViewGroup) rootView.findViewById(R.id.layout4);
		ViewGroup fifthRow = (ViewGroup) rootView.findViewById(R.id.layout5);
		ViewGroup sixthRow = (ViewGroup) rootView.findViewById(R.id.layout6);
		ViewGroup seventhRow = (ViewGroup) rootView.findViewById(R.id.layout7);

		tileViews = new ArrayList<>();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = 1f;
		params.topMargin = AppUtils.ViewUtils.dpToPx(1f);
		params.bottomMargin = AppUtils.ViewUtils.dpToPx(1f);

		// Tiles per row, not in total: 15 per row gives 105 tiles, and 12 per row gives 84.
		final int MAX_TILES = !AppPreferences.isSwDefault() ? 5 * 3 : 4 * 3;

		// Each pass appends one tile to every row, so tileViews index i sits in row i%7, column
		// i/7; the modulo patterns in nextRound follow this order.
		for(int i = 0; i < MAX_TILES; i++) {
			final View firstTileView = new View(getActivity());
			firstTileView.setBackgroundColor(Color.BLUE);
			firstRow.addView(firstTileView, params);
			tileViews.add(firstTileView);

			final View secondTileView = new View(getActivity());
			secondTileView.setBackgroundColor(Color.BLUE);
			secondRow.addView(secondTileView, params);
			tileViews.add(secondTileView);

			final View thirdTileView = new View(getActivity());
			thirdTileView.setBackgroundColor(Color.BLUE);
			thirdRow.addView(thirdTileView, params);
			tileViews.add(thirdTileView);

			final View fourthTileView = new View(getActivity());
			fourthTileView.setBackgroundColor(Color.BLUE);
			fourthRow.addView(fourthTileView, params);
			tileViews.add(fourthTileView);

			final View fifthTileView = new View(getActivity());
			fifthTileView.setBackgroundColor(Color.BLUE);
			fifthRow.addView(fifthTileView, params);
			tileViews.add(fifthTileView);

			final View sixthTileView = new View(getActivity());
			sixthTileView.setBackgroundColor(Color.BLUE);
			sixthRow.addView(sixthTileView, params);
			tileViews.add(sixthTileView);

			final View seventhTileView = new View(getActivity());
			seventhTileView.setBackgroundColor(Color.BLUE);
			seventhRow.addView(seventhTileView, params);
			tileViews.add(seventhTileView);

		}

		// The pixel dimension divided by density yields its dp value, and half of that is added to
		// each side of every cell's bounds.
		strokeWidth = (int) ((getResources().getDimension(R.dimen.level27_stroke_width)) / getResources().getDisplayMetrics().density);

		// Tile hit areas can only be measured once the layout is done
		backgroundLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				tiles = new ArrayList<>(tileViews.size());
				// The listener is removed so the cells are built only once; a later layout pass
				// would otherwise replace tiles and restart the round.
				backgroundLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				for (View tileView : tileViews) {
					final Rect tileBounds = new Rect();
					tileView.getGlobalVisibleRect(tileBounds);
					tileBounds.right += strokeWidth / 2;
					tileBounds.left -= strokeWidth / 2;
					tileBounds.bottom += strokeWidth / 2;
					tileBounds.top -= strokeWidth / 2;
					final ClickableCell cell = new ClickableCell(tileView, tileBounds, Level27Fragment2.this);
					tiles.add(cell);
				}

				// If nextRound ran before the cells existed, it cleared patternShown and returned,
				// so the round starts here instead.
				if (!patternShown)
					nextRound();
			}
		});

	}

	private void setupRound(){

		// restartRound lowers or clears currentRound first, so this increment replays the same
		// round or returns to round 1; rounds past 3 keep the previous texts and maxTime.
		currentRound++;
		elapsedTicks = 0;
		if (currentRound == 1){
			headerText = getLevelTitle();
			ruleText = getString(R.string.level27_rule);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			maxTime = timeLimitRound1;
		} else if (currentRound == 2){
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level27_rule);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			maxTime = timeLimitRound2;
		} else if (currentRound == 3){
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level27_rule);
			tapToContinueText = getString(R.string.last_round_to_pass_the_level);
			maxTime = timeLimitRound3;
		}
		roundText = getRoundText();

	}

	private void showFailedScreen(){
		try{
		    if (!isAdded())
		        return;
			timerRunning = false;
			timer.cancel();
			headerText = getString(R.string.you_failed_upper);
			callback.showFailed(headerText, ruleText, tapToContinueText, getRoundText());
		} catch (Throwable e){
			Logger.logException(e, "Level27Fragment setFailedScreen");
		}
	}

	private void startTimer(final int startTicks) {
		timerRunning = true;
		elapsedTicks = startTicks;
		progressBar.setMax(maxTime);
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				try {
					// The task cancels itself once onStatusChanged, onRelease or a stop has ended
					// the round.
					if (roundEnded || isStopped) {
						cancel();
						return;
					}

					// Runs on the Timer thread, once every tickInterval milliseconds; elapsedTicks
					// doubles as the round's score.
					progressBar.setProgress(++elapsedTicks);

					if (elapsedTicks >= maxTime) {
						cancel();
						if (!roundEnded) {
							// Raising the progress to 1 and then dropping it to 0 on a maximum of
							// 1 empties the bar.
							progressBar.setMax(1);
							progressBar.setProgress(1);
							progressBar.setProgress(0);

							final Activity activity = getActivity();
							// A detached fragment has no activity, so no failed screen is shown.
							if(activity == null) {
								cancel();
								return;
							}

							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										// Checked again because the round may end between this
										// tick and the UI-thread run.
										if (!roundEnded) {
											timedOut = true;
											ruleText = getString(R.string.time_is_up);
											tapToContinueText = "";
											showFailedScreen();
										}
									} catch (Throwable e) {
										Logger.reportException(e, "runOnUiThread Level27Fragment", true);
									}
								}
							});

						}
					}
				} catch (Throwable e){
					Logger.logException(e, "startTimer Level27Fragment");
				}
			}
		}, 0, tickInterval);
	}

	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
		if (timer == null)
			return;
		// Resumes a timer that was running from the tick it had reached, rather than from zero.
		if (timerRunning)
			startTimer(elapsedTicks);
	}

	@Override
	public void onStatusChanged() {
		// Any cell that is still clickable keeps the round going; the round passes once none are
		// left.
		for (ClickableCell cell : tiles) {
			if (cell.isClickable()) {
				return;
			}
		}

		// The ticks taken are stored as this round's score, which calculateStars sums later.
		roundScores.put(currentRound,elapsedTicks);
		roundEnded = true;
		timerRunning = false;
		timer.cancel();
		if (currentRound == totalRounds) {
			calculateStars();
			callback.showSuccessScreen(getBeFasterMessage(),starCount);
		} else {
			startRound();
		}
	}

	@Override
	public void calculateStars(){
		// With a total limit of 1000 ticks, the thresholds are 770, 860, 910 and 950; a summed
		// time of 880 earns 3 stars, and 960 or more earns 1. All three rounds must have a score
		// recorded.
		int totalLimit = timeLimitRound1 + timeLimitRound2 + timeLimitRound3;
		int time =  roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
		starCount = 1;
		if (time < totalLimit * 0.77)
			starCount = 5;
		else if (time < totalLimit * 0.86)
			starCount = 4;
		else if (time < totalLimit * 0.91)
			starCount = 3;
		else if (time < totalLimit * 0.95)
			starCount = 2;
	}

	@Override
	public void restartRound(boolean tryAgain) {
		try{
			// startRound's setupRound adds one, so decrementing here replays the current round,
			// and 0 goes back to round 1.
			if(tryAgain)
				currentRound--;
			else
				currentRound = 0;
			roundEnded = false;
			startRound();
		} catch(Throwable e){
			Logger.logException(e, "Exception in initForTryAgain:");
		}
	}

	@Override
	public void startRound(){
		setupRound();
		callback.showMessage(headerText,ruleText,tapToContinueText,roundText,delay);
	}

	@Override
	public void nextRound(){
		// Called before the layout pass has built the cells; the layout callback will call this
		// method again.
		if(tiles == null){
			patternShown = false;
			return;
		}
		if (currentRound == 1) {
            patternShown = true;
            // Round 1 gives status 2 to indexes 4, 9, 14 and so on, and status 1 to every other
            // cell.
            for (int i = 0, tilesSize = tiles.size(); i < tilesSize; i++) {
                if((i+1)%5==0)
                    tiles.get(i).applyStatus(2,false);
                else
                    tiles.get(i).applyStatus(1,false);
            }
        } else if (currentRound == 2){
            // Round 2 gives status 2 to indexes 0, 5, 10 and so on.
            for (int i = 0, tilesSize = tiles.size(); i < tilesSize; i++) {
                if(i%5==0)
                    tiles.get(i).applyStatus(2,false);
                else
                    tiles.get(i).applyStatus(1,false);
            }
        } else {
            for (int i = 0, tilesSize = tiles.size(); i < tilesSize; i++) {
                // Round 3 adds multiples of 9, so status 2 goes to 0, 5, 9, 10, 15, 18, 20 and so
                // on.
                if(i%5==0 || i%9==0)
                    tiles.get(i).applyStatus(2,false);
                else
                    tiles.get(i).applyStatus(1,false);
            }
        }
		roundEnded = false;
		startTimer(0);
	}

	@Override
	public void passRoundWithMaximum() {
		try{
			if (roundScores != null) {
                if (currentRound == 1) {
                    // Stores 79% of the round's limit without ending the round; if all three
                    // rounds are set this way, the sum lies just under 79% of the total, which
                    // usually falls in the four-star band.
                    roundScores.put(1,(int) (0.79*timeLimitRound1));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (0.79*timeLimitRound2));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (0.79*timeLimitRound3));
                }
            }
		} catch (Throwable e) {
			Logger.logException(e, "Exception in passRoundWithMaximum in Level27Fragment");
		}
		
	}

	@Override
	public void onRelease() {
		releaseViews();
		callback = null;
		// Makes any pending timer tick cancel itself, even if the cancel below throws.
		roundEnded = true;
		try{
			if (timer != null)
				timer.cancel();
			timer = null;
		} catch (Throwable e){
		}
	}

	@Override
	public void onLevelStop(){
		super.onLevelStop();
		// timerRunning is left unchanged, which is what lets onPauseBlocked restart the timer from
		// elapsedTicks.
		if (timer != null)
			timer.cancel();
	}

	@Override
	public void onCellTapped() {
		// Cleared before showFailedScreen so that further touches are ignored even if the fragment
		// is not added.
		timerRunning = false;
		ruleText = getString(R.string.level27_failed_pressed_red);
		tapToContinueText = "";
		showFailedScreen();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Both attach overloads may run, and the first GameCallback found is kept.
		if(callback==null) {
			if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view and tiles are built once and reused on later calls; only the progress bar is
		// reset each time.
		if (rootView==null) {
			initScores();
			levelNumber = 238;
			totalRounds = 3;
			rootView = inflater.inflate(R.layout.fragment_level238, container, false);
			initViews();
		}

		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		handleExtra(getArguments());
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (callback == null) {
			if (activity instanceof GameCallback) {
				callback = (GameCallback) activity;
			}
		}
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		// Returning true keeps consuming the gesture while no round is running, so no failure is
		// triggered.
		if (!timerRunning || isStopped)
			return true;

		final int tileCount = tiles.size();

		// Lifting the finger while the timer runs fails the round, so the whole path must be
		// traced in one touch.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			ruleText = getString(R.string.level27_failed_lift_up_finger);
			tapToContinueText = "";
			showFailedScreen();
			return false;
		}

		if (event.getPointerCount() > 1) {
			ruleText = getString(R.string.level27_failed_pressed_two_fingers);
			tapToContinueText = "";
			showFailedScreen();
			return false;
		}

		final int[] location = new int[2];
		v.getLocationInWindow(location);
		// Event coordinates are relative to the background view; adding its window position puts
		// them in the same space as the cell bounds.
		final int x = (int) event.getX() + location[0];
		final int y = (int) event.getY() + location[1];

		for (int i = 0; i < tileCount; i++) {
			ClickableCell cell = tiles.get(i);
			// Bounds enlarged by strokeWidth overlap their neighbours, so a point near a border
			// can reach two cells.
			if (cell.containsPoint(x, y)) {
				cell.handleTap();
			}
		}

		// Returning true keeps ACTION_MOVE events arriving for the rest of the gesture.
		return true;
	}

	/**
	 * Converts milliseconds into ticks, since one tick passes every tickInterval milliseconds; the
	 * rounds last 44, 47 and 57 seconds, with integer division rounding down.
	 */
	private final int timeLimitRound1 = (44000 / tickInterval);
	private final int timeLimitRound2 = (47000 / tickInterval);
	private final int timeLimitRound3 = (57000 / tickInterval);
}
