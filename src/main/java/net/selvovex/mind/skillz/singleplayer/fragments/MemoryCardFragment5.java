/*
 * Runs a three-round memory game on a grid of 30 cards: cards flash face up one at a time, then
 * turn face down, and the player must tap them in the same order before a tick-based timer runs
 * out. A round goes through startRound and prepareRound (texts, flash count, time limit), then the
 * round message. Next comes the first nextRound pass, which zooms the cards in and schedules the
 * flashes, then the flash-done listener. Last is the second nextRound pass, which flips the cards
 * back and starts the countdown. One flashTimer field serves both the flash sequence and the
 * countdown. Taps are judged in clicked against flashedCards, and the ticks used in each won round
 * become its score for the star rating.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Flash Cards game.
 */
public class MemoryCardFragment5 extends BaseLevelFragment {

	/**
	 * All 30 card views in layout order card1..card30; indices from pickUniqueCardIndex point into
	 * this list, and every card's clicks go to clicked.
	 */
	ArrayList<TextView> cardViews;

	private Random cardRandom;
	/**
	 * Indices already flashed in the current round, cleared in prepareRound, so no card flashes
	 * twice and flashedCards holds distinct views.
	 */
	private HashSet<Integer> usedIndices;
    private int lastPickedIndex;

    /**
     * Cards in the order they were flashed, which is also the order they must be tapped; kept
     * through the retry pass and cleared only when a new sequence starts.
     */
    ArrayList<TextView> flashedCards;

    /**
     * Number of cards flashed, and correct taps needed, this round: 4, 6 and 7 for rounds 1 to 3.
     */
    int flashCount;
    /**
     * True only while the countdown runs and taps are being judged; startProgressBar sets it and
     * clicked checks it.
     */
    private boolean inTapPhase;

    /**
     * Shared by the flash sequence and the round countdown; scheduleFlashes and startProgressBar
     * each cancel the old Timer before creating a new one.
     */
    private Timer flashTimer;

    private Animation.AnimationListener flashEndListener;
	private Animation.AnimationListener showRoundListener;
	private Animation.AnimationListener failedListener;
	private Animation.AnimationListener winListener;
	private Animation.AnimationListener startTimerListener;

    /**
     * Package-visible because FlashRunnable hands it to the card animator once all flashes are
     * shown.
     */
    Animation.AnimationListener flashDoneListener;

    /**
     * Set when flashing ends; a tap while it is set only clears it.
     */
    private boolean isAwaitingTap = false;
    /**
     * Gates the tap that leaves the failure display; it becomes true only after the bounce
     * animation ends.
     */
    private boolean canProceed = false;

	/**
	 * The card the last judged tap was compared with; non-null together with timedOut false is how
	 * showFailedScreen recognises a wrong tap.
	 */
	private TextView expectedCard = null;
	private int tapIndex = 0;

	/**
	 * Switches nextRound between its two passes: false flashes a new sequence, true flips the
	 * flashed cards back and leads to the countdown.
	 */
	private boolean isRetryRound = false;

	/**
	 * Round limits in ticks: the countdown period is tickInterval ms, so 7000 / tickInterval ticks
	 * last about 7 seconds; for example, a 100 ms tick gives 70.
	 */
	private final int round1Duration = (7000 / tickInterval);

	private final int round2Duration = (9000 / tickInterval);

	private final int round3Duration = (13000 / tickInterval);

    /**
     * Face-up drawable for cards, set in initViews; package-visible for FlashRunnable.
     */
    int cardFrontResId;
	private int cardBackResId;

	CardAnimator cardAnimator;

	/**
	 * Set only when a non-final round is won, so startRound zooms the cards out before showing the
	 * next round message.
	 */
	private boolean needsNextRound = false;

	/**
	 * Whether the countdown is live; onPauseBlocked resumes it from elapsedTicks when true and
	 * fails the round otherwise.
	 */
	private boolean timerRunning = false;
    /**
     * Set when the countdown expires, so showTapToContinue hides the expected card and
     * showFailedScreen reports time up; showFailedScreen clears it again.
     */
    private boolean timedOut = false;

    /**
     * Ends the round in failure: it stops the timer, reveals the flashed cards with their numbers,
     * and arms canProceed so the next tap leads to the failure screen through failedListener.
     */
    private void showTapToContinue() {
        try {
            if(!isAdded()) return;

            // Cancelling here also stops a countdown that is still running after a wrong tap.
            flashTimer.cancel();
            progressBar.setProgress(0);
            progressBar.setVisibility(View.INVISIBLE);

            wrongView.bringToFront();

            // The card expected at that step is shown; on a timeout it is not revealed.
            if (!timedOut && expectedCard != null)//show the actual card
              expectedCard.setBackgroundResource(cardFrontResId);

            // Flashed cards show their order number
            for(TextView flashed : flashedCards) {
                // Each card was picked once, so indexOf finds its own position; adding 1 labels
                // the first flashed card 1, the second 2, and so on.
                flashed.setText(""+(flashedCards.indexOf(flashed) +1));
                flashed.setBackgroundResource(cardFrontResId);
            }

            // With roundEnded set, clicked sends the next tap to the canProceed branch instead of
            // judging it.
            roundEnded = true;
            inTapPhase = false;

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if(!isAdded()) return;

                        // canProceed stays false until the bounce ends, so taps made during it are
                        // ignored.
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            canProceed = false;
                        } else {
                            canProceed = true;
                        }
                    }catch (Throwable t){
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            // Even after an error, the player can still tap on to the failure screen.
            canProceed = true;
            Logger.logException(t, "Exception ViewTapToContinue Level6Fragment");
        }
    }

	/**
	 * Shows the round-1 instruction screen after the first flash sequence and sets isAwaitingTap
	 * again.
	 */
	private void showTapInOrderPrompt() {
        isAwaitingTap = true;
		callback.showMessageScreen(getLevelTitle(),
				getString(R.string.level6_tap_the_cards_in_order_memorized),
				"",
				String.format(
						getString(R.string.round_of_format),
						currentRound, totalRounds));
	}

	private void initViews() {
        // One score slot per round, keyed by round number 1..totalRounds.
        roundScores = new SparseArray<>(totalRounds);

        cardBackResId = R.drawable.level10_card1;
        cardFrontResId = R.drawable.level10_card2;

        usedIndices = new HashSet<>();

        cardRandom = new Random();

        //used for flashing sequence
        flashedCards = new ArrayList<>();

        cardViews = new ArrayList<>(30);
        cardViews.add((TextView) rootView.findViewById(R.id.card1));
        cardViews.add((TextView) rootView.findViewById(R.id.card2));
        cardViews.add((TextView) rootView.findViewById(R.id.card3));
        cardViews.add((TextView) rootView.findViewById(R.id.card4));
        cardViews.add((TextView) rootView.findViewById(R.id.card5));
        cardViews.add((TextView) rootView.findViewById(R.id.card6));
        cardViews.add((TextView) rootView.findViewById(R.id.card7));
        cardViews.add((TextView) rootView.findViewById(R.id.card8));
        cardViews.add((TextView) rootView.findViewById(R.id.card9));
        cardViews.add((TextView) rootView.findViewById(R.id.card10));
        cardViews.add((TextView) rootView.findViewById(R.id.card11));
        cardViews.add((TextView) rootView.findViewById(R.id.card12));
        cardViews.add((TextView) rootView.findViewById(R.id.card13));
        cardViews.add((TextView) rootView.findViewById(R.id.card14));
        cardViews.add((TextView) rootView.findViewById(R.id.card15));
        cardViews.add((TextView) rootView.findViewById(R.id.card16));
        cardViews.add((TextView) rootView.findViewById(R.id.card17));
        cardViews.add((TextView) rootView.findViewById(R.id.card18));
        cardViews.add((TextView) rootView.findViewById(R.id.card19));
        cardViews.add((TextView) rootView.findViewById(R.id.card20));
        cardViews.add((TextView) rootView.findViewById(R.id.card21));
        cardViews.add((TextView) rootView.findViewById(R.id.card22));
        cardViews.add((TextView) rootView.findViewById(R.id.card23));
        cardViews.add((TextView) rootView.findViewById(R.id.card24));
        cardViews.add((TextView) rootView.findViewById(R.id.card25));
        cardViews.add((TextView) rootView.findViewById(R.id.card26));
        cardViews.add((TextView) rootView.findViewById(R.id.card27));
        cardViews.add((TextView) rootView.findViewById(R.id.card28));
        cardViews.add((TextView) rootView.findViewById(R.id.card29));
        cardViews.add((TextView) rootView.findViewById(R.id.card30));

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setShadowLayer(3, 3, 3, AppUtils.ColorUtils.black);
        tapToContinueView.setTypeface(AppPreferences.font);

        View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MemoryCardFragment5.this.clicked(v);
			}
		};

		// Every card starts face down and shares one listener, so clicked works out the card from
		// the view it is passed.
		for(TextView card : cardViews) {
			card.setOnClickListener(listener);
			card.setBackgroundResource(cardBackResId);
		}

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

		// The same animator runs every zoom in and out; the listener passed to each animate call
		// decides the next step.
		cardAnimator =new CardAnimator(6, 5, cardViews);
		cardAnimator.setDuration(320);
		cardAnimator.setDelay(320);



		/* ------------------- INTERNAL ANIMATION LISTENERS ------------------- */

		showRoundListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				MemoryCardFragment5.this.showRoundScreen();
			}
		};

		// Runs after the final zoom-out: stars are computed from roundScores before the success
		// screen reads starCount.
		winListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
                calculateStars();

				callback.showSuccessScreen(getExtraMessage(), starCount);
			}
		};

		failedListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				MemoryCardFragment5.this.showFailedScreen();
			}
		};

        flashEndListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(isStopped) return;

                // Skips scheduling if the countdown has started or the round has ended while the
                // zoom-in ran.
                if(inTapPhase || roundEnded)
                    return;

                // The first flash comes after 1000 ms, then one every 1250 ms; with flashCount 4,
                // cards flash at 1.0, 2.25, 3.5 and 4.75 s, and the sequence ends at 6.0 s.
                scheduleFlashes(1000);
            }
        };

		flashDoneListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(isStopped) return;

                isAwaitingTap = true;//tap order: first, second, ..., etc

                // Round 1 shows the instructions first. Later rounds call nextRound right away;
                // with isRetryRound now true, it turns the cards face down again and starts the
                // timer.
                if(currentRound == 1)
                    showTapInOrderPrompt();
                else
                    nextRound();
			}
		};

        startTimerListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				try {
                    // Cleared so the next nextRound call flashes a fresh sequence.
                    isRetryRound = false;
                    // The countdown starts from zero once the face-down cards are back in place.
                    startProgressBar(0);
				} catch(Throwable t) {
					Logger.logException(t, "onAnimationEnd animAfterRound1");
				}
			}
		};
	}

	/**
	 * Resets the per-round tap state, then advances currentRound and loads that round's texts,
	 * flash count and time limit; any round after 2 takes the round-3 values.
	 */
	private void prepareRound() {
        tapIndex = 0;

		isAwaitingTap = false;
		inTapPhase = false;
        usedIndices.clear();

		if (roundEnded)
			return; // prevent further initialization if the level is now ending

		// restartRound lowers currentRound first, so this increment either repeats the failed
		// round or starts at 1.
		currentRound++;

		if (currentRound == 1) {
			headerText = getLevelTitle();
			ruleText = getString(R.string.level6_rules);
			tapToContinueText = getString(R.string.level33_tap_to_continue);

			flashCount = 4;
            maxTime = round1Duration;
		}
		else if(currentRound == 2) {
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level6_memorize_again_new_order);
			tapToContinueText = getString(R.string.level33_tap_to_continue);

            flashCount = 6;
            maxTime = round2Duration;
		}
		else { // if (currentRound == 3)
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level6_memorize_again_new_order);
			tapToContinueText = getString(R.string.one_more_time);

            flashCount = 7;
            maxTime = round3Duration;
		}

		roundText = getRoundText();

        expectedCard = null;
        tapToContinueView.setText("");
        canProceed = false;
	}

    /**
     * Draws random indices until it finds one not yet in usedIndices, records it and returns it;
     * each retry is a recursive call.
     */
    final int pickUniqueCardIndex() {
        try {
            lastPickedIndex = cardRandom.nextInt(cardViews.size());

            if (usedIndices.contains(lastPickedIndex))
                return pickUniqueCardIndex();
            else
                usedIndices.add(lastPickedIndex);

        }catch (Throwable t){
            return 0;
        }

		return lastPickedIndex;
	}

    /**
     * Turns the flashed cards face down and clears their labels; with listReset the order is also
     * dropped, otherwise it is kept for the tap phase.
     */
    private void resetCards(boolean listReset) {
        for(TextView card : flashedCards) {
            card.setBackgroundResource(cardBackResId);
            card.setText("");
        }

        if(listReset) {
            flashedCards.clear();
        }
    }

	/**
	 * Blanks the flashed cards and reports either a wrong tap or time up through the callback.
	 */
	private void showFailedScreen() {
		try {
		    if(!isAdded()) {
		        return;
            }
			for(TextView card : flashedCards)
				card.setBackgroundResource(0);

            for(TextView card : flashedCards)
                card.setText("");

			tapIndex = 0;

			// A wrong tap leaves expectedCard set and timedOut false. Every other case is
			// reported as time up.
			if(expectedCard!=null && !timedOut) {
				callback.showFailed(
					getString(R.string.you_failed_upper),
					getString(R.string.level6_you_tapped_wrong_card),
					"",
					String.format(
						getString(R.string.round_of_format),
						currentRound, totalRounds));
				if(expectedCard!=null)
					expectedCard.setText("");
			} else {
                timedOut=false;
				callback.showFailed(
					getString(R.string.you_failed_upper),
					getString(R.string.time_is_up),
                    getString(R.string.have_you_fallen_asleep),
					String.format(
						getString(R.string.round_of_format),
						currentRound, totalRounds));
			}
		}
		catch(Throwable t) {
			Logger.logException(t, "Level6Fragment setFailedScreen");
		}
	}

	private void showRoundScreen() {
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	/**
	 * Starts the countdown from initTicks: 0 for a new tap phase, or elapsedTicks when resuming
	 * after a pause.
	 */
	private void startProgressBar(int initTicks) {
		// clicked() only checks taps while inTapPhase is true.
		inTapPhase = true;

		elapsedTicks = initTicks;

		progressBar.setMax(maxTime);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		if (flashTimer != null) {
			flashTimer.cancel();
		}
		flashTimer = new Timer();
		// Captured so that a UI callback posted by an older timer does nothing once flashTimer has
		// been replaced.
		final Timer roundTimer = flashTimer;

        timerRunning = true;

		flashTimer.scheduleAtFixedRate(new TimerTask() {

			// Any cancel of this task, including its own on expiry, marks the countdown as
			// stopped.
			@Override
			public boolean cancel() {
                super.cancel();

				timerRunning = false;

				return true;
			}

			@Override
			public void run() {
				try {
					progressBar.setProgress(++elapsedTicks);

					// Expires on the first tick past maxTime; with maxTime 70, tick 71 times out.
					if (elapsedTicks > maxTime) {
						if (!roundEnded) {
                            timerRunning = false;

							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Checked again on the UI thread, because a tap may have
										// ended the round after this callback was posted.
										if (flashTimer != roundTimer || roundEnded || !inTapPhase) return;
										timedOut = true;
										showTapToContinue();
									}
								});
							}
						}

						// The task stops after expiry even if the round had already ended.
						cancel();
					}
				} catch(Throwable t) {
					Logger.logException(t, "startProgressBar() Level6Fragment");
				}
			}
		}, initialDelay, tickInterval);
	}

    /**
     * Replaces any running timer with a flash sequence driven by MemoryCardFlashTask, which reads
     * flashCount and pickUniqueCardIndex from this fragment.
     */
    private void scheduleFlashes(int delayMs) {
        if (flashTimer != null) {
            flashTimer.cancel();
        }
        flashTimer = new Timer();
        // delayMs is used as the delay in ms before the first flash; after that, one card
        // flashes every 1250 ms.
        flashTimer.scheduleAtFixedRate(new MemoryCardFlashTask(this), delayMs, 1250);
    }



    /**
     * Handles each card tap by phase: after a failure it moves on to the failure screen, during
     * the countdown it judges the tap, and while awaiting the first tap it only clears the flag.
     */
    private void clicked(View cardView) {
        try {
            if (roundEnded) {
                if (canProceed) {
                    canProceed=false;

                    cardAnimator.animate(
                        failedListener,
                        CardAnimator.ZoomMode.OUT,
                        CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
				}
			} else if (inTapPhase) {// Timer is running, the user taps the cards in order
                // tapIndex advances before the comparison, so after the k-th tap it equals k; with
                // flashCount 4, the fourth correct tap completes the round.
                expectedCard = flashedCards.get(tapIndex++);

				if (cardView.getId() == expectedCard.getId()) {
                    cardView.setBackgroundResource(cardFrontResId);

                    if(tapIndex == flashCount) {// User tapped the last card correctly
                        timerRunning = false;

                        flashTimer.cancel();
                        // The score is the ticks used, and fewer ticks mean more stars in
                        // calculateStars.
                        roundScores.put(currentRound, elapsedTicks);//update score

                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.INVISIBLE);

                        if (currentRound == totalRounds) {// user tapped correctly up-to the last round
                            roundEnded = true;

                            cardAnimator.animate(
                                    winListener,
                                    CardAnimator.ZoomMode.OUT,
                                    CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                        } else {
                            // Because needsNextRound is set, startRound advances currentRound and
                            // zooms the cards out before the next round message.
                            needsNextRound = true;
                            startRound();
                        }
                    }
                }
				else { // User tapped the wrong card!
                    timerRunning = false;

                    showTapToContinue();
                }
			}
			else if (isAwaitingTap) {
				isAwaitingTap = false;
			}
		}
		catch(Throwable t) {
			Logger.logException(t, "clicked Level6Fragment ");
		}
	}

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        // Resume the timer if it was running, otherwise the round is failed.
        if(timerRunning) startProgressBar(elapsedTicks);
        else callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.level6_on_pause_error),
                "", getRoundText());
    }

    /**
     * Compares the summed ticks of all three rounds with the summed limits: below 45% gives 5
     * stars, below 55% gives 4, below 65% gives 3, below 75% gives 2, and anything else gives 1.
     * For example, 100 ticks used against limits totalling 200 is 50% and gives 4 stars.
     */
    @Override
	public void calculateStars() {
		int total = (round1Duration + round2Duration + round3Duration);
		int yourTime = roundScores.get(1)+roundScores.get(2)+roundScores.get(3);
		this.starCount = 1;

		if(yourTime < 0.45d*total) {
			this.starCount = 5;
		} else if (yourTime < 0.55d*total) {
			this.starCount = 4;
		} else if(yourTime < 0.65d*total) {
			this.starCount = 3;
		} else if(yourTime < 0.75d*total) {
			this.starCount = 2;
		}
	}

    /**
     * 5 stars gets only the praise message; 4 stars adds the faster-play message; fewer stars get
     * only that message.
     */
    @Override
    public String getExtraMessage() {
        return starCount == 5 ? (getString(R.string.you_have_a_great_memory)) :
                (starCount == 4 ? (getString(R.string.you_have_a_good_memory) + "\n" + getBeFasterMessage()) : getBeFasterMessage());
    }

    @Override
	public void restartRound(boolean tryAgain) {
		try {
			if (tryAgain) {
				currentRound--; // So that the same round is drawn again
			}
			else
				currentRound = 0; // Start over from the first round

			// roundEnded must be false before startRound, or prepareRound would return before
			// advancing currentRound.
			roundEnded = false;
			canProceed = false;

            timerRunning = false;

			startRound();
		}
		catch (Throwable t) {
			Log.w("me2", "button_back_clicked :\n" + t.getMessage());
		}
	}

	@Override
	public void startRound() {
		prepareRound(); // change the title of the level, the rules and the text

		// needsNextRound is set only after a won round; then the cards zoom out first and
		// showRoundListener shows the message afterwards.
		if (needsNextRound) {
			cardAnimator.animate(
                showRoundListener,
                CardAnimator.ZoomMode.OUT,
                CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);

			needsNextRound = false;
		}
		else
			showRoundScreen();
	}

    /**
     * Runs twice per round: the first call starts a new flash sequence and sets isRetryRound; the
     * second flips the flashed cards back and leads to the countdown.
     */
    @Override
    public void nextRound() {
        if (isRetryRound) {
            resetCards(false);//clear and set cards up for re-animation

            cardAnimator.animate(
                startTimerListener,
                CardAnimator.ZoomMode.IN,
                CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);

        }
        else {
            //clear cards and reset list before the next flashing sequence
            resetCards(true);
            inTapPhase = false;

            cardAnimator.animate(
                flashEndListener,
                CardAnimator.ZoomMode.IN,
                CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);

            isRetryRound = true;
        }
    }

    /**
     * Records 44% of the current round's limit as its score, just under the 45% five-star
     * threshold in calculateStars; for example, a 70-tick limit stores 30.
     */
    @Override
    public void passRoundWithMaximum() {
        try{
            timerRunning = false;
            // Cleared so the next nextRound call flashes a new sequence instead of running the
            // retry pass.
            isRetryRound = false;

            if(roundScores!=null) {
                if(currentRound == 1) {
                    roundScores.put(1, (int)(0.44 * round1Duration) );
                } else if(currentRound == 2) {
                    roundScores.put(2, (int)(0.44 * round2Duration) );
                } else {
                    roundScores.put(3, (int)(0.44 * round3Duration) );
                }
            }
        } catch (Throwable t){
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Cancels the shared timer and drops view and state references; roundEnded true makes
     * prepareRound return before advancing the round.
     */
    @Override
	public void onRelease() {
        releaseViews();
		callback = null;
		roundEnded = true;
		cardViews = null;
        cardRandom = null;
        usedIndices = null;
        flashedCards = null;

        wrongView = null;

        expectedCard = null;

        try {
            if(flashTimer!=null)
                flashTimer.cancel();
        }catch (Throwable t){
            Logger.logException(t, "Exception in Release Level6Fragment while canceling timer");
        }
        flashTimer = null;
    }

    /**
     * Cancels whichever timer is current; the flash task and the listeners also check isStopped.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if(flashTimer!=null)
            flashTimer.cancel();
    }

    /**
     * Views and scores are built only on the first call; later calls reuse rootView and only read
     * the arguments again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(rootView == null) {
			initScores();

			levelNumber = 6;
            totalRounds = 3;

			rootView = inflater.inflate(R.layout.fragment_level6, container, false);

			initViews();
		}

		handleExtra(getArguments());

		return rootView;
    }
}
