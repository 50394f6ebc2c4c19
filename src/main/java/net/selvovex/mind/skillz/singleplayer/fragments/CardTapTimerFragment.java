/*
 * Runs a five-round timed level over nine card views. Each round shuffles the cards, tags them
 * with numbers, shrinks each one by a margin tied to its shuffled position, and starts a
 * fixed-rate timer whose ticks fill the progress bar. A tap on the card tagged 1 stores the
 * elapsed ticks as that round's score, then either starts the next round or, after the last round,
 * turns the scores into stars. A wrong tap or a timer overrun goes through revealAnswer, which
 * marks the target green and arms failed, so the next tap opens the failure dialog. prepareRound
 * must run before nextRound, since it advances currentRound, which nextRound reads for numbering
 * and margins.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.Logger;

public class CardTapTimerFragment extends BaseLevelFragment implements View.OnClickListener {

	/**
	 * Holds the cards in shuffled order; a card's list index decides both its tag and its margin
	 * in nextRound.
	 */
	private ArrayList<SquareImageView> cardViews;
	/**
	 * Margin fraction per list index for rounds 1 and 2: index i gets about i × 0.0146, so index 8
	 * gets about 0.117 and its card is drawn smallest.
	 */
	private SparseArray<Float> spacingEarly;
	/**
	 * Margin fraction per list index from round 3 on, about i × 0.0052, so index 8 gets only about
	 * 0.042 and the cards differ less in size.
	 */
	private SparseArray<Float> spacingLate;
	/**
	 * Set by prepareRound and cleared when the target is tapped or the round is lost; taps are
	 * judged and timeouts acted on only while it is set.
	 */
	private boolean roundActive;
	/**
	 * Armed when the reveal animation ends; while set, the next tap opens the failure dialog
	 * instead of judging a card.
	 */
	private boolean failed;
	private TextView tapToContinueTextView;

	private Timer timer;
	/**
	 * Chooses between the time-up and the wrong-card message in showFailureDialog.
	 */
	private boolean timedOut;

	/**
	 * Tag that revealAnswer looks for to mark the correct card; onClick checks the literal 1
	 * against the same tags.
	 */
	private int targetNumber = 1;

	/**
	 * Round length in timer ticks: 35 000 ms divided by the inherited tick period, using integer
	 * division.
	 */
	private int roundDuration = (30 + 5) * 1000 / tickInterval;

	/**
	 * Ends the round as lost: clearing roundActive and setting roundEnded blocks further judging
	 * and makes the timer task cancel itself on its next tick, and the wrong marker is raised
	 * above the cards before the bounce.
	 */
	private void revealAnswer() {
		try {
			roundActive = false;
			roundEnded = true;
			wrongView.bringToFront();
			showWithBounce(null, new AnimationHelper.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					try {
						// The fragment may have been detached while the animation ran; then
						// nothing is posted.
						if (!isAdded()) return;
						postTapToContinue(0);
						// failed is armed only while an activity is attached; the next tap then
						// routes to showFailureDialog.
						if (getActivity() == null) failed = false;
						else failed = true;
					} catch (Throwable e) {
						Logger.logException(e, "Exception in onAnimationEnd");
					}
				}
			});
			// Cards with no tag yet are skipped instead of parsed; the first card whose tag equals
			// targetNumber turns green.
			for (SquareImageView iv : cardViews) {
				if (iv.getTag() == null || iv.getTag().toString().isEmpty()) continue;
				if (Integer.parseInt(iv.getTag().toString()) == targetNumber) {
					iv.setImageResource(R.drawable.ic_triangle_green);
					break;
				}
			}
		} catch (Throwable e) {

		}
	}

	/**
	 * Looks up the views and precomputes the margin tables. The click listener goes on each card's
	 * parent layout, so onClick reads the card back as that layout's child 0.
	 */
	private void initViews() {
		wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

		tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
		tapToContinueTextView.setShadowLayer(3, 3, 3, Color.BLACK);
		tapToContinueTextView.setTypeface(AppPreferences.font);

        // Maps round number to elapsed ticks; keys 1 to 5 are used, and the SparseArray grows past
        // its initial capacity as needed.
        roundScores = new SparseArray<>(2);
		cardViews = new ArrayList<>(24);
		random = new Random();
		cardViews.add((SquareImageView) rootView.findViewById(R.id.card1));
		cardViews.add((SquareImageView) rootView.findViewById(R.id.card2));
		cardViews.add((SquareImageView) rootView.findViewById(R.id.card3));
		cardViews.add((SquareImageView) rootView.findViewById(R.id.card4));
		cardViews.add((SquareImageView) rootView.findViewById(R.id.card5));
		cardViews.add((SquareImageView) rootView.findViewById(R.id.card6));
		cardViews.add((SquareImageView) rootView.findViewById(R.id.card7));
		cardViews.add((SquareImageView) rootView.findViewById(R.id.card8));
		cardViews.add((SquareImageView) rootView.findViewById(R.id.card9));

		for (SquareImageView wordView : cardViews) {
            wordView.setImageResource(R.drawable.ic_arrow_black);
			((PercentRelativeLayout) wordView.getParent()).setOnClickListener(this);
		}

		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        spacingEarly = new SparseArray<>();
        spacingLate = new SparseArray<>();
        float early = 0f;
        // Each value is stored before being increased, so index 0 always gets a zero margin.
        for (int i = 0; i < cardViews.size(); i++) {
            spacingEarly.put(i, early);
            early = (float) (early + 0.0146);
        }
        float late = 0f;
        for (int i = 0; i < cardViews.size(); i++) {
            spacingLate.put(i, late);
            late = (float) (late + 0.0052);
        }

	}

	/**
	 * Advances currentRound and resets per-round state; restartRound lowers currentRound
	 * beforehand so this increment replays or restarts. Round 1 uses the level title, even rounds
	 * rule 2 and later odd rounds rule 1, matching the reversed numbering in nextRound.
	 */
	private void prepareRound() {
		timedOut = false;
		roundActive = true;
        currentRound++;
		progressBar.setProgress(0);

		wrongView.setVisibility(View.INVISIBLE);

		if (currentRound == 1) {
			headerText = getLevelTitle();
			ruleText = getString(R.string.level226_rule_1);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			roundText = getRoundText();
			maxTime = roundDuration;
            // Cards stay hidden and blue until nextRound numbers and shows them.
            for(SquareImageView iv: cardViews) {
                iv.setVisibility(View.INVISIBLE);
                iv.setImageResource(R.drawable.ic_triangle_blue);
            }

		} else if (currentRound % 2 == 0) {
			ruleText = getString(R.string.level226_rule_2);
			headerText = getString(R.string.success_congrats);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			roundText = getRoundText();
			maxTime = roundDuration;
            for(SquareImageView iv: cardViews) {
                iv.setVisibility(View.INVISIBLE);
                iv.setImageResource(R.drawable.ic_triangle_blue);
            }
		} else {
			ruleText = getString(R.string.level226_rule_1);
			headerText = getString(R.string.success_congrats);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			roundText = getRoundText();
			maxTime = roundDuration;
            for(SquareImageView iv: cardViews) {
                iv.setVisibility(View.INVISIBLE);
                iv.setImageResource(R.drawable.ic_triangle_blue);
            }
		}

		// Clears the prompt left over from a previous reveal.
		tapToContinueTextView.setText("");

		failed = false;
	}

	private void refreshCards() {
		for (int i = 0; i < cardViews.size(); i++) {
			SquareImageView iv = cardViews.get(i);
			iv.requestLayout();
			iv.invalidate();
		}
	}

	/**
	 * Counting starts at startTime so onPauseBlocked can resume from the tick reached before a
	 * pause. The round number is captured so a timeout posted late cannot end a newer round.
	 */
	private void startTimer(final int startTime) {
		timedOut = false;
		final int round = currentRound;
		elapsedTicks = startTime;
		progressBar.setMax(maxTime);
		// Without this cancel, two tasks would advance elapsedTicks at once.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {

				// Stops the task once the level is stopped or the round was decided elsewhere.
				if (isStopped || roundEnded) {
					cancel();
					return;
				}

				progressBar.setProgress(++elapsedTicks);

				// Fires on the tick after maxTime: with maxTime 350, the 351st tick posts the
				// timeout.
				if (elapsedTicks > maxTime) {

					if (!roundEnded && getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Rechecked on the UI thread, because a tap may have ended this
								// round or started another after the post.
								if (!roundActive || round != currentRound) return;
								timedOut = true;
								revealAnswer();
							}
						});
					}

					cancel();
				}
			}

		}, initialDelay, tickInterval);
	}

	private void showFailureDialog() {
		// Disarming failed stops a later tap from opening the dialog again.
		roundEnded = true;
		failed = false;
		callback.showFailed(getString(R.string
				.you_failed_upper), timedOut ? getString(R.string.time_is_up) : getString(R.string.level35_failed), "", getRoundText());
	}

	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
		// Resumes from the saved tick count only if the round is still undecided.
		if(roundActive) {
			startTimer(elapsedTicks);
		}
	}

	@Override
	public void calculateStars() {

		// Compares the five rounds' ticks with five full rounds: with roundDuration 350 the limit
		// is 1750, so a total of 1300 (under 1347.5) gives 5 stars, while 1600 (not under 1575 but
		// under 1662.5) gives 2. Every round 1 to 5 needs a stored score here.
		int maxTimeNeeded = roundDuration * 5;
		int realTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) +
				roundScores.get(4) + roundScores.get(5);

		starCount = 1;

		if (realTime < 0.77 * maxTimeNeeded) starCount = 5;
		else if(realTime < 0.84 * maxTimeNeeded) starCount = 4;
		else if(realTime < 0.90 * maxTimeNeeded) starCount = 3;
		else if(realTime < 0.95 * maxTimeNeeded) starCount = 2;
	}

	@Override
	public void restartRound(boolean tryAgain) {
		try {
			// Lowering currentRound makes prepareRound's increment land on the same round;
			// resetting to 0 makes it start at round 1.
			if(tryAgain) {
				currentRound--;
			}
			else {
				currentRound = 0;
			}

			// Cleared so the new round's timer task and taps are not cut off.
			roundEnded = false;

			if(failed) failed = false;

			startRound();
		}	catch (Throwable e) {
			Log.w("me2", "button_back_clicked :\n"+e.getMessage());
		}
	}

	@Override
	public void startRound() {
		prepareRound();
		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	@Override
	public void nextRound() {
		// Shuffling first makes each card's list index random; the index then gives its tag and
		// margin.
		Collections.shuffle(cardViews);
		for (int i = 0; i < cardViews.size(); i++) {
			SquareImageView iv = cardViews.get(i);
			iv.setVisibility(View.VISIBLE);

			// Even rounds number the cards in reverse order
			if (currentRound % 2 == 0) {
				iv.setTag(String.valueOf(cardViews.size() - i));
			} else {
				iv.setTag(String.valueOf(i + 1));
			}

            // In odd rounds tag 1 sits at index 0 with zero margin, the largest card; in even
            // rounds it sits at index 8 with the widest margin, the smallest card.
            float newSpacing = 0;
            if(currentRound > 2) {
                newSpacing = spacingLate.get(i);
            }
            else {
                newSpacing = spacingEarly.get(i);
            }

			PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) iv.getLayoutParams();
			PercentLayoutHelper.PercentLayoutInfo info = layoutParams.getPercentLayoutInfo();

            // Equal margins on all four sides shrink the card evenly in its cell; requestLayout
            // makes the new percentages apply.
            info.leftMarginPercent = newSpacing;
            info.rightMarginPercent = newSpacing;
            info.topMarginPercent = newSpacing;
            info.bottomMarginPercent = newSpacing;

			iv.requestLayout();
			iv.invalidate();
		}

		// The timer starts only once the cards are numbered and visible.
		startTimer(0);
	}

	@Override
	public void passRoundWithMaximum() {
		try {
			if(roundScores != null) {
				// 0.76 of a full round is under the 0.77 threshold in calculateStars, so passing
				// every round this way earns 5 stars.
				roundScores.put(currentRound, (int) (roundDuration * 0.76));
			}
		} catch (Throwable e) {
			Logger.logException(e, "Exception in passRoundWithMaximum in Level62Fragment");
		}
	}

	@Override
	public void onRelease() {
		releaseViews();

		callback = null;
		// Set so a timer task that still ticks cancels itself.
		roundEnded = true;

		random = null;

		wrongView = null;

		if (cardViews != null) cardViews.clear();
		cardViews = null;

		try {
			if (timer != null) timer.cancel();
		} catch (Throwable e) {
			Logger.logException(e, "Exception while canceling the timer in release in Level2Fragment");
		}
		timer = null;
	}

	@Override
	public void onLevelStop() {
		super.onLevelStop();

		// Only the timer stops; roundActive keeps its value, which lets onPauseBlocked restart the
		// count.
		if (timer != null) timer.cancel();
	}

	@Override
	public void onClick(View view) {
		try {

			if (failed) {
				showFailureDialog();
			}
			else if(roundActive) {

				if (roundEnded) {
					return;
				}
				else {
					if (view instanceof PercentRelativeLayout) {
						Logger.logTrace("view instanceof PercentRelativeLayout: ");
						SquareImageView iv = (SquareImageView)((PercentRelativeLayout) view).getChildAt(0);

						try {
							// A card with no tag yet throws here, and the catch below drops the
							// tap.
							int numberClicked = Integer.parseInt(iv.getTag().toString());

							Logger.logTrace("numberClicked: " + numberClicked);

							if (numberClicked == 1) {

								// Both branches stop the timer and store elapsedTicks as this
								// round's score; only the last round computes stars and shows
								// success.
								if (currentRound == totalRounds) {

									roundActive = false;
									timer.cancel();
									roundScores.put(currentRound, elapsedTicks);
									calculateStars();
									callback.showSuccessScreen(getBeFasterMessage(), starCount);
								} else {

									roundActive = false;
									timer.cancel();

									roundScores.put(currentRound, elapsedTicks);

									startRound();
								}

							} else {
								// The wrong card turns red, then revealAnswer marks the correct
								// one green.
								timer.cancel();
								iv.setImageResource(R.drawable.ic_triangle_red);
								revealAnswer();
							}
						} catch (Throwable e) {
							Logger.logException(e, "Exception1 in onClick in Level62Fragment");
						}

					}
				}
			}

			refreshCards();
		} catch (Throwable e) {
			Logger.logException(e, "Exception2 in onClick in Level62Fragment");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// rootView is kept across view recreation, so scores, level settings and views are set up
		// only on first inflation.
		if (rootView == null) {
            initScores();
            levelNumber = 226;
            totalRounds = 5;

			rootView = inflater.inflate(R.layout.fragment_level184, container, false);
			initViews();
		}

		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		handleExtra(getArguments());

		return rootView;
	}
}
