/*
 * Runs the three-round counting level of a multiplayer game on a 12 by 7 grid of cards: round 1
 * colours the cards, round 2 puts letters on them and round 3 puts numbers on them, and the player
 * enters how many different values appear. startRound sets the round's texts through
 * prepareNextRound and shows them with callback.showErrorScreen, and nextRound fills the grid and
 * resets the counter. onClick drives the counter and the OK button; a correct answer stores the
 * round's score and starts the next round or ends the level, a wrong one plays the X animation and
 * then shows the correct answer. The fields awaitingAnswer and canContinue gate which taps are
 * acted on.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class MultiPlayerLevel34Fragment extends MultiplayerLevelFragment implements View.OnClickListener {
	
	
	
	/**
	 * True while an OK tap will be judged; cleared on the first OK so one round cannot be answered
	 * twice.
	 */
	private boolean awaitingAnswer;
	private ArrayList<TextView> textViews;
	private ArrayList<CardView> cardViews;
	/**
	 * Number of distinct values nextRound placed on the grid for the current round, which is the
	 * correct answer.
	 */
	private int targetCount;
	private TextView countsTextView;
	private List<Integer> colorChoices;
	private List<Integer> numberChoices;
	private List<String> letterChoices;
	private View bottomLayout,   bottomFailedLayout;
	private TextView failedTextView, tapToContinueTextView;
	/**
	 * Count read from the counter at the last OK, or 0 when the counter text could not be parsed.
	 */
	private int enteredCount;
    private TextView wrongTextView;
    /**
     * Set only when the zoom-out of the wrong-answer X ends; after that, any click handled by
     * onClick calls showWaitingFailed instead of acting on the counter.
     */
    private boolean canContinue = false;

	/**
	 * Builds the slide-in for the failed panel: it starts one own width to the right and eases
	 * into place over 250 ms.
	 */
	private Animation createShowAnimation() {

		Animation	translateAnimation;

		translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		translateAnimation.setDuration(250);
		translateAnimation.setInterpolator(new DecelerateInterpolator());

		// With fill-after off the view keeps its final layout position, which is its normal place
		// here.
		translateAnimation.setFillAfter(false);
		return translateAnimation;
	}

	/**
	 * Builds the views once per inflated root: it binds the bottom panels, fills the three pools
	 * of values nextRound draws from, and adds 84 cards (12 rows of 7) whose cards and text views
	 * share the same index in cardViews and textViews.
	 */
	private void initViews() {

		rootView.setOnClickListener(this);
		wrongTextView = rootView.findViewById(R.id.viewWrong);
		bottomLayout = rootView.findViewById(R.id.bottom_layout);
		bottomFailedLayout = rootView.findViewById(R.id.bottom_failed);
		failedTextView = rootView.findViewById(R.id.failed_text_view);
		tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);
		applyTypeface(wrongTextView);
        applyTypeface(tapToContinueTextView);
        applyTypeface(failedTextView);

		// Pools are shuffled each round and only the first targetCount entries are used, so round
		// 1 needs at least 9 colours, round 2 at least 12 letters and round 3 at least 11 numbers;
		// there are 10, 17 and 18.
		random = new Random();
		colorChoices = new ArrayList<>();
		colorChoices.add(ColorUtils.getColor(R.color.brown_bg));
		colorChoices.add(ColorUtils.deepOrangeBg);
		colorChoices.add(ColorUtils.deepPurpleBg);
		colorChoices.add(ColorUtils.greenBg);
		colorChoices.add(ColorUtils.tealBg);
		colorChoices.add(ColorUtils.getColor(R.color.yellow_bg));
		colorChoices.add(ColorUtils.getColor(R.color.blue_bg));
		colorChoices.add(ColorUtils.getColor(R.color.grey_bg));
		colorChoices.add(ColorUtils.getColor(R.color.pink_light_bg));
		colorChoices.add(ColorUtils.getColor(R.color.indigo_bg));

		numberChoices = new ArrayList<>();
		numberChoices.add(10);
		numberChoices.add(12);
		numberChoices.add(17);
		numberChoices.add(21);
		numberChoices.add(22);
		numberChoices.add(29);
		numberChoices.add(34);
		numberChoices.add(38);
		numberChoices.add(43);
		numberChoices.add(44);
		numberChoices.add(55);
		numberChoices.add(56);
		numberChoices.add(57);
		numberChoices.add(79);
		numberChoices.add(80);
		numberChoices.add(82);
		numberChoices.add(91);
		numberChoices.add(92);

		letterChoices = new ArrayList<>();
		letterChoices.add("Q");
		letterChoices.add("w");
		letterChoices.add("E");
		letterChoices.add("R");
		letterChoices.add("t");
		letterChoices.add("y");
		letterChoices.add("U");
		letterChoices.add("A");
		letterChoices.add("S");
		letterChoices.add("D");
		letterChoices.add("F");
		letterChoices.add("g");
		letterChoices.add("H");
		letterChoices.add("j");
		letterChoices.add("k");
		letterChoices.add("M");
		letterChoices.add("N");


		progressBar = rootView.findViewById(R.id.timeProgressBar);
		LinearLayout aRow;
		LinearLayout.LayoutParams rowParams;
		LinearLayout.LayoutParams cardParams;

		LinearLayout mainLayout = rootView.findViewById(R.id.linearLayout1);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		textViews = new ArrayList<>();
		cardViews = new ArrayList<>();
		// Converts the pixel dimension back to sp and truncates it, for example 27 px at density
		// 2.0 gives 13.5, stored as 13.
		float textSizeInSp = (int) (getResources().getDimension(R.dimen.level15_card_text_size) / getResources().getDisplayMetrics().density);
		int color = ColorUtils.white;
		int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
		Activity activity = getActivity();

		// Each row and each card get weight 1 with MATCH_PARENT, so the 12 rows split the height
		// equally and the 7 cards split each row's width equally.
		for (int i=0; i<12; i++) {
			aRow = new LinearLayout(activity);
			aRow.setOrientation(LinearLayout.HORIZONTAL);
			rowParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			rowParams.weight = 1.0f;
			aRow.setLayoutParams(rowParams);
			for (int j=0; j<7; j++) {
				CardView card = new CardView(activity);
				card.setRadius(10);
				card.setCardBackgroundColor(color);

				TextView tv = new TextView(activity);
				cardParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				cardParams.weight = 1.0f;
                cardParams.setMargins(margin, margin, margin, margin);
                cardParams.gravity = Gravity.CENTER;
				card.setLayoutParams(cardParams);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeInSp);
				tv.setTextColor(ColorUtils.textColorPrimary);
				tv.setGravity(Gravity.CENTER);
                tv.setIncludeFontPadding(false);
				card.addView(tv);
				// Card clicks also reach onClick; since no card id is checked there, they only
				// matter once canContinue is set.
				card.setOnClickListener(this);
				textViews.add(tv);
				aRow.addView(card);
				cardViews.add(card);
			}
			mainLayout.addView(aRow);
		}

		countsTextView = rootView.findViewById(R.id.counts_text_view);
		countsTextView.setTypeface(AppPreferences.font);
        rootView.findViewById(R.id.minus_button).setOnClickListener(this);
        rootView.findViewById(R.id.plus_button).setOnClickListener(this);
        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);
	}

	/**
	 * Advances currentRound and picks the header and rule texts for it; only rounds 1 to 3 have
	 * texts, so a later round keeps the previous ones.
	 */
	private void prepareNextRound() {
		awaitingAnswer = true;
		currentRound++;
		// targetCount is set for real in nextRound.
		targetCount = 0;
		if (currentRound == 1) {
			headerText = getLevelTitle();
			ruleText = getString(R.string.level34_rule_1);
		} else if (currentRound == 2) {
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level34_rule_2);
        } else if (currentRound == 3) {
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.level34_rule_3);
		}
        tapToContinueText = getString(R.string.level33_tap_to_continue);
		roundText = getRoundText();
        wrongTextView.setText("");
		failedTextView.setText(null);
	}

	/**
	 * With clearMsg true, currentRound is stepped back so the increment in prepareNextRound
	 * replays the same round; with false it resets to 0 so play restarts at round 1.
	 */
	@Override
	public void restartRound(boolean clearMsg) {
		try {
			super.restartRound(clearMsg);
			if (clearMsg) currentRound--; else currentRound = 0;
			roundEnded = false;
			startRound();
		} catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
		}
	}
	
	/**
	 * Opens a round: prepareNextRound must run before showErrorScreen, because it sets the texts
	 * and the delay-shown screen displays them.
	 */
	@Override
	public void startRound() {
		try {
			super.startRound();
			prepareNextRound();
			callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
		} catch (Throwable t) {
            Logger.reportException(t, "makerulse MultiPlayerLevel34Fragment",true);
		}
		
	}

    @Override
    public void calculateStars() {

    }

    @Override
    public void passRoundWithMaximum() {

    }

    /**
     * Clears the previous round's failed panel, texts and colours, then fills all 84 cards for
     * currentRound and sets the counter to 0.
     */
    @Override
    public void nextRound() {
        wrongTextView.setText("");
        awaitingAnswer = true;
        canContinue = false;
        hideFailedLayout();
        clearTexts();
        resetCardColors();
        // Each of the first targetCount choices is placed at least once, the other cards repeat them at random
        if (currentRound == 1) {
            Collections.shuffle(colorChoices);
            targetCount = randomInRange(4, 9);
            // Spacing that spreads the first targetCount values over the grid. Example:
            // targetCount 4 gives (84-4)/4 = 20, so cards 0, 20, 40 and 60 get values 0 to 3 and
            // card 80 gets a random one.
            int division = (cardViews.size()-targetCount)/targetCount;
            for (int i=0,j=0; i<cardViews.size(); i++) {
                CardView v = cardViews.get(i);
                // For every targetCount the rounds allow (4 to 12), the number of multiples of
                // division below 84 is at least targetCount, so j reaches targetCount and all the
                // chosen values appear.
                if ((i%division == 0) && (j<targetCount)) {
                    v.setCardBackgroundColor(colorChoices.get(j));
                    j++;
                } else {
                    // Other cards repeat one of the first targetCount values, so the grid holds
                    // exactly targetCount distinct values.
                    v.setCardBackgroundColor(colorChoices.get(randomInRange(0,targetCount-1)));
                }
            }
        } else if (currentRound == 2) {
            Collections.shuffle(letterChoices);
            // Up to 12 letters are used; the pool mixes upper and lower case but has no two
            // entries for the same letter.
            targetCount = randomInRange(5, 12);
            int division = (cardViews.size()-targetCount)/targetCount;
            for (int i=0,j=0; i<cardViews.size(); i++) {
                TextView v = textViews.get(i);
                if ((i%division == 0) && (j<targetCount)) {
                    v.setText(letterChoices.get(j));
                    j++;
                } else {
                    v.setText(letterChoices.get(randomInRange(0,targetCount-1)));
                }
            }
        } else if (currentRound == 3) {
            Collections.shuffle(numberChoices);
            targetCount = randomInRange(5, 11);
            int division = (cardViews.size()-targetCount)/targetCount;
            for (int i=0,j=0; i<cardViews.size(); i++) {
                TextView v = textViews.get(i);
                if ((i%division == 0) && (j<targetCount)) {
                    v.setText(String.valueOf(numberChoices.get(j)));
                    j++;
                } else {
                    v.setText(String.valueOf(numberChoices.get(randomInRange(0,targetCount-1))));
                }
            }
        }

        // The counter text is parsed by onClick, so it must hold a plain integer.
        countsTextView.setText(String.valueOf(0));
        Logger.logTrace("wonCounts: "+targetCount);
	}
	
	/**
	 * Releases the views and drops the callback; roundEnded is set so that code checking it treats
	 * the round as over.
	 */
	@Override
	public void onRelease() {
		releaseViews();
		callback = null;
		roundEnded = true;

		try { if (timer != null) timer.cancel(); timer=null; } catch (Throwable ignored) { }

		if (textViews != null) textViews.clear();
		textViews = null;
		if (cardViews != null) cardViews.clear();
		cardViews = null;
		countsTextView = null;
	}	
	
	/**
	 * Routes taps from the root view, the cards, the counter buttons and OK.
	 */
	@Override
	public void onClick(View v) {
        // Once the wrong-answer animation has finished, any tap, including one on the root view,
        // leaves the level through showWaitingFailed.
        if (canContinue)
            showWaitingFailed();
        else {
            if (v.getId() == R.id.minus_button) {
                String countText = countsTextView.getText().toString();
                try {
                    int count = Integer.parseInt(countText);
                    int newCount = count - 1;
                    // The counter never goes below 0; there is no upper limit on plus.
                    if (newCount >= 0)
                        countsTextView.setText(String.valueOf(newCount));
                } catch (Throwable t) {
                    // Unparseable counter text resets the counter to 0 instead of failing the tap.
                    countsTextView.setText(String.valueOf(0));
                }
            } else if (v.getId() == R.id.plus_button) {
                String countText = countsTextView.getText().toString();
                try {
                    int count = Integer.parseInt(countText);
                    int newCount = count + 1;
                    countsTextView.setText(String.valueOf(newCount));
                } catch (Throwable t) {
                    countsTextView.setText(String.valueOf(0));
                }
            } else if (v.getId() == R.id.ok_card_view) {
                // Only one OK per round is accepted. The flag is set again by prepareNextRound or
                // nextRound.
                if (!awaitingAnswer) return;
                awaitingAnswer = false;

                boolean won = false;
                try {
                    // A parse failure leaves won false, so it counts as a wrong answer.
                    enteredCount = Integer.parseInt(countsTextView.getText().toString());
                    won = (enteredCount == targetCount);
                } catch (Throwable e) {
                    enteredCount = 0;
                }

                if (won) {
                    // The round's score is the elapsedTicks value at the moment of the correct
                    // answer.
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        // On the last round the final elapsedTicks is sent as the saveMeCount
                        // before the win screen is shown.
                        saveMeCount = elapsedTicks;
                        sendSaveMeCount();
                        showWaitingWon();
                    } else startRound();
                } else {
                    // Both run together: the X animates over the grid while the bottom panel swaps
                    // to the correct answer.
                    showWrongAnimation();
                    showFailedLayout();
                }
            }
        }
	}
	
	/**
	 * The same lookup runs in both onAttach overloads; an existing callback is kept, and the host
	 * is used only if it implements GameCallback.
	 */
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
	public void onAttach(Context context) {
		super.onAttach(context);
		if (callback == null) {
			if (context instanceof GameCallback) {
				callback = (GameCallback) context;
			}
		}
	}
	
	/**
	 * Inflation and view setup happen only on the first call; later calls reuse rootView and only
	 * reset the progress bar and reread the arguments.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.multiplayer_fragment_level34, container, false);
			initScores();
			levelNumber = 34;
			totalRounds = 3;
			initViews();
		}
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		handleExtra(getArguments());
		return rootView;
	}

    /**
     * Slides the normal bottom panel out to the left, then reveals the failed panel with the
     * correct count sliding in from the right; it does nothing if the fragment is detached.
     */
    private void showFailedLayout() {
        try {
            if (!isAdded()) return;
            bottomLayout.setVisibility(View.VISIBLE);
            Animation hideAnimation = createHideAnimation();
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The hide animation does not fill after, so the panel must be made invisible
                    // here or it would jump back into view.
                    bottomLayout.setVisibility(View.INVISIBLE);
                    bottomFailedLayout.setVisibility(View.VISIBLE);
                    // targetCount is read when the slide ends, so it shows the answer of the round
                    // that was judged.
                    failedTextView.setText(String.format(getString(R.string.correct_answer_was), targetCount));
                    bottomFailedLayout.startAnimation(createShowAnimation());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            bottomLayout.startAnimation(hideAnimation);
        } catch (Throwable t) {
            Logger.logException(t, "LevelFragment showFailedLayout");
        }
    }

	private void applyTypeface(TextView tv) {
		tv.setTypeface(AppPreferences.font);
	}

    /**
     * Marks the round as ended, then runs the X zoom-in followed by a zoom-out on the same text
     * view.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) return;
            roundEnded = true;
            wrongTextView.bringToFront();
            wrongTextView.setText("X");

            Animation zoomIn = AnimationFactory.createWrongAnimation();
            zoomIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        if (getActivity() == null) return;
                        Animation zoomOut = BaseLevelFragment.createZoomOutAnimation();
                        zoomOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // The round result is sent as the zoom-out starts, not after it
                                // ends.
                                finishRoundAndSend();
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Only now can the player tap to move on, so taps during the
                                // animation are not turned into showWaitingFailed.
                                canContinue = true;
                                wrongTextView.setText("");
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        wrongTextView.startAnimation(zoomOut);
                    } catch (Throwable t) {
                        Logger.logException(t, "ViewTapTopContinue Error ");
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            wrongTextView.startAnimation(zoomIn);
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level1Fragment");
        }
    }

    /**
     * Slides the view one own width to the left over 200 ms, speeding up, with no repeat.
     */
    private Animation createHideAnimation() {

        Animation translateAnimation;
        translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        translateAnimation.setRepeatCount(0);
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(false);
        translateAnimation.setInterpolator(new AccelerateInterpolator());

        return translateAnimation;
    }

    /**
     * Restores the normal bottom panel; GONE keeps the failed panel from taking layout space.
     */
    private void hideFailedLayout() {
        bottomFailedLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * Inclusive on both ends: randomInRange(4, 9) computes range 6, so nextInt gives 0 to 5 and
     * the result is 4 to 9.
     */
    private int randomInRange(int min, int max) {
		int range = (max - min) + 1;     
		return random.nextInt(range) + min;
	}


    /**
     * Round 1 relies on this to undo the previous colours, and rounds 2 and 3 leave the cards
     * white.
     */
    private void resetCardColors() {
        for (CardView cv : cardViews) cv.setCardBackgroundColor(ColorUtils.white);
	}

    /**
     * Empties every card's text and removes any text view background so round 1 shows only card
     * colours.
     */
    private void clearTexts() {
		for (TextView tv : textViews) {
			tv.setText(null);
			tv.setBackgroundColor(Color.TRANSPARENT);
            tv.setBackground(null);
		}
	}

}
