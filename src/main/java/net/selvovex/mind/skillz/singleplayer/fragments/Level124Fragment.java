/*
 * Runs a three-round timed picking level. Each round shows three items in turn, and each item is a
 * reference image plus four shuffled cards, only one of which counts as correct. startRound sets
 * up the round's rules and asks the callback to show them, and nextRound starts the tick timer and
 * shows the first item. onClick advances through the items, ends the round, or starts the failure
 * animation. Elapsed ticks are stored per round in roundScores, and calculateStars turns their sum
 * into stars. A wrong pick or running out of time leads to showFailedScreen on the next tap.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level124Fragment extends BaseLevelFragment implements View.OnClickListener {
	
	/**
	 * Set on the first card tap and cleared when the next item is shown, so a second tap before
	 * then is ignored.
	 */
	private boolean inputLocked;
	/**
	 * 1-based position of the item on screen; nextItem increments it before choosing images, and
	 * nextRules and nextRound reset it to 0.
	 */
	private int roundIndex;
	private int itemsPerRound;
	private TextView currentItemTextView;
	private List<RImageView> cardViews;
	private RImageView squareImageView;
	private Timer timer;
	private int correctResourceId;
	/**
	 * Becomes true only after the failure bounce finishes, so an early tap cannot skip the
	 * animation.
	 */
	private boolean canProceed;
	/**
	 * Set when the timer ran out rather than a wrong card being picked; showFailedScreen reads it
	 * to pick the message, then clears it.
	 */
	private boolean timeUp;
	private View linearLayout;
	private TextView tapToContinueTextView;

	/**
	 * Round time limits in ticks; for example, if tickInterval is 100 ms, these give 260, 360 and
	 * 400 ticks.
	 */
	private final int timeLimitLow = 26000 / tickInterval;
	private final int timeLimitMid = 36000 / tickInterval;
	private final int timeLimitHigh = 40000 / tickInterval;

	private void findViews() {
		currentItemTextView = (TextView) rootView.findViewById(R.id.currentItem_textView);
		AppUtils.TextViewUtils.applyAppTypeface(currentItemTextView);
		linearLayout = rootView.findViewById(R.id.linearLayout);
		squareImageView = (RImageView) rootView.findViewById(R.id.squareImageView);
		wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
		cardViews = new ArrayList<>();
		cardViews.add((RImageView) rootView.findViewById(R.id.card1));
		cardViews.add((RImageView) rootView.findViewById(R.id.card2));
		cardViews.add((RImageView) rootView.findViewById(R.id.card3));
		cardViews.add((RImageView) rootView.findViewById(R.id.card4));
		// Every card routes to onClick, which tells cards apart from the root view with an
		// instanceof check.
		for (RImageView rImageView : cardViews) {
			rImageView.setOnClickListener(this);
		}
		random = new Random();
		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
		tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);

		if(tapToContinueTextView != null) {
			tapToContinueTextView.setTypeface(AppPreferences.font);
		}
	}

	private void nextItem() {
		try {
			if (!isAdded()) {
				return;
			}
			
			List<Integer> resIds = new ArrayList<>();
			
			final int originalResId;
			roundIndex++;
			inputLocked = false;
			// Rounds past 2 and items past 2 fall through to the third image set, so currentRound
			// 3 and roundIndex 3 both reach the else branches.
			if (currentRound == 1) {
				if (roundIndex == 1) {
					originalResId = R.drawable.ic_level124_r1_i1_original;
					resIds.add(R.drawable.ic_level124_r1_i1_1);
					resIds.add(R.drawable.ic_level124_r1_i1_2);
					resIds.add(R.drawable.ic_level124_r1_i1_3);
					resIds.add(R.drawable.ic_level124_r1_i1_4);
				} else if (roundIndex == 2) {
					originalResId = R.drawable.ic_level124_r1_i2_original;
					resIds.add(R.drawable.ic_level124_r1_i2_1);
					resIds.add(R.drawable.ic_level124_r1_i2_2);
					resIds.add(R.drawable.ic_level124_r1_i2_3);
					resIds.add(R.drawable.ic_level124_r1_i2_4);
				} else {
					originalResId = R.drawable.ic_level124_r1_i3_original;
					resIds.add(R.drawable.ic_level124_r1_i3_1);
					resIds.add(R.drawable.ic_level124_r1_i3_2);
					resIds.add(R.drawable.ic_level124_r1_i3_3);
					resIds.add(R.drawable.ic_level124_r1_i3_4);
				}
			} else if (currentRound == 2) {
				if (roundIndex == 1) {
					originalResId = R.drawable.ic_level124_r2_i1_original;
					resIds.add(R.drawable.ic_level124_r2_i1_1);
					resIds.add(R.drawable.ic_level124_r2_i1_2);
					resIds.add(R.drawable.ic_level124_r2_i1_3);
					resIds.add(R.drawable.ic_level124_r2_i1_4);
				} else if (roundIndex == 2) {
					originalResId = R.drawable.ic_level124_r2_i2_original;
					resIds.add(R.drawable.ic_level124_r2_i2_1);
					resIds.add(R.drawable.ic_level124_r2_i2_2);
					resIds.add(R.drawable.ic_level124_r2_i2_3);
					resIds.add(R.drawable.ic_level124_r2_i2_4);
				} else {
					originalResId = R.drawable.ic_level124_r2_i3_original;
					resIds.add(R.drawable.ic_level124_r2_i3_1);
					resIds.add(R.drawable.ic_level124_r2_i3_2);
					resIds.add(R.drawable.ic_level124_r2_i3_3);
					resIds.add(R.drawable.ic_level124_r2_i3_4);
				}
			} else {
				if (roundIndex == 1) {
					originalResId = R.drawable.ic_level124_r3_i1_original;
					resIds.add(R.drawable.ic_level124_r3_i1_1);
					resIds.add(R.drawable.ic_level124_r3_i1_2);
					resIds.add(R.drawable.ic_level124_r3_i1_3);
					resIds.add(R.drawable.ic_level124_r3_i1_4);
				} else if (roundIndex == 2) {
					originalResId = R.drawable.ic_level124_r3_i2_original;
					resIds.add(R.drawable.ic_level124_r3_i2_1);
					resIds.add(R.drawable.ic_level124_r3_i2_2);
					resIds.add(R.drawable.ic_level124_r3_i2_3);
					resIds.add(R.drawable.ic_level124_r3_i2_4);
				} else {
					originalResId = R.drawable.ic_level124_r3_i3_original;
					resIds.add(R.drawable.ic_level124_r3_i3_1);
					resIds.add(R.drawable.ic_level124_r3_i3_2);
					resIds.add(R.drawable.ic_level124_r3_i3_3);
					resIds.add(R.drawable.ic_level124_r3_i3_4);
				}
			}

			if (getActivity() == null) {
				return;
			}

			// the first entry is the correct answer, remembered before shuffling
			correctResourceId = resIds.get(0);
			Collections.shuffle(resIds);
			
			squareImageView.setImageResource(originalResId);
			// resIds and cardViews both hold four entries, so each card gets exactly one image.
			for (int i = 0; i < resIds.size(); i++) {
				RImageView rImageView = cardViews.get(i);
				rImageView.clearAnimation();
				rImageView.setImageResource(resIds.get(i));
			}
			// The " \\ " literal prints a single backslash, for example "2 \ 3".
			currentItemTextView.setText(roundIndex + " \\ " + itemsPerRound);
		} catch (Throwable e) {
			Logger.logException(e, "Level44Fragment nextItem");
		}
	}

	/**
	 * Advances currentRound and resets per-round state before startRound passes the texts to
	 * callback.showMessage. Every round has three items, and only the time limit and the header
	 * differ.
	 */
	private void nextRules() {
		try {

			roundIndex = 0;
			currentRound++;
			tapToContinueTextView.setVisibility(View.INVISIBLE);
			ruleText = getString(R.string.level64_rule);
			tapToContinueText = getString(R.string.level43_rule_down);

			if (currentRound == 1) {
				// first round
				itemsPerRound = 3;
				headerText = getLevelTitle();
				maxTime = timeLimitLow;
			} else if (currentRound == 2) {
				itemsPerRound = 3;
				headerText = getString(R.string.success_congrats);
				maxTime = timeLimitMid;
			} else {
				itemsPerRound = 3;
				headerText = getString(R.string.success_congrats);
				maxTime = timeLimitHigh;
			}

			roundText = getRoundText();
			wrongView.setVisibility(View.INVISIBLE);

			inputLocked = false;
			canProceed = false;

		} catch (Throwable e) {
			Logger.logException(e, "Level124Framgent nextRules()");
		}
	}

	/**
	 * Both branches call showFailed the same way, and only the info text differs between time-out
	 * and wrong pick.
	 */
	private void showFailedScreen() {
		try {
			if (!isAdded()) {
				return;
			}
			String infoMessage = null;
			if (timeUp) {
				infoMessage = getString(R.string.time_is_up);
				callback.showFailed(getString(R.string.you_failed_upper), infoMessage, "", getRoundText());
			} else {
				infoMessage = getString(R.string.level43_failed);
				callback.showFailed(getString(R.string.you_failed_upper), infoMessage, "", getRoundText());
			}
			timeUp = false;
		} catch (Throwable e) {
			Logger.logException(e, "Level124Fragment setFailedScreen");
		}
	}

	/**
	 * Ticks start at startTime, and maxTime must already be set by nextRules. With period
	 * tickInterval and zero delay, the first tick runs at once, so elapsedTicks reaches startTime
	 * + 1 immediately. The task cancels itself once the round has ended or the level has stopped.
	 */
	private void startTimer(final int startTime) {
		inputLocked = false;
		roundEnded = false;
		elapsedTicks = startTime;
		progressBar.setMax(maxTime);
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				if (roundEnded || isStopped) {
					cancel();
					return;
				}
				elapsedTicks++;
				progressBar.setProgress(elapsedTicks);

				if (elapsedTicks >= maxTime) {
					this.cancel();
					// The round may have ended between ticks, so this is checked again here, and
					// once more on the UI thread before the failure is shown.
					if (!roundEnded) {
						progressBar.setMax(1);
						progressBar.setProgress(1);
						progressBar.setProgress(0);
						Activity activity = getActivity();
						if (activity == null) {
							this.cancel();
						} else {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {

									if(!roundEnded) {
										animateWrong();
										timeUp = true;
									}
								}
							});
						}
					}
				}
			}
		}, 0, tickInterval);
	}

	/**
	 * Rotates the card whose background resource matches correctResourceId, so the player sees the
	 * right answer. It then marks the round ended and bounces the wrong marker. After the bounce,
	 * onClick may open the failed screen.
	 */
	private void animateWrong() {
		try {
			if (!isAdded()) {
				return;
			}
			for (RImageView imageView : cardViews) {
				if (imageView.getBackgroundImageRes() == correctResourceId) {
					imageView.startAnimation(BaseLevelFragment.createRotateAnimation());
				}
			}

			roundEnded = true;
			wrongView.bringToFront();
			showWithBounce(null, new AnimationHelper.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					try {
						if(!isAdded()) {
							return;
						}
						postTapToContinue(0L);
						// Without an attached activity, canProceed stays false, so later taps do
						// nothing.
						if (getActivity() == null) {
							canProceed = false;
						} else {
							canProceed = true;
						}
					} catch (Throwable e) {
						Logger.logException(e, "Exception in onAnimationEnd");
					}
				}
			});
		} catch (Throwable e) {
			Logger.logException(e, "Exception in animatingWrong in Level124Fragment");
		}
	}

	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
		// Pausing during this level counts as failing it.
		callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
	}

	/**
	 * Scores are elapsed ticks, so fewer means more stars. For example, a total of half of
	 * maxScore or under gives 5 stars, and 0.88 of maxScore or more gives 1. All three rounds must have a
	 * score stored first.
	 */
	@Override
	public void calculateStars() {
		// With 100 ms ticks, maxScore is 1020. A total of 510 gives 5 stars, 700 gives 3, and 900
		// gives 1.
		int maxScore = timeLimitLow + timeLimitMid + timeLimitHigh;
		int achievedScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
		starCount = 1;
		if (achievedScore <= 0.5 * maxScore) {
			starCount = 5;
		} else if (achievedScore < 0.65 * maxScore) {
			starCount = 4;
		} else if (achievedScore < 0.75 * maxScore) {
			starCount = 3;
		} else if (achievedScore < 0.88 * maxScore) {
			starCount = 2;
		}
	}

	/**
	 * currentRound is decremented or zeroed because nextRules, reached through startRound,
	 * increments it again. Retrying round 2 therefore goes 2 → 1 → 2, and a full restart goes to
	 * round 1.
	 */
	@Override
	public void restartRound(boolean tryAgain) {
		try {
			if(tryAgain) {
				currentRound--;
			} else {
				currentRound = 0;
			}
			roundEnded = false;
			startRound();
		} catch (Throwable e) {
			Logger.logException(e, "Exception in initForTryAgain:");
		}
	}

	@Override
	public void startRound() {
		nextRules();
		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	@Override
	public void nextRound() {
		try {
			roundIndex = 0;
			// Clears a leftover canProceed from a failed attempt before the new timer and first
			// item start.
			canProceed = false;
			startTimer(0);
			nextItem();
			inputLocked = false;
		} catch (Throwable e) {
			Logger.reportException(e, "Exception in nextRound in Level5Fragment", true);
		}
	}

	/**
	 * Stores half of each round's limit. Integer truncation keeps the sum at or below half of
	 * maxScore, so skipped rounds still allow 5 stars.
	 */
	@Override
	public void passRoundWithMaximum() {
		try {
			if (roundScores != null) {
				if (currentRound == 1) {
					roundScores.put(currentRound, (int) (timeLimitLow * 0.5));
				} else if (currentRound == 2) {
					roundScores.put(currentRound, (int) (timeLimitMid * 0.5));
				} else if (currentRound == 3) {
					roundScores.put(currentRound, (int) (timeLimitHigh * 0.5));
				}
			}
		} catch (Throwable e) {
			try {
				Logger.logException(e, "Exception in passRoundWithMaximum in Level124Fragment");
			} catch (Throwable e1) {
				Logger.logException(e1, "Exception in passRoundWithMaximum in Level124Fragment");
			}
		}
	}

	@Override
	public void onRelease() {
		releaseViews();
		callback = null;
		// Setting roundEnded makes a timer task that is still running cancel itself on its next
		// tick.
		roundEnded = true;
		try {
			if (timer != null)
				timer.cancel();
			timer = null;
		} catch (Throwable t) {
			// ignore
		}
	}

	@Override
	public void onLevelStop() {
		super.onLevelStop();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The null check keeps the first callback assigned, since either onAttach overload may
		// run.
		if (callback == null && context instanceof GameCallback) {
			callback = (GameCallback) context;
		}
	}

	// Handling click
	@Override
	public void onClick(View v) {
		try {
			if (!isAdded()) {
				return;
			}
			// Once a round has ended, any tap, including one on the root view, opens the failed
			// screen, but only after the failure animation has set canProceed. A round that ended
			// by success has already left this screen.
			if (roundEnded == true) {
				if (canProceed == true) {
					showFailedScreen();
				}
			} else {
				if (v instanceof RImageView) {

					if(inputLocked) {
						return;
					}
					inputLocked = true;
					if(((RImageView) v).getBackgroundImageRes() == correctResourceId) {

						// On the last item, the elapsed ticks become the round score. The final
						// round then scores stars, and earlier rounds move straight to the next
						// round's rules.
						if(roundIndex == itemsPerRound) {

							roundEnded = true;
							timer.cancel();
							roundScores.put(currentRound, elapsedTicks);

							if (currentRound == totalRounds) {
								calculateStars();
								callback.showSuccessScreen(getBeFasterMessage(), starCount);
							} else {
								startRound();
							}
						} else {
							nextItem();
						}

					} else {
						// The timer is cancelled first so it cannot also trigger a time-up
						// failure.
						timer.cancel();
						animateWrong();
					}
				}
			}
		} catch (Throwable e) {
			Logger.reportException(e, "Level124Fragment onClick", true);
			// Any error while handling a tap is treated as a failed level.
			showFailedScreen();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if (rootView == null) {
			//initializing fields
			initScores();
			levelNumber = 124;
			totalRounds = 3;

			rootView = inflater.inflate(R.layout.fragment_level124, container, false);
			// Taps outside the cards also reach onClick, so after a failure the player can tap
			// anywhere to continue.
			rootView.setOnClickListener(this);
			findViews();
		}
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		handleExtra(getArguments());
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (callback == null && activity instanceof GameCallback) {
			callback = (GameCallback) activity;
		}
	}
}
