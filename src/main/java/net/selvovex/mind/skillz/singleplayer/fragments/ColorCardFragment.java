/*
 * Runs a three-round color-card level. Each round is a timed series of sub-rounds (5, then 8, then
 * 10), and in each one four cards get colors while a rule names one color and is written in
 * another. setupLevel builds the next round's sub-rounds, startRound passes their intro texts to
 * the GameCallback, and nextRound starts the timer and shows the first sub-round. onClick checks
 * each card tap against the answer card picked in showNextRound, then slides to the next sub-round
 * or, on the last one, records the elapsed ticks as the round score. A wrong tap or the timer
 * running out ends the round and plays the wrong-answer animation, and a later tap opens the
 * failure screen; after round three, calculateStars turns the three scores into stars.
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
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

/**
 * Color card level: tap the card the rule text asks for before the time runs out.
 */

public class ColorCardFragment extends BaseLevelFragment implements  View.OnClickListener
{

	/**
	 * Card colors resolved once from resources into ARGB ints; initViews keys them by the color
	 * ids declared near the end of the class.
	 */
	private static final int greyColor = ColorUtils.getColor(R.color.grey_dark_bg);
	private static final int lightGreenColor = ColorUtils.getColor(R.color.light_green_bg);
	private static final int redColor = ColorUtils.getColor(R.color.red_bg);
	private static final int purpleColor = ColorUtils.getColor(R.color.purple_bg);
	private static final int blueColor = ColorUtils.getColor(R.color.blue_bg);
	private static final int brownColor = ColorUtils.getColor(R.color.brown_bg);
	/**
	 * Sub-rounds of the current round, keyed 1 to roundCount and rebuilt by setupLevel for each
	 * round.
	 */
	private SparseArray<ColorRound> rounds;
	/**
	 * How many sub-rounds the current round has; reaching it in onClick ends the round.
	 */
	private int roundCount;
	/**
	 * The sub-round on screen: 0 before the first one is shown, then advanced by showNextRound.
	 */
	private int roundIndex;
	/**
	 * Each round allows 20 seconds, stored as ticks because the timer adds one to elapsedTicks
	 * every tickInterval milliseconds; the three values together are also calculateStars' maximum.
	 */
	private final int level1Time = 20*1000 / tickInterval;
	private final int level2Time = 20*1000 / tickInterval;
	private final int level3Time = 20*1000 / tickInterval;
	private CardView cardLeft;
	private CardView cardCenter;
	private CardView cardCenter2;
	private CardView cardRight;
	private TextView questionText;
	private TextView roundCountView;
	private TextView tapToContinueTextView;
	/**
	 * Both tables are keyed by the color ids: names go into the rule text, values paint the cards
	 * and give the rule's hex color.
	 */
	private SparseArray<String> colorNames;
	private SparseArray<Integer> colorValues;
	/**
	 * Set on a card tap and cleared when the next sub-round's entry animation ends, so taps made
	 * during the slide are ignored.
	 */
	private boolean isProcessing;
	private Timer timer;
	/**
	 * Becomes true only when the wrong-answer animation has finished; until then a tap on an ended
	 * round does nothing.
	 */
	private boolean canShowFailure;
	/**
	 * Set when the timer expires so showFailedScreen picks the time-is-up message; reset once that
	 * screen has been requested.
	 */
	private boolean timedOut;


	/**
	 * The views and their state are built only on the first call; later calls reuse rootView and
	 * only reset the progress bar and reapply the arguments.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if(rootView==null) {
			initScores();
			levelNumber = 255;
			totalRounds = 3;
			rootView = inflater.inflate(R.layout.fragment_level255, container, false);
			rootView.setOnClickListener(this);
			initViews();

		}
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		handleExtra(getArguments());

		return rootView;

	}

	/**
	 * Both onAttach overloads keep the first GameCallback they find, so a callback that is already
	 * set is not replaced.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(callback==null && activity instanceof GameCallback)
			callback = (GameCallback) activity;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		if(callback==null && activity instanceof GameCallback)
			callback = (GameCallback) activity;
	}

	/**
	 * Clicks on rootView also arrive here: once the round has ended they act as the tap to
	 * continue, otherwise only card taps count.
	 */
	@Override
	public void onClick(View v) {
		try {
			if (!isAdded())
				return;
			if (roundEnded) {
				if (canShowFailure)
					showFailedScreen();
				return;
			}

            // Drops taps while a sub-round transition is still running.
            if(isProcessing)
                return;
            isProcessing = true;

            // Any view that is not one of the four cards, such as the root view, releases the lock
            // and is ignored.
            if(v.getId() != cardLeft.getId() && v.getId() != cardCenter.getId() && cardRight.getId() != v.getId() && v.getId() != cardCenter2.getId()) {
                isProcessing = false;
                return;
            }
			boolean isCorrectAnswerSelected;
			// In an inverted sub-round any of the three other cards is correct and only the
			// named-color card is wrong.
			if(rounds.get(roundIndex).inverted) {
				isCorrectAnswerSelected = v.getId() != rounds.get(roundIndex).answerId;
			} else {
				isCorrectAnswerSelected = v.getId() == rounds.get(roundIndex).answerId;
			}
            if (isCorrectAnswerSelected) {
                // roundIndex equal to roundCount means the last sub-round of this round; in round
                // 1, the fifth correct tap takes this branch.
                if(roundIndex == roundCount) {
                    timer.cancel();
                    roundEnded = true;
                    // The score is the number of ticks used, so a lower score is better.
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        //End summary
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        //New level summary
						startRound();
                    }
                } else {
                    animateRoundOut();

                }
            } else {
				// The timer is stopped first so it cannot also start the time-out path.
				timer.cancel();
				showWrongAnswerAnimation();
			}
		} catch (Throwable e) {
			Logger.reportException(e, "Level5Fragment onClick", true);
			showFailedScreen();
		}
	}

	/**
	 * The level cannot be paused, so a blocked pause ends it as failed through the callback.
	 */
	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
		callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
	}

	/**
	 * Stars drop as the summed ticks pass fractions of the total allowed time. With 200 ticks per
	 * round, maxPoints is 600: a sum of 350 is under 360 (60%) and earns five stars, 440 earns
	 * four, 500 three, 530 two, and 540 or more one.
	 */
	@Override
	public void calculateStars() {
		final int maxPoints = level1Time + level2Time +
				level3Time;
		final int userPoints = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
		starCount = 1;
		if(userPoints < maxPoints*0.60)
			starCount = 5;
		else if(userPoints < maxPoints*0.75)
			starCount = 4;
		else if(userPoints < maxPoints*0.85)
			starCount = 3;
		else if(userPoints < maxPoints*0.90)
			starCount = 2;
	}

	@Override
	public String getExtraMessage() {
		// Five stars get the praise message; any lower count gets the hint to be faster.
		if(starCount == 5)
			return getString(R.string.you_improved_skills_already);
		return getBeFasterMessage();
	}

	/**
	 * setupLevel increments currentRound, so stepping back by one replays the same round, and
	 * resetting to 0 starts again at round 1.
	 */
	@Override
	public void restartRound(boolean tryAgain) {
		try {
			if (tryAgain)
				currentRound--;
			else
				currentRound = 0;
			roundEnded = false;
			startRound();
		} catch (Throwable e) {
			Logger.logException(e, "Exception in initForTryAgain:");
		}
	}

	@Override
	public void startRound() {
		// The round data must be built first, because setupLevel fills in the header, rule and
		// round texts that the callback shows.
		setupLevel();
		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	/**
	 * Starts play for a round: the timer runs from zero, the first sub-round appears (roundIndex
	 * goes from 0 to 1), and the cards and question slide in from the right.
	 */
	@Override
	public void nextRound() {
		try {
			canShowFailure = false;
			startTimer(0);
			showNextRound();
			cardLeft.startAnimation(createEnterAnimation());
			cardCenter.startAnimation(createEnterAnimation());
			cardCenter2.startAnimation(createEnterAnimation());
			cardRight.startAnimation(createEnterAnimation());
			questionText.startAnimation(createEnterAnimation());
            isProcessing = false;
		} catch (Throwable e) {
			Logger.reportException(e, "Exception in nextRound in Level5Fragment", true);
		}
	}

	/**
	 * Records 67% of the current round's allowed ticks as its score. If all three rounds pass this
	 * way at 200 ticks each, 134 three times gives 402 of 600, which is under 75% but not under
	 * 60%, so calculateStars gives four stars.
	 */
	@Override
	public void passRoundWithMaximum() {
		try {
			if (roundScores != null) {
				if(currentRound == 1)
					roundScores.put(1, (int) (level1Time * 0.67));
				else if(currentRound == 2)
					roundScores.put(2, (int) (level2Time * 0.67));
				else if(currentRound == 3)
					roundScores.put(3, (int) (level3Time * 0.67));
			}
		} catch (Throwable e) {
			try {
				Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
			} catch (Throwable e1) {
				Logger.logException(e1, "Exception in passRoundWithMaximum in Level5Fragment");
			}
		}
	}

	@Override
	public void onRelease() {
		releaseViews();
		callback = null;
		// Setting roundEnded also makes any timer task still running cancel itself on its next
		// tick.
		roundEnded = true;
		try {
			if(timer!=null)
				timer.cancel();
			timer = null;
		} catch (Throwable e) {
		}

	}

	@Override
	public void onLevelStop() {
		super.onLevelStop();
	}

	/**
	 * Called once from onCreateView. It connects every card to onClick and builds the color tables
	 * the round builders read, so it has to run before setupLevel.
	 */
	private void initViews() {
		//general
		wrongView = (ImageView)rootView.findViewById(R.id.viewWrong);

		//cards
		cardLeft = (CardView) rootView.findViewById(R.id.card_left);
		cardLeft.setOnClickListener(this);
		cardCenter = (CardView) rootView.findViewById(R.id.card_center);
		cardCenter.setOnClickListener(this);
		cardCenter2 = (CardView) rootView.findViewById(R.id.card_center_2);
		cardCenter2.setOnClickListener(this);
		cardRight = (CardView) rootView.findViewById(R.id.card_right);
		cardRight.setOnClickListener(this);
		rounds = new SparseArray<>();

		colorValues = new SparseArray<>(COLOR_COUNT);
		colorValues.put(GREY_COLOR, greyColor);
		colorValues.put(LIGHT_GREEN_COLOR, lightGreenColor);
		colorValues.put(RED_COLOR, redColor);
		colorValues.put(PURPLE_COLOR, purpleColor);
		colorValues.put(BLUE_COLOR, blueColor);
		colorValues.put(BROWN_COLOR, brownColor);

		colorNames = new SparseArray<>(COLOR_COUNT);
		colorNames.put(GREY_COLOR, getString(R.string.level5_black_button));
		colorNames.put(LIGHT_GREEN_COLOR, getString(R.string.level5_green_button));
		colorNames.put(RED_COLOR, getString(R.string.level5_red_button));
		colorNames.put(PURPLE_COLOR, getString(R.string.level5_purple_button));
		colorNames.put(BLUE_COLOR, getString(R.string.level5_blue_button));
		colorNames.put(BROWN_COLOR, getString(R.string.level5_brown_button));

		random = new Random();

       	progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

		//text
		questionText = (TextView) rootView.findViewById(R.id.text_textView);
		if(questionText!=null) questionText.setTypeface(AppPreferences.font);
		roundCountView = (TextView) rootView.findViewById(R.id.round_text_view);
		if(roundCountView!=null) roundCountView.setTypeface(AppPreferences.font);
		tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
		if(tapToContinueTextView!=null) tapToContinueTextView.setTypeface(AppPreferences.font);
	}

	/**
	 * Shuffles the cards, then gives them the round's four colors in order, so the first shuffled
	 * card always gets the named color and becomes the answer.
	 */
	private void showNextRound() {
		roundIndex++;
		// The string literal holds a single backslash, so the counter reads like 3\5.
		roundCountView.setText(roundIndex + "\\" + roundCount);
        ColorRound colorRound = rounds.get(roundIndex);
		TextViewUtils.setHtmlText(questionText, colorRound.ruleText);
		List<CardView> cardViews = new ArrayList<>();
        cardViews.add(cardLeft);
        cardViews.add(cardCenter);
        cardViews.add(cardCenter2);
        cardViews.add(cardRight);
		Collections.shuffle(cardViews);
		// COLOR_VALUES equals the number of cards and the four display colors that each round
		// stores.
		for(int i=0;i<COLOR_VALUES; i++) {
			cardViews.get(i).setCardBackgroundColor(colorRound.colors.get(i));
		}
		// displayColors starts with the named color, so the card at index 0 shows it.
		colorRound.answerId = cardViews.get(0).getId();
	}

	/**
	 * Advances currentRound and rebuilds all its sub-rounds: round 1 gets 5 plain ones, and rounds
	 * 2 and 3 get 8 and 10 that may be inverted.
	 */
	private void setupLevel() {
		currentRound++;
		roundIndex = 0;
		rounds.clear();
		tapToContinueTextView.setText("");
		if(currentRound == 1) {
			roundCount = 5;
			headerText = getLevelTitle();
			ruleText = getString(R.string.choose_correct_answer);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			maxTime = level1Time;
			for(int i=1; i<roundCount+1; i++) {
				rounds.put(i, createColorRound(i));
			}
		}
		else if(currentRound == 2) {
			roundCount = 8;
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.choose_correct_answer);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			maxTime = level2Time;
			for(int i=1; i<roundCount+1; i++) {
				rounds.put(i, createInvertibleRound(i));
			}
		}
		else if(currentRound == 3) {
			roundCount = 10;
			headerText = getString(R.string.success_congrats);
			ruleText = getString(R.string.choose_correct_answer);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			maxTime = level3Time;
			for(int i=1; i<roundCount+1; i++) {
				rounds.put(i, createInvertibleRound(i));
			}
		}

		// Resets the per-round state so a replayed round starts with the wrong marker hidden and
		// taps accepted.
		roundText = getRoundText();
		wrongView.setVisibility(View.INVISIBLE);
		isProcessing = false;
		canShowFailure = false;
	}
	
	/**
	 * Picks the message by timedOut; round 2 adds an extra line and the other rounds pass an empty
	 * string.
	 */
	private void showFailedScreen() {
		try {
			if (!isAdded()) {
				return;
			}

			if(timedOut) {
				callback.showFailedScreen(getString(R.string.you_failed_upper),
						getString(R.string.time_is_up),
						currentRound == 2 ? getString(R.string.level5_failed_down) : "",
						getRoundText(), currentRound);
			} else {
				callback.showFailedScreen(getString(R.string.you_failed_upper),
						getString(R.string.level17_failed),
						currentRound == 2 ? getString(R.string.level5_failed_down) : "",
						getRoundText(), currentRound);
			}
			timedOut = false;
		} catch (Throwable e) {
			Logger.logException(e, "Level5Fragment setFailedScreen");
		}
	}

    /**
     * Moves the view from one parent width to the right into place over 250 ms; fillAfter keeps it
     * at the end position.
     */
    private Animation createEnterAnimation() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Moves the view one parent width to the left over 200 ms; fillAfter keeps it there until an
     * entry animation replaces it.
     */
    private Animation createSlideOutAnimation() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, -1f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Only the question text's animation has a listener. The cards use the same duration, and the
     * end of the question's slide triggers the content swap and the entry.
     */
    private void animateRoundOut() {
        cardLeft.startAnimation(createSlideOutAnimation());
        cardCenter.startAnimation(createSlideOutAnimation());
        cardCenter2.startAnimation(createSlideOutAnimation());
        cardRight.startAnimation(createSlideOutAnimation());
        Animation out = createSlideOutAnimation();
		out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
                // The new colors are applied while the cards are off screen, before they slide
                // back in.
                showNextRound();
                cardLeft.startAnimation(createEnterAnimation());
                cardCenter.startAnimation(createEnterAnimation());
                cardCenter2.startAnimation(createEnterAnimation());
                cardRight.startAnimation(createEnterAnimation());
                Animation in = createEnterAnimation();
                in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Taps are accepted again only once the question text has finished
                        // entering.
                        isProcessing = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                questionText.startAnimation(in);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		questionText.startAnimation(out);

    }

    /**
     * Replaces any running timer with one that ticks every tickInterval ms, starting at once. Each
     * tick advances elapsedTicks and the bar, and reaching maxTime counts as a wrong answer.
     */
    private void startTimer(final int startTime) {
		isProcessing = false;
		roundEnded = false;
		elapsedTicks = startTime;
		progressBar.setMax(maxTime);

		if (timer != null)
			timer.cancel();
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// If the round is already over (answered, failed or released) or the level has
				// stopped, the task cancels itself.
				if (roundEnded || isStopped) {
					cancel();
					return;
				}
				elapsedTicks++;
				progressBar.setProgress(elapsedTicks);
				if (elapsedTicks >= maxTime) {
					cancel();
					if(roundEnded)
						return;
					// Setting the max to 1 and then the progress to 1 and 0 leaves the bar empty
					// once time is up.
					progressBar.setMax(1);
					progressBar.setProgress(1);
					progressBar.setProgress(0);
					// The wrong-answer animation is posted to the UI thread; with no activity
					// attached there is nowhere to post it.
					Activity activity = getActivity();
					if (activity == null) {
						cancel();
						return;
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A tap that ended the round between this tick and the post takes
							// precedence over the time-out.
							if(roundEnded)
								return;
							showWrongAnswerAnimation();
							// The failure screen appears only after a later tap, so this flag is
							// in place before showFailedScreen reads it.
							timedOut = true;
						}
					});
				}
			}
		}, 0, tickInterval);
	}

	/**
	 * Marks the round as ended so the next tap goes to the failure path. It then bounces in the
	 * wrong marker and, once that lands, shows the tap-to-continue text and allows the failure
	 * screen.
	 */
	private void showWrongAnswerAnimation() {
		try {
			if (!isAdded()) {
				return;
			}

			roundEnded = true;
			wrongView.bringToFront();
			showWithBounce(null, new AnimationHelper.AnimationEndListener() {

				@Override
				public void onAnimationEnd(Animator animation) {
					try {
						if (!isAdded()) {
							return;
						}

						tapToContinueTextView.setText(getString(R.string.level33_tap_to_continue));
						AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
						builder.duration(1500);
						builder.playOn(tapToContinueTextView);
						if (getActivity() == null) {
							canShowFailure = false;
							return;
						}
						canShowFailure = true;
					} catch (Throwable e) {
						Logger.logException(e, "Exception in onAnimationEnd");
					}
				}
			});
		} catch (Throwable e) {
			Logger.logException(e, "Exception in animatingWrong in Level5Fragment");
		}
	}

    /**
     * COLOR_COUNT is the size of the palette; COLOR_VALUES is how many of those colors appear in
     * each sub-round, one per card.
     */
    private static final int COLOR_COUNT = 6;
	private static final int COLOR_VALUES = 4;

    /**
     * Keys into colorValues and colorNames; the round builders shuffle these ids.
     */
    private static final int GREY_COLOR = 0;
    private static final int LIGHT_GREEN_COLOR = 1;
    private static final int RED_COLOR = 2;
    private static final int PURPLE_COLOR = 3;
    private static final int BLUE_COLOR = 4;
    private static final int BROWN_COLOR = 5;

    /**
     * One sub-round: the rule text, the four card colors with the named one first, the answer card
     * id that showNextRound fills in, and whether the rule is inverted.
     */
    private class ColorRound {

        private String ruleText;
        private List<Integer> colors;
        private int answerId;
		private boolean inverted;

        public ColorRound(String ruleText, List<Integer> colors, boolean inverted) {
            this.ruleText = ruleText;
            this.colors = colors;
			this.inverted = inverted;
            this.answerId = 0;
        }
    }

	/*
	 * The rule names the first shuffled color and is written in the second one;
	 * the answer is the card showing the named color.
	 */
	private ColorRound createColorRound(int position) {
		// Shuffling all six ids and keeping the first four gives four distinct card colors, and
		// because ids 0 and 1 differ, the named color never matches the text color.
		List<Integer> colors = new ArrayList<>();
		colors.add(GREY_COLOR);
		colors.add(LIGHT_GREEN_COLOR);
		colors.add(RED_COLOR);
		colors.add(PURPLE_COLOR);
		colors.add(BLUE_COLOR);
		colors.add(BROWN_COLOR);

		Collections.shuffle(colors);

		// The 0xFFFFFF mask drops the alpha byte so the hex has six digits; for example,
		// 0xFF336699 becomes #336699.
		String ruleText = String.format(
				getString(R.string.level5_rule),
				String.format("#%06X", (0xFFFFFF & colorValues.get(colors.get(1)))),
				colorNames.get(colors.get(0)));

		// Order matters here: index 0 must be the named color, because showNextRound makes the
		// card painted with it the answer.
		List<Integer> displayColors = new ArrayList<>();
		displayColors.add(colorValues.get(colors.get(0)));
		displayColors.add(colorValues.get(colors.get(1)));
		displayColors.add(colorValues.get(colors.get(2)));
		displayColors.add(colorValues.get(colors.get(3)));

		ColorRound colorRound = new ColorRound(
				ruleText,
				displayColors,
				false);		// not inverted

		return colorRound;
	}

	/*
	 * Same as createColorRound, but the rule may randomly ask for any card except the named color.
	 */
	private ColorRound createInvertibleRound(int position) {
		List<Integer> colors = new ArrayList<>();
		colors.add(GREY_COLOR);
		colors.add(LIGHT_GREEN_COLOR);
		colors.add(RED_COLOR);
		colors.add(PURPLE_COLOR);
		colors.add(BLUE_COLOR);
		colors.add(BROWN_COLOR);

		Collections.shuffle(colors);

		// About half the sub-rounds are inverted; they use the negative rule string with the same
		// two arguments.
		boolean inverted = random.nextBoolean();
		String ruleText;
		if(inverted)
			ruleText = String.format(
					getString(R.string.level5_rule_negative),
					String.format("#%06X", (0xFFFFFF & colorValues.get(colors.get(1)))),
					colorNames.get(colors.get(0)));
		else
			ruleText = String.format(
					getString(R.string.level5_rule),
					String.format("#%06X", (0xFFFFFF & colorValues.get(colors.get(1)))),
					colorNames.get(colors.get(0)));

		List<Integer> displayColors = new ArrayList<>();
		displayColors.add(colorValues.get(colors.get(0)));
		displayColors.add(colorValues.get(colors.get(1)));
		displayColors.add(colorValues.get(colors.get(2)));
		displayColors.add(colorValues.get(colors.get(3)));

		return new ColorRound(
				ruleText,
				displayColors,
				inverted);
	}

}
