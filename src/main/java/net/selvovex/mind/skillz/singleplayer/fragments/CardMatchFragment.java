/*
 * A timed four-round matching game in which each round shows five cards, each a pair of images,
 * and the player taps one of two views to say whether the pair matches. onCreateView builds the
 * views and card groups once. startRound calls prepareRound to fill `cards` (keys 1 to 5) and then
 * asks the callback to show the round message. nextRound starts the tick timer and shows card 1.
 * onClick judges each answer: a correct one slides in the next card or ends the round with its
 * tick count as score, while a wrong answer or an expired timer calls showTimeUpMessage, after
 * which a tap opens the failed screen.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationBuilder;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationEndListener;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

public class CardMatchFragment extends BaseLevelFragment implements View.OnClickListener {
	private View contentLayout;
	private TextView progressText, tapToContinueTextView;
	private TextView messageText;
    private ImageView leftImage, rightImage;
	/**
	 * Limits are counted in timer ticks, not milliseconds: each total is divided by the base
	 * class's tickInterval with integer truncation, so a 100 ms interval turns 21000 into 210
	 * ticks.
	 */
	private final int timeLimitOne = 21000/tickInterval, timeLimitTwo = 18000/tickInterval, timeLimitThree = 23000/tickInterval, timeLimitFour = 25000/tickInterval;

	/**
	 * timedOut picks the time-up failure text and is cleared in showFailedScreen. canContinue lets
	 * the tap after a failure open the failed screen. inputLocked drops taps while an answer is
	 * being handled or cards are animating.
	 */
	private boolean timedOut, canContinue, inputLocked;

	/**
	 * Holds the current round's cards under keys 1 to totalCount; key 0 is never filled because
	 * showNextCard increments currentIndex before reading.
	 */
	private SparseArray<CardImage> cards;

	private Timer timer;
    /**
     * Each list holds five groups whose cards are either all matching or all non-matching. The
     * first three groups match and the last two don't, so rounds 1 to 3 always contain three
     * matching and two non-matching cards.
     */
    private List<CardGroup> firstRoundSets, secondRoundSets, thirdRoundSets;

	/**
	 * 1-based position of the card on screen; prepareRound sets it to 0 so that the first
	 * showNextCard lands on key 1.
	 */
	private int currentIndex;
	private int totalCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views and card data are built only on the first call. Later calls reuse them and only
		// reset the progress bar and re-read the arguments.
		if (rootView == null) {
			initScores();
			levelNumber = 183;
			totalRounds = 4;
			rootView = inflater.inflate(R.layout.fragment_level102, container, false);
			// Taps outside the two card views also reach onClick; they only act after a round has
			// ended, as the tap-to-continue.
			rootView.setOnClickListener(this);
			initViews();
		}

		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		handleExtra(getArguments());

		return rootView;
	}

	/**
	 * Both onAttach overloads keep the host as callback if it implements GameCallback, since
	 * Android calls the Activity form on older API levels and the Context form on newer ones; an
	 * existing callback is not replaced.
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
	 * Scores are elapsed ticks, so lower is better and stars fall as the total nears the summed
	 * limits. With 100 ms ticks the limits total 870: a sum of 600 is under 609 (70%) for 5 stars,
	 * 800 is under 826.5 (95%) for 2, and 830 leaves 1.
	 */
	@Override
	public void calculateStars() {
		int maxTime = timeLimitOne + timeLimitTwo + timeLimitThree + timeLimitFour;
		int gainedTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
		starCount = 1;
		if(gainedTime < maxTime*0.7) starCount = 5;
		else if(gainedTime < maxTime*0.75) starCount = 4;
		else if(gainedTime < maxTime*0.85) starCount = 3;
		else if(gainedTime < maxTime*0.95) starCount = 2;
	}

	@Override
	public String getExtraMessage() {
		// Any result below five stars gets the be-faster hint; five stars get no extra message.
		if(starCount < 5)
			return getBeFasterMessage();
		else return null;
	}

	@Override
	public void restartRound(boolean tryAgain) {
		try {
			// Stepping currentRound back by one lets prepareRound's increment replay the same
			// round; otherwise it restarts from round 1.
			if (tryAgain) {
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
		// prepareRound must run first because it sets the header, rule, tap and round texts passed
		// to showMessage.
		prepareRound();
		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	@Override
	public void nextRound() {
		try {
			// The timer starts from zero before the first card appears; showNextCard then moves
			// currentIndex from 0 to 1.
			startTimer(0);
			showNextCard();
			canContinue = false;
			contentLayout.startAnimation(createEnterAnimation());
			messageText.startAnimation(createEnterAnimation());
			leftImage.startAnimation(createEnterAnimation());
			rightImage.startAnimation(createEnterAnimation());
			inputLocked = false;
		} catch (Throwable e) {
			Logger.reportException(e, "Exception in nextRound in Level40Fragment", true);
		}
	}

	@Override
	public void passRoundWithMaximum() {
		try {
			if(roundScores!= null) {
				// Stores 65% of the round's tick limit, with any round number other than 1 to 3
				// treated as round 4. For a 210-tick limit that is 136 (136.5 truncated). Since
				// the truncated values stay below 70% of the total, four rounds passed this way
				// earn five stars.
				if(currentRound == 1)
					roundScores.put(1, (int)(timeLimitOne*0.65));
				else if(currentRound == 2)
					roundScores.put(2, (int)(timeLimitTwo*0.65));
				else if(currentRound == 3)
					roundScores.put(3, (int)(timeLimitThree*0.65));
				else
					roundScores.put(4, (int)(timeLimitFour*0.65));
			}
		} catch (Throwable e) {
			Logger.logException(e, "Exception in passRoundWithMaximum in Level4Fragment");
		}
	}

	@Override
	public void onRelease() {
		releaseViews();
		callback = null;
		// Setting roundEnded makes a running timer task cancel itself on its next tick, in
		// addition to the direct cancel below.
		roundEnded = true;
		try {
			if (timer != null) {
				timer.cancel();
			}
			timer = null;
		} catch (Throwable e) {
		}
	}

	@Override
	public void onLevelStop() {
		super.onLevelStop();
	}

	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
		// A pause during this level counts as a failure and goes straight to the failed screen.
		callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText() );
	}


	@Override
	public void onClick(View v) {
		try {
			if(!isAdded()) {
				return;
			}
			// Once a round has ended, taps do nothing until canContinue is set at the end of the
			// failure animation.
			if (roundEnded) {
				if (canContinue) {
					showFailedScreen();
				}
				return;
			}
			if (inputLocked) {
				return;
			}
			// Locking before judging drops a second tap on the same card. The lock is lifted when
			// the next card's enter animation ends, or by prepareRound and startTimer.
			inputLocked = true;
			boolean correct = false;
			// The true card view means the player claims the two images match; the false card view
			// claims they differ.
			if (v.getId() == R.id.true_card_view) {
				if (cards.get(currentIndex).isMatch) {
					correct = true;
				}
			} else if (v.getId() == R.id.false_card_view) {
				if (!cards.get(currentIndex).isMatch) {
					correct = true;
				}
			}
			else {
				// A tap on any other view during play is ignored and must not leave input locked.
				inputLocked = false;
				return;
			}

			// a correct answer on the last card of the last round completes the level
			if (correct && currentIndex == totalCount && currentRound == totalRounds) {
				timer.cancel();
				// The round's score is the tick count when the last answer was given.
				roundScores.put(currentRound, elapsedTicks);
				calculateStars();
				callback.showSuccessScreen(getExtraMessage(), starCount);
			} else if (!correct) {
				// A wrong answer ends the round the same way a timeout does, but timedOut stays
				// false, so the failed screen shows the wrong-answer text.
				timer.cancel();
				showTimeUpMessage();
			} else if (currentIndex == totalCount) {
				// After the last card of rounds 1 to 3 the score is stored and the next round
				// message follows at once; input stays locked until prepareRound clears it.
				timer.cancel();
				roundScores.put(currentRound, elapsedTicks);
				startRound();
			} else {
				// A correct answer before the last card slides the pair out and the next one in.
				animateCardsOut();
			}
		} catch (Throwable e) {
			Logger.logException(e, "onClick Level4Fragment");
		}
	}

	/******************** helper methods *************************************/

	/**
	 * INITS
	 */

	private void doNothing(){
	}

	private void initViews() {
		wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
		progressText = (TextView) rootView.findViewById(R.id.currentItem_textView);
		TextViewUtils.applyAppTypeface(progressText);

		contentLayout = rootView.findViewById(R.id.linearLayout1);
		cards = new SparseArray<>();

		random = new Random();
		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

		messageText = (TextView) rootView.findViewById(R.id.text_textView);
		if (messageText != null) {
			messageText.setTypeface(AppPreferences.font);
		}


		leftImage = (ImageView) rootView.findViewById(R.id.imageView1);
		rightImage = (ImageView) rootView.findViewById(R.id.imageView2);

		tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
		if (tapToContinueTextView != null) {
			tapToContinueTextView.setTypeface(AppPreferences.font);
		}

		rootView.findViewById(R.id.false_card_view).setOnClickListener(this);
		rootView.findViewById(R.id.true_card_view).setOnClickListener(this);


		// Each group needs at least one card, and each list at least five groups, because
		// prepareRound reads group indices 0 to 4 and getFirstCard reads index 0.
		firstRoundSets = new ArrayList<>();
		CardGroup set = new CardGroup();
		set.addCard(new CardImage(R.drawable.ic_level155_r1_i1, R.drawable.ic_level155_r1_i1));
		set.addCard(new CardImage(R.drawable.ic_level155_r1_i2, R.drawable.ic_level155_r1_i2));
		set.addCard(new CardImage(R.drawable.ic_level155_r1_i3, R.drawable.ic_level155_r1_i3));
		set.addCard(new CardImage(R.drawable.ic_level155_r1_i4, R.drawable.ic_level155_r1_i4));
		firstRoundSets.add(set);

		set = new CardGroup();
		set.addCard(new CardImage(R.drawable.ic_level155_r1_i5, R.drawable.ic_level155_r1_i5));
		set.addCard(new CardImage(R.drawable.ic_level155_r1_i6, R.drawable.ic_level155_r1_i6));
		set.addCard(new CardImage(R.drawable.ic_level155_r1_i7, R.drawable.ic_level155_r1_i7));
		set.addCard(new CardImage(R.drawable.ic_level155_r1_i8, R.drawable.ic_level155_r1_i8));
		firstRoundSets.add(set);

		set = new CardGroup();
		set.addCard(new CardImage(R.drawable.ic_level155_r1_i9, R.drawable.ic_level155_r1_i9));
		set.addCard(new CardImage(R.drawable.ic_level155_r1_i10, R.drawable.ic_level155_r1_i10));
		set.addCard(new CardImage(R.drawable.ic_level155_r1_i11, R.drawable.ic_level155_r1_i11));
		firstRoundSets.add(set);

		set = new CardGroup();
		// These pairs offset the image numbers by one, so every card in this group is
		// non-matching.
		set.addCard(new CardImage(R.drawable.ic_level155_r1_i9, R.drawable.ic_level155_r1_i8));
		set.addCard(new CardImage(R.drawable.ic_level155_r1_i10, R.drawable.ic_level155_r1_i9));
		set.addCard(new CardImage(R.drawable.ic_level155_r1_i11, R.drawable.ic_level155_r1_i10));
		firstRoundSets.add(set);

		set = new CardGroup();
		// Offsetting the images by three gives another all non-matching group.
		set.addCard(new CardImage(R.drawable.ic_level155_r1_i1, R.drawable.ic_level155_r1_i4));
		set.addCard(new CardImage(R.drawable.ic_level155_r1_i2, R.drawable.ic_level155_r1_i5));
		set.addCard(new CardImage(R.drawable.ic_level155_r1_i3, R.drawable.ic_level155_r1_i6));
		firstRoundSets.add(set);

		thirdRoundSets = new ArrayList<>();
		set = new CardGroup();
		set.addCard(new CardImage(R.drawable.ic_level155_r3_i1, R.drawable.ic_level155_r3_i1));
		set.addCard(new CardImage(R.drawable.ic_level155_r3_i2, R.drawable.ic_level155_r3_i2));
		set.addCard(new CardImage(R.drawable.ic_level155_r3_i3, R.drawable.ic_level155_r3_i3));
		set.addCard(new CardImage(R.drawable.ic_level155_r3_i4, R.drawable.ic_level155_r3_i4));
		thirdRoundSets.add(set);

		set = new CardGroup();
		set.addCard(new CardImage(R.drawable.ic_level155_r3_i5, R.drawable.ic_level155_r3_i5));
		set.addCard(new CardImage(R.drawable.ic_level155_r3_i6, R.drawable.ic_level155_r3_i6));
		set.addCard(new CardImage(R.drawable.ic_level155_r3_i7, R.drawable.ic_level155_r3_i7));
		set.addCard(new CardImage(R.drawable.ic_level155_r3_i8, R.drawable.ic_level155_r3_i8));
		thirdRoundSets.add(set);

		set = new CardGroup();
		set.addCard(new CardImage(R.drawable.ic_level155_r3_i9, R.drawable.ic_level155_r3_i9));
		set.addCard(new CardImage(R.drawable.ic_level155_r3_i10, R.drawable.ic_level155_r3_i10));
		set.addCard(new CardImage(R.drawable.ic_level155_r3_i11, R.drawable.ic_level155_r3_i11));
		thirdRoundSets.add(set);

		set = new CardGroup();
		set.addCard(new CardImage(R.drawable.ic_level155_r3_i9, R.drawable.ic_level155_r3_i8));
		set.addCard(new CardImage(R.drawable.ic_level155_r3_i10, R.drawable.ic_level155_r3_i9));
		set.addCard(new CardImage(R.drawable.ic_level155_r3_i11, R.drawable.ic_level155_r3_i10));
		thirdRoundSets.add(set);

		set = new CardGroup();
		set.addCard(new CardImage(R.drawable.ic_level155_r3_i1, R.drawable.ic_level155_r3_i4));
		set.addCard(new CardImage(R.drawable.ic_level155_r3_i2, R.drawable.ic_level155_r3_i5));
		set.addCard(new CardImage(R.drawable.ic_level155_r3_i3, R.drawable.ic_level155_r3_i6));
		thirdRoundSets.add(set);

		secondRoundSets = new ArrayList<>();
		set = new CardGroup();
		set.addCard(new CardImage(R.drawable.ic_level155_r2_i1, R.drawable.ic_level155_r2_i1));
		set.addCard(new CardImage(R.drawable.ic_level155_r2_i2, R.drawable.ic_level155_r2_i2));
		set.addCard(new CardImage(R.drawable.ic_level155_r2_i3, R.drawable.ic_level155_r2_i3));
		set.addCard(new CardImage(R.drawable.ic_level155_r2_i4, R.drawable.ic_level155_r2_i4));
		secondRoundSets.add(set);

		set = new CardGroup();
		set.addCard(new CardImage(R.drawable.ic_level155_r2_i5, R.drawable.ic_level155_r2_i5));
		set.addCard(new CardImage(R.drawable.ic_level155_r2_i6, R.drawable.ic_level155_r2_i6));
		set.addCard(new CardImage(R.drawable.ic_level155_r2_i7, R.drawable.ic_level155_r2_i7));
		set.addCard(new CardImage(R.drawable.ic_level155_r2_i8, R.drawable.ic_level155_r2_i8));
		secondRoundSets.add(set);

		set = new CardGroup();
		set.addCard(new CardImage(R.drawable.ic_level155_r2_i9, R.drawable.ic_level155_r2_i9));
		set.addCard(new CardImage(R.drawable.ic_level155_r2_i10, R.drawable.ic_level155_r2_i10));
		set.addCard(new CardImage(R.drawable.ic_level155_r2_i11, R.drawable.ic_level155_r2_i11));
		secondRoundSets.add(set);

		set = new CardGroup();
		// Both groups in this list pair different images, so all their cards are non-matching.
		set.addCard(new CardImage(R.drawable.ic_level155_r2_i1, R.drawable.ic_level155_r2_i5));
		set.addCard(new CardImage(R.drawable.ic_level155_r2_i3, R.drawable.ic_level155_r2_i6));
		set.addCard(new CardImage(R.drawable.ic_level155_r2_i5, R.drawable.ic_level155_r2_i7));
		set.addCard(new CardImage(R.drawable.ic_level155_r2_i6, R.drawable.ic_level155_r2_i8));
		secondRoundSets.add(set);

		set = new CardGroup();
		set.addCard(new CardImage(R.drawable.ic_level155_r2_i2, R.drawable.ic_level155_r2_i5));
		set.addCard(new CardImage(R.drawable.ic_level155_r2_i4, R.drawable.ic_level155_r2_i6));
		set.addCard(new CardImage(R.drawable.ic_level155_r2_i5, R.drawable.ic_level155_r2_i7));
		set.addCard(new CardImage(R.drawable.ic_level155_r2_i9, R.drawable.ic_level155_r2_i8));
		secondRoundSets.add(set);

		doNothing();
	}


	/************************* RANDOM METHODS *************************************/

	private CardImage pickSecondRoundCard(int number) {
		// Shuffling the group in place and taking its first card yields a random card from it. The
		// stored order changes each time, which doesn't matter since every pick reshuffles.
		secondRoundSets.get(number).shuffleCards();
		return secondRoundSets.get(number).getFirstCard();
	}

	private CardImage pickFirstRoundCard(int number) {
		firstRoundSets.get(number).shuffleCards();
		return firstRoundSets.get(number).getFirstCard();
	}

	private CardImage pickThirdRoundCard(int number) {
		thirdRoundSets.get(number).shuffleCards();
		return thirdRoundSets.get(number).getFirstCard();
	}



	/**
	 * HELPER METHODS
	 */
	private void showNextCard() {
		// Must not be called once currentIndex equals totalCount, because key totalCount + 1 is
		// absent from `cards` and get would return null. onClick's last-card branches keep the
		// game from reaching it.
		currentIndex++;
		CardImage card = cards.get(currentIndex);
		leftImage.setImageResource(card.leftImageId);
		rightImage.setImageResource(card.rightImageId);
		// The Java literal "\\" is a single backslash, so the text reads like "3 \ 5".
		progressText.setText(currentIndex + " \\ " + totalCount);
	}

	private void prepareRound() {
		currentRound++;
		currentIndex = 0;
		cards.clear();

		tapToContinueTextView.setText("");
		// Five cards per round matches both the loop bounds below and the five groups in each
		// list.
		totalCount = 5;

		if (currentRound == 1) {
			// Shuffling the group list before picking group counter - 1 for each position puts the
			// three matching and two non-matching cards in random order.
			Collections.shuffle(firstRoundSets);
			headerText = getLevelTitle();
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			maxTime = timeLimitOne;
			int counter = 1;
			while (counter < 6) {
				cards.put(counter, pickFirstRoundCard(counter - 1));
				counter++;
			}
		} else if ( currentRound == 2) {
			// Round 2 draws from thirdRoundSets and round 3 from secondRoundSets.
			Collections.shuffle(thirdRoundSets);
			headerText = getString(R.string.success_congrats);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			maxTime = timeLimitTwo;
			int counter = 1;
			while (counter < 6) {
				cards.put(counter, pickThirdRoundCard(counter - 1));
				counter++;
			}
		} else if ( currentRound == 3) {
			Collections.shuffle(secondRoundSets);
			headerText = getString(R.string.success_congrats);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			maxTime = timeLimitThree;
			int counter = 1;
			while (counter < 6) {
				cards.put(counter, pickSecondRoundCard(counter - 1));
				counter++;
			}
		}else {
			// Round 4 shuffles all three lists and then chooses a list at random for each
			// position. Position k always takes group k - 1 of its list, so no card repeats, but
			// the number of matching cards can be anything from 0 to 5.
			Collections.shuffle(firstRoundSets);
			Collections.shuffle(thirdRoundSets);
			Collections.shuffle(secondRoundSets);
			headerText = getString(R.string.success_congrats);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			maxTime = timeLimitFour;
			int counter = 1;
			while (counter < 6) {
				// nextInt(3) yields 0, 1 or 2, each selecting one of the lists.
				int value = random.nextInt(3);
				if(value == 0) cards.put(counter, pickSecondRoundCard(counter - 1));
				else if(value == 1) cards.put(counter, pickFirstRoundCard(counter - 1));
				else if(value == 2) cards.put(counter, pickThirdRoundCard(counter - 1));
				else cards.put(counter, pickSecondRoundCard(counter - 1));
				counter++;
			}
		}
		ruleText = getString(R.string.level102_rule);
		roundText = getRoundText();
		// Resetting these clears state left by a failed earlier attempt, such as a locked input or
		// a visible wrong marker.
		inputLocked = false;
		wrongView.setVisibility(View.INVISIBLE);
		canContinue = false;
	}


	private Animation createEnterAnimation() {
		// Slides the view in from one own-width to the right over 250 ms, slowing at the end.
		// fillAfter keeps it in its resting place, and each call returns a new instance so a
		// listener can be attached to just one view's animation.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(250);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setFillAfter(true);
		return animation;
	}

	private Animation createSlideOutAnimation() {
		// Slides the view one own-width to the left over 200 ms, speeding up. fillAfter keeps it
		// off screen until an enter animation replaces it.
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setRepeatCount(0);
		animation.setDuration(200);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}

	/**
	 * MAIN LOGIC
	 */

	private void showFailedScreen() {
		try {
			if(!isAdded()) {
				return;
			}
			// timedOut is set only by the timer path, so it decides between the time-up and
			// wrong-answer texts; it is then cleared for the next attempt.
			if (timedOut) {
				callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
			} else {
				callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText());
			}
			timedOut = false;
		} catch (Throwable e) {
			Logger.logException(e, "Level4Fragment setFailedScreen");
		}

	}

	private void animateCardsOut() {
		contentLayout.startAnimation(createSlideOutAnimation());
		leftImage.startAnimation(createSlideOutAnimation());
		rightImage.startAnimation(createSlideOutAnimation());
		// Only messageText's animation carries a listener, so the card swap runs once rather than
		// once per view.
		Animation animation = createSlideOutAnimation();
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The images change while the views are off screen, before they slide back in.
				showNextCard();
				contentLayout.startAnimation(createEnterAnimation());
				leftImage.startAnimation(createEnterAnimation());
				rightImage.startAnimation(createEnterAnimation());
				Animation nextAnimation = createEnterAnimation();
				nextAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Input is unlocked only after messageText's enter animation ends, about
						// 450 ms after the tap, so taps made while the cards move are ignored.
						inputLocked = false;
					}
				});
				messageText.startAnimation(nextAnimation);
			}
		});
		messageText.startAnimation(animation);
	}


	private void startTimer(int initialProgress) {
		inputLocked = false;
		roundEnded = false;
		elapsedTicks = initialProgress;
		progressBar.setMax(maxTime);
		// Cancelling the previous timer keeps two tick tasks from advancing elapsedTicks at the
		// same time.
		if (timer != null) {
			timer.cancel();
		}
		// Captures the round so a time-up posted late is dropped if a new round has started by the
		// time it runs.
		final int round = currentRound;
		timer = new Timer();
		// Ticks run on the Timer's background thread at a fixed rate of tickInterval ms, starting
		// at once; the task stops itself when the round ends or the level is stopped.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				try {
					if (roundEnded || isStopped) {
						cancel();
						return;
					}
					elapsedTicks++;
					progressBar.setProgress(elapsedTicks);

					// When elapsedTicks reaches the limit the task cancels itself, and the failure
					// handling is posted to the UI thread.
					if (elapsedTicks >= maxTime) {
						cancel();
						if (!roundEnded) {
							progressBar.setMax(1);
							progressBar.setProgress(1);
							progressBar.setProgress(0);
							Activity activity = getActivity();
							if (activity == null) {
								cancel();
							} else {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Checked again on the UI thread because a final correct
										// answer may have ended the round between the tick and
										// this run.
										if (!roundEnded && round == currentRound) {
											showTimeUpMessage();
											timedOut = true;
										}
									}
								});
							}
						}
					}
				} catch (Throwable e) {
					Logger.logException(e, "Exception in startTimer");
				}
			}
		}, 0, tickInterval);
	}

	private void showTimeUpMessage() {
		try {
			if(!isAdded()) {
				return;
			}
			// Setting roundEnded stops the tick task and switches onClick into tap-to-continue
			// mode.
			roundEnded = true;
			wrongView.bringToFront();
			showWithBounce(null, new AnimationEndListener() {

				@Override
				public void onAnimationEnd(Animator animation) {
					try {
						if(!isAdded()) {
							return;
						}
						// When the bounce finishes, the tap prompt drops in over 1.5 s.
						// canContinue is set only if the fragment still has an activity, so the
						// failed screen can be opened only then.
						tapToContinueTextView.setText(getString(R.string.level33_tap_to_continue));
						AnimationBuilder animate = AnimationHelper.with(AnimationType.DropOut);
						animate.duration(1500);
						animate.playOn(tapToContinueTextView);
						Activity activity = getActivity();
						if (activity == null) {
							canContinue = false;
						} else {
							canContinue = true;
						}
					} catch (Throwable e) {
						Logger.logException(e, "Exception in onAnimationEnd");
					}
				}
			});
		} catch (Throwable e) {
			Logger.logException(e, "Exception in animatingWrong in Level4Fragment");
		}

	}




	/**
	 * A card matches only when both drawable ids are equal, computed once in the constructor.
	 */
	private class CardImage {
		private int leftImageId;
		private int rightImageId;
		private boolean isMatch;

		public CardImage(int leftImage, int rightImage) {
			this.leftImageId = leftImage;
			this.rightImageId = rightImage;
			isMatch = leftImageId == rightImageId;
		}

	}

	/**
	 * Holds the cards of one group, all of one kind in every group built here; getFirstCard on an
	 * empty group would throw.
	 */
	private class CardGroup {
		private final List<CardImage> cardList;

		public CardGroup() {
			cardList = new ArrayList<>();
		}

		public void addCard(CardImage value) {
			cardList.add(value);
		}

		public CardImage getFirstCard() {
			return cardList.get(0);
		}

		public void shuffleCards() {
			Collections.shuffle(cardList);
		}

	}


}
